/*
 * Reports advertising results. Success sets advertisingNow and posts the mode log, while failure
 * clears it, logs the code and retries after five seconds.
 */
package app.zenvavan.android

import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseSettings

class BleWakeServerAdvertiseCallback(
	private val server: BleWakeServer,
)	: AdvertiseCallback() {
	override fun onStartFailure(errorCode: Int) {
		// Failure handling runs on the handler thread, like the other server tasks.
		server.handler.post {
			server.advertisingNow = false
			// The failed start left nothing on the air, so the retry below may start again.
			server.advertising = false
			server.log("Bluetooth wake: advertising failed ($errorCode)")
			server.handler.postDelayed(BleWakeServerTask(this, server), 5000L)
		}
	}

	override fun onStartSuccess(settingsInEffect: AdvertiseSettings?) {
		server.advertisingNow = true
		server.handler.post(BleWakeServerTask(4, server))
	}
}
