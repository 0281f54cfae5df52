/*
 * Renders one line of Compose text for a device row inside a composable slot. The caller invokes
 * this object with its composer and changed flags. classId then picks the text: either the
 * localized removal title formatted with the device name, or the bare device name.
 */
package app.zenvavan.android.ui

import androidx.compose.material3.TextKt
import androidx.compose.runtime.ComposerImpl
import androidx.core.os.BundleKt

import app.zenvavan.android.BridgeService.DeviceRow
import app.zenvavan.android.global.R

/**
 * Holds the row whose name is shown and the branch selector; classId 0 gives the removal title,
 * and every other value gives the plain name.
 */
class DevicesScreenKtExternalSyntheticLambda10(
    private val row: DeviceRow,
    private val classId: Int,
) : Function2<Any, Any, Unit> {
    override fun invoke(
        p0: Any,
        p1: Any,
    ) {
        when (classId) {
            // Removal dialog title for the device
            0 ->
                run {
                    // The caller must pass a ComposerImpl and an Int; any other types throw
                    // ClassCastException here.
                    val composer: ComposerImpl = p0 as ComposerImpl
                    val int: Int = p1 as Int
                    // Whether to run is decided from the low two bits of the flags. For flags 2
                    // the second argument is false, so the composer may skip. For 0, 1 or 3 it is
                    // true and the text is emitted.
                    if (composer.shouldExecute(int and 1, int and 3 != 2)) {
                        TextKt.Text__4IGK_g(
                            BundleKt.stringResource(R.string.devices_remove_title, arrayOf<Any?>(row.name), composer),
                            null,
                            0L,
                            0L,
                            null,
                            null,
                            0L,
                            null,
                            0L,
                            0,
                            false,
                            0,
                            0,
                            null,
                            composer,
                            0,
                            0,
                            131070,
                        )
                    } else {
                        // Skipping leaves the text emitted by the last run in place.
                        composer.skipToGroupEnd()
                    }
                }
            // Plain device name
            else ->
                run {
                    val composer: ComposerImpl = p0 as ComposerImpl
                    val int: Int = p1 as Int
                    if (composer.shouldExecute(int and 1, int and 3 != 2)) {
                        TextKt.Text__4IGK_g(
                            row.name,
                            null,
                            0L,
                            0L,
                            null,
                            null,
                            0L,
                            null,
                            0L,
                            0,
                            false,
                            0,
                            0,
                            null,
                            composer,
                            0,
                            0,
                            131070,
                        )
                    } else {
                        // As in the title branch, the skip path keeps the previously shown name
                        // instead of emitting it again.
                        composer.skipToGroupEnd()
                    }
                }
        }
    }
}
