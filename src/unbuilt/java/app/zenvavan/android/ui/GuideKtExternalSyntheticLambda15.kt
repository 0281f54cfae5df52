/*
 * Defers one call to a composable that takes a boolean: invoke takes the composer as its first
 * argument, passes the stored checked value with changed flags built from 1, and returns Unit.
 */
package app.zenvavan.android.ui

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl

// Shared composable callback; classId selects which body runs.
class GuideKtExternalSyntheticLambda15 : Function2<Any?, Any?, Any?> {
    val classId: Int
    val checked: Boolean

    constructor(marker: Int, id: Int, checked: Boolean) {
        // Zero runs MockSwitch and any other id runs VoicemailCard.
        this.classId = id
        this.checked = checked
    }

    override fun invoke(p1: Any?, p2: Any?): Any? {
        val composer = p1 as ComposerImpl
        when (this.classId) {
            0 -> {
                val changedFlags = AnchoredGroupPath.updateChangedFlags(1)
                GuideKt.MockSwitch(this.checked, composer, changedFlags)
            }
            else -> {
                val changedFlags = AnchoredGroupPath.updateChangedFlags(1)
                ProxyChartKt.VoicemailCard(this.checked, composer, changedFlags)
            }
        }
        return Unit
    }
}
