/*
 * Serves two unrelated roles that both read one shared page-index state. As row content it renders
 * the guide's next or done label. As a three-argument handler it starts a toggle request for an id
 * in the service and reports back through a callback that also sees that state. classId, set at
 * construction, picks the role, and the argument types passed to invoke must match it.
 */
package app.zenvavan.android.ui

import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextKt
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.ParcelableSnapshotMutableIntState
import androidx.core.os.BundleKt
import app.zenvavan.android.BridgeService
import app.zenvavan.android.BridgeServiceExternalSyntheticLambda122
import app.zenvavan.android.global.R

// Shared callback over the guide's page index; classId selects which body runs.
@Suppress("UNCHECKED_CAST")
class GuideKtExternalSyntheticLambda3 : Function3<Any?, Any?, Any?, Any?> {
    val classId: Int
    val state: ParcelableSnapshotMutableIntState

    constructor(state: ParcelableSnapshotMutableIntState, id: Int) {
        this.classId = id
        this.state = state
    }

    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        val state = this.state
        when (this.classId) {
            0 -> {
                val scope = p1 as RowScope
                val composer = p2 as ComposerImpl
                val intValue = p3 as Int
                // The body runs unless the flags allow skipping; for example, a flags value of 16
                // masks to 16, so the second test is false and the composer may skip.
                if (composer.shouldExecute(intValue and 1, (intValue and 0x11) != 16)) {
                    // Pages 0 to 2 show the next label, and page 3 or beyond shows the done label.
                    TextKt.Text__4IGK_g(BundleKt.stringResource(if (state.intValue < 3) R.string.guide_next else R.string.guide_done, composer), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            else -> {
                val id = p1 as String
                val enabled = p2 as Boolean
                val done = p3 as Function3<Any?, Any?, Any?, Any?>
                val dndChanges = BridgeService.dndChanges
                val exportUiKtExternalSyntheticLambda2 = ExportUiKtExternalSyntheticLambda2(done, enabled, state, 2)
                // A Handler bound to the main looper goes to the service task along with the
                // wrapped callback.
                val handler = Handler(Looper.getMainLooper())
                val instance = BridgeService.instance
                if (instance == null) {
                    // Service not running: report "off" right away.
                    exportUiKtExternalSyntheticLambda2.invoke(null, null, "off")
                } else {
                    instance.aiRuns.execute(BridgeServiceExternalSyntheticLambda122(instance, id, enabled, handler, exportUiKtExternalSyntheticLambda2))
                }
                return Unit
            }
        }
    }
}
