/*
 * Accepts L2CAP links in a loop and hands each to the server. When accept throws, it posts a
 * second instance that clears the server's socket state and retries listening five seconds later.
 */
package app.zenvavan.android

import android.bluetooth.BluetoothServerSocket

/** Accepts L2CAP links (classId 0) or cleans up after the listening socket failed (any other classId). */
class BleWakeServerSocketTask(
	private val target: BleWakeServer,
	private val socket: BluetoothServerSocket,
	private val classId: Int,
)	: Runnable {
	override fun run() {
		when (classId) {
			0 -> {
				try {
					while (true) target.onLink(socket.accept())
				} catch (error: Exception) {
					target.handler.post(BleWakeServerSocketTask(target, socket, 1))
				}
			}
			else -> {
				// A socket that a newer listener has already replaced must not clear the current
				// listener's psm.
				if (target.l2cap !== socket) return
				target.l2cap = null
				target.psm = 0
				if (!target.running || target.server == null) return
				target.handler.postDelayed(BleWakeServerTask(3, target), 5000L)
			}
		}
	}
}
