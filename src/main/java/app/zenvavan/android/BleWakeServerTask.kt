/*
 * Runs one server action on the handler, chosen by classId. 0 stops, 1 quits the thread, 2 starts,
 * 3 listens again on L2CAP, and 4 logs the advertising mode. 5 and 6 restart advertising, 7
 * reopens when Bluetooth turns on, and any other value closes when it turns off. Start and stop
 * check running, so repeated posts do nothing.
 */
package app.zenvavan.android

import android.bluetooth.BluetoothAdapter
import android.content.IntentFilter

class BleWakeServerTask(
	private val classId: Int,
	private val target: BleWakeServer,
)	: Runnable {
	/** Restarts advertising after a failed start. */
	constructor(callbackRef: BleWakeServerAdvertiseCallback, target: BleWakeServer) : this(5, target)

	override fun run() {
		when (classId) {
			0 -> {
				if (!target.running) return
				target.running = false
				// The watchdog is cancelled so that no ten-minute check stays queued after
				// stopping.
				target.handler.removeCallbacks(target.watchdog)
				// unregisterReceiver throws if the receiver is not registered, and runCatching
				// absorbs that.
				runCatching {
					target.context.unregisterReceiver(target.stateReceiver)
				}
				target.close()
				target.log("Bluetooth wake: off")
			}
			1 -> target.thread.quitSafely()
			2 -> {
				if (target.running) return
				target.running = true
				runCatching {
					target.context.registerReceiver(target.stateReceiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
				}
				target.open()
				// 600_000 ms is ten minutes, the period the watchdog reschedules itself with.
				target.handler.postDelayed(target.watchdog, 600_000L)
			}
			3 -> {
				if (!target.running || target.server == null) return
				target.listenL2cap()
			}
			4 -> {
				// Logs only the first time or when strong mode changes, so advertising restarts
				// don't repeat the same line.
				if (target.loggedAdvertising && target.loggedStrong == target.advertisingStrong) return
				target.loggedAdvertising = true
				target.loggedStrong = target.advertisingStrong
				target.log("Bluetooth wake: advertising" + (if (target.advertisingStrong) " (strong: no iPhone connected" + (if (target.advertisingNamed) ", with its name" else "") + ")" else " (an iPhone is connected)"))
			}
			5 -> {
				runCatching {
					// After a failed start, the failed attempt is stopped by its callback before
					// retrying, while 6 goes through stopAdvertising.
					target.advertiser?.stopAdvertising(target.advertiseCallback)
				}
				target.startAdvertising()
			}
			6 -> {
				target.stopAdvertising()
				target.startAdvertising()
			}
			7 -> {
				if (!target.running) return
				target.log("Bluetooth wake: Bluetooth is on")
				target.open()
			}
			else -> {
				if (!target.running || target.server == null) return
				target.log("Bluetooth wake: Bluetooth is off")
				target.close()
			}
		}
	}
}
