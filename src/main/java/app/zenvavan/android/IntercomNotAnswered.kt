/*
 * Ends ringing on one intercom slot once it has rung for at least 29 seconds, then reports the
 * outcome through intercomLeft, which is called even when nothing changed.
 */
package app.zenvavan.android

internal class IntercomNotAnswered(
    private val service: BridgeService,
    private val callId: String,
    private val slot: String,
    private val device: Devices.Device,
): Runnable {
    override fun run() {
        val now = System.currentTimeMillis()
        // The lookup and left run under the intercom lock; a missing call or slot gives None, and
        // ringing since 10000 checked at 30000 is 20000 ms, so also None.
        val trace = run {
            synchronized(service.intercom) {
                val call = service.intercom.calls[callId] ?: return@run Intercom.Leave.None
                val since = call.ringingOn[slot] ?: return@run Intercom.Leave.None
                if (now - since < 29_000L)
                    Intercom.Leave.None
                else service.intercom.left(call, slot)
            }
        }
        service.intercomLeft(
            trace = trace,
            reason = "not answered by ${device.displayName}",
            notifyMulti = true
        )
    }
}
