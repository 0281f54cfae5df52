package app.zenvavan.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

class StatusOrPairingCardHost(
    private val state: AppState,
    changed: Int,
    private val classId: Int
) : Function2<Composer, Int, Unit> {

    private val content: @Composable () -> Unit = {
        when (this.classId) {
            // classId 0 shows StatusCard; every other value, negatives included, shows
            // PairingCard, with the same state either way.
            0 -> StatusCard(state)
            else -> PairingCard(state)
        }
    }

    // A composable lambda runs as a function that also takes the composer and the change flags.
    @Suppress("UNCHECKED_CAST")
    override fun invoke(composer: Composer, changed: Int) {
        (content as Function2<Composer, Int, Unit>).invoke(composer, 1)
    }
}
