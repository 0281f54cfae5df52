/*
 * Keeps an untyped target and an enabled flag so Compose can run VpnLine or the text selection
 * toolbar again. classId decides which one runs and how target is cast.
 */
package app.zenvavan.android.ui

import androidx.compose.foundation.text.SelectionToolbarAndHandles
import androidx.compose.foundation.text.selection.TextFieldSelectionManager
import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl

import app.zenvavan.android.proxy.ProxyManager

// Restart lambda: classId 0 recomposes VpnLine, any other value the selection toolbar.
class ProxyScreenLambda30(
    val target: Any,
    val enabled: Boolean,
    changed: Int,
    val classId: Int,
) : Function2<ComposerImpl, Int, Unit> {
    override fun invoke(composer: ComposerImpl, changed: Int): Unit =
        when (classId) {
            // target is cast to the type of the chosen branch. If the type does not match classId,
            // the cast throws ClassCastException.
            0 -> VpnLine(target as ProxyManager.Vpn, enabled, composer, AnchoredGroupPath.updateChangedFlags(1))
            else -> SelectionToolbarAndHandles(target as TextFieldSelectionManager, enabled, composer, AnchoredGroupPath.updateChangedFlags(1))
        }

}
