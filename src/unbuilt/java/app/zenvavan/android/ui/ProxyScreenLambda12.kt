/*
 * Keeps the padding, back callback and screen choice so Compose can run the matching screen again
 * when its scope is invalidated.
 */
package app.zenvavan.android.ui

import androidx.compose.foundation.layout.PaddingValuesImpl
import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl

// Restart lambda: classId 0 recomposes ProxyScreen, any other value DevicesScreen.
class ProxyScreenLambda12(
    val padding: PaddingValuesImpl,
    val onBack: () -> Unit,
    changed: Int,
    val classId: Int,
) : Function2<ComposerImpl, Int, Unit> {
    /**
     * Both screens get the same stored padding and onBack, and the flags passed on come from
     * updateChangedFlags(1), not from the changed argument.
     */
    override fun invoke(composer: ComposerImpl, changed: Int): Unit =
        when (classId) {
            0 -> ProxyScreen(padding, onBack, composer, AnchoredGroupPath.updateChangedFlags(1))
            else -> DevicesScreen(padding, onBack, composer, AnchoredGroupPath.updateChangedFlags(1))
        }

}
