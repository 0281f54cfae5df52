/*
 * Runs a few seconds after a voicemail or secretary session ended with a kept message. If the
 * engine never reported the stop, the swallow-the-next-stop flag is cleared so a later real stop
 * is handled; if the call the message came on is still the current call, it is ended; and the
 * message is logged against the caller.
 */
package app.zenvavan.android

class VoicemailFollowUp(
    private val service: BridgeService,
    private val audio: String?,
    private val address: String?,
    private val via: String?,
    private val since: Long,
    private val classId: Int,
) : Runnable {
    override fun run() {
        when (classId) {
            else -> {
                // The engine's "stopped" normally clears this; a stop that never came must not
                // swallow the stop of a later call.
                if (service.voicemailStopping && service.secretaryCall == null) {
                    service.voicemailStopping = false
                }
                // The caller may still be on the line after the message was saved.
                if (via != null && service.callId == via && service.callState != "idle") {
                    service.bridge.execute(BridgeServiceRunnable(service, via, 7))
                }
                BridgeService.log("Message ${audio?.takeLast(5)} from ${address?.let { BridgeService.masked(it) } ?: "an unknown number"}, ${(System.currentTimeMillis() - since) / 1000} s after the call came")
            }
        }
    }
}
