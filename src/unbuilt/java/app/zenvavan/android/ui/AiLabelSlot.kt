/*
 * Supplies two composable slot bodies and picks between them by classId. The constructor taking a
 * label draws an optional hint text for that label. The constructor taking a callback draws an
 * IosSwitch. Each invocation first asks the composer whether the body must run, and otherwise
 * skips to the group end, so an unchanged slot is not redrawn.
 */
package app.zenvavan.android.ui

import androidx.compose.material3.TextKt
import androidx.compose.runtime.ComposerImpl

import app.zenvavan.android.ai.AiLabel
import app.zenvavan.android.ai.AiLabels
import app.zenvavan.android.ai.AiTags
import app.zenvavan.android.client.IosStyleKt

internal class AiLabelSlot(
    private val classId: Int,
    private val first: Boolean,
    private val second: Boolean,
    private val payload: Any?,
) : (ComposerImpl, Int) -> Unit {
    /**
     * Under classId 0, showHint is stored in first, useTags in second and the label as payload.
     */
    constructor(showHint: Boolean, label: AiLabel, useTags: Boolean) : this(0, showHint, useTags, label)
    constructor(checked: Boolean, enabled: Boolean, onCheckedChange: (Boolean) -> Unit) :
        this(1, checked, enabled, onCheckedChange)

    override fun invoke(composer: ComposerImpl, changedFlags: Int) {
        when (classId) {
            0 -> {
                val showHint = first
                val label = payload as AiLabel
                val useTags = second
                // With changedFlags 2 the low two bits equal 2, so the second argument is false
                // and the composer may skip. With 0 or 3 the body must run.
                if (composer.shouldExecute(changedFlags and 1, (changedFlags and 3) != 2)) {
                    if (showHint) {
                        composer.startReplaceGroup(1828183118)
                        // The hint is looked up by the label's id in the tag table or the label
                        // table, depending on useTags. A missing entry becomes an empty string.
                        val hint = (if (useTags) AiTags.HINTS else AiLabels.HINTS)[label.id].orEmpty()
                        TextKt.Text__4IGK_g(hint, null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0,
                            0, null, composer, 0, 0, 131070)
                    } else {
                        composer.startReplaceGroup(832438393)
                    }
                    // Both branches open a replace group, so this single end closes whichever one
                    // was started.
                    composer.end(false)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            else -> {
                val checked = first
                val enabled = second
                val onCheckedChange = payload as (Boolean) -> Unit
                if (composer.shouldExecute(changedFlags and 1, (changedFlags and 3) != 2)) {
                    IosStyleKt.IosSwitch(checked, enabled, onCheckedChange, composer, 0)
                } else {
                    composer.skipToGroupEnd()
                }
            }
        }
    }
}
