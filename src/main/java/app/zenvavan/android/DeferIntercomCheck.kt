/*
 * Moves an unanswered-intercom check for one call slot onto service.bridge by wrapping the same
 * values in IntercomNotAnswered, doing no work itself.
 */
package app.zenvavan.android

internal class DeferIntercomCheck(
    private val service: BridgeService,
    private val callId: String,
    private val slot: String,
    private val device: Devices.Device,
): Runnable {
    override fun run() {
        service.bridge.execute(
            IntercomNotAnswered(
                service = service,
                callId = callId,
                slot = slot,
                device = device
            )
        )
    }
}
