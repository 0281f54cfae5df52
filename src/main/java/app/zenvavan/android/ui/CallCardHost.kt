package app.zenvavan.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

/**
 * Runs CallCard as a plain function of composer and change flags, using the status, name and
 * audioOnIphone fixed at construction.
 */
class CallCardHost(
    private val status: String,
    private val name: String,
    private val audioOnIphone: Boolean,
    changed: Int
) : Function2<Composer, Int, Unit> {

    private val content: @Composable () -> Unit = {
        CallCard(status, name, audioOnIphone)
    }

    // A composable lambda runs as a function that also takes the composer and the change flags.
    @Suppress("UNCHECKED_CAST")
    override fun invoke(composer: Composer, changed: Int) {
        (content as Function2<Composer, Int, Unit>).invoke(composer, 1)
    }
}
