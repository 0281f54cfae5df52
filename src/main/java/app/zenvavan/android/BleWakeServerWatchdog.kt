/*
 * Every ten minutes while running, reopens the server if server is null, otherwise restarts
 * advertising and L2CAP listening, then reschedules itself.
 */
package app.zenvavan.android

/** Periodically reopens the server or refreshes advertising and the L2CAP listener while running. */
class BleWakeServerWatchdog(
	private val target: BleWakeServer,
)	: Runnable {
	override fun run() {
		if (!target.running) return
		if (target.server == null) {
			target.open()
		} else {
			target.stopAdvertising()
			target.startAdvertising()
			target.listenL2cap()
		}
		target.handler.postDelayed(this, 600000L)
	}
}
