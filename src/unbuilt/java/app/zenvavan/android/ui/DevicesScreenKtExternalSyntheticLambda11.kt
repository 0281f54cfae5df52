/*
 * Recomposes a device dialog: invoking this object with a composer calls DeviceDialog again with
 * the captured row, flag and callbacks, so the dialog can be redrawn on its own.
 */
package app.zenvavan.android.ui

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl

import app.zenvavan.android.BridgeService.DeviceRow

class DevicesScreenKtExternalSyntheticLambda11(
    private val row: DeviceRow,
    private val flag: Boolean,
    private val onDismiss: Function0<Unit>,
    private val onSelect: Function1<String, Unit>,
    changed: Int,
    private val classId: Int,
) : Function2<Any, Any, Unit> {
    override fun invoke(
        p0: Any,
        p1: Any,
    ) {
        when (classId) {
            0 ->
                run {
                    val composer: ComposerImpl = p0 as ComposerImpl
                    // The flags come from the fixed value 3457 rather than from p1, which neither
                    // branch reads. Both branches make the same call, so classId does not change
                    // the result.
                    val updateChangedFlags: Int = AnchoredGroupPath.updateChangedFlags(3457)
                    DeviceDialog(
                        row,
                        flag,
                        onDismiss,
                        onSelect,
                        composer,
                        updateChangedFlags,
                    )
                }
            else ->
                run {
                    val composer: ComposerImpl = p0 as ComposerImpl
                    val updateChangedFlags: Int = AnchoredGroupPath.updateChangedFlags(3457)
                    DeviceDialog(
                        row,
                        flag,
                        onDismiss,
                        onSelect,
                        composer,
                        updateChangedFlags,
                    )
                }
        }
    }
}
