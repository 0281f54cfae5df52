/*
 * This phone as its peers show it: its name, battery level and whether it charges. current() is
 * the message a newly connected device gets; publish() sends it to every device when it changed.
 */
package app.zenvavan.android

import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import org.json.JSONObject

class DeviceStatus(private val service: BridgeService) {
    // The last message published, so an unchanged status is not sent again.
    private var sent: String? = null

    fun current(): JSONObject {
        val battery = service.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val level = battery?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = battery?.getIntExtra(BatteryManager.EXTRA_SCALE, 100) ?: 100
        return JSONObject().put("t", "device")
            .put("name", "${Build.MANUFACTURER} ${Build.MODEL}")
            .put("battery", if (level < 0 || scale <= 0) JSONObject.NULL else level * 100 / scale)
            .put("charging", (battery?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0) != 0)
    }

    @Synchronized
    fun publish() {
        val now = current()
        if (now.toString() == sent) return
        sent = now.toString()
        service.client.send(now)
    }
}
