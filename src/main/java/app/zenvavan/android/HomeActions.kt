/*
 * Handles callback results for AppActivity by classId: a permission-request result map, a
 * requested on/off value for BLE wake, or a string handed to Trace.pair.
 */
package app.zenvavan.android

import android.content.pm.PackageManager
import androidx.tracing.Trace
import app.zenvavan.android.global.R

class HomeActions(
    val activity: AppActivity,
    val classId: Int
) : Function1<Any?, Unit> {
    override fun invoke(p0: Any?) {
        when (classId) {
            0 -> {
                val allGranted =
                    (p0 as Map<*, *>).values.all { (it as Boolean) }
                activity.changeBleWake(allGranted)
                if (!allGranted) {
                    activity.toast(R.string.ble_wake_denied)
                }
            }
            1 -> {
                val wantOn = p0 as Boolean
                // Only permissions not yet granted are collected, so the launcher asks just for
                // those.
                val missing = activity.bluetoothPermissions.filterNot { p1 ->
                    activity.checkSelfPermission(p1) == PackageManager.PERMISSION_GRANTED
                }
                // Turning off never asks for permissions: wantOn false goes straight to
                // changeBleWake(false).
                if (wantOn && missing.isNotEmpty()) {
                    activity.bluetoothLauncher.launch(missing.toTypedArray())
                } else {
                    activity.changeBleWake(wantOn)
                }
            }
            else -> {
                val code = p0 as String
                Trace.pair(activity, code, true)
            }
        }
    }
}
