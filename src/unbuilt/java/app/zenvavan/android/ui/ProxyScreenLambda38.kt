/*
 * Stores the text, color and flags of a Note call so Compose can run Note_iJQMabo again with the
 * same arguments when its scope is invalidated.
 */
package app.zenvavan.android.ui

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl

// Restart lambda for Note.
class ProxyScreenLambda38(
    changed: Int,
    val flags: Int,
    val color: Long,
    val text: String,
) : Function2<ComposerImpl, Int, Unit> {
    override fun invoke(composer: ComposerImpl, changed: Int): Unit =
        Note_iJQMabo(text, color, composer, AnchoredGroupPath.updateChangedFlags(1), flags)

}
