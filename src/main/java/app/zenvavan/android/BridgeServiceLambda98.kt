/*
 * Runs one of three BridgeService actions chosen by the case id, and the captured previous flag
 * steers each one. The actions send a find-phone on or off message, end a secretary or voicemail
 * call that left no message, or record whether the app is open.
 */
package app.zenvavan.android

import org.json.JSONObject

class BridgeServiceLambda98(
    @JvmField val service: BridgeService,
    @JvmField val previous: Boolean,
    @JvmField val classId: Int,
) : Runnable {
    override fun run() {
        when (classId) {
            0 -> {
                // Sends {"t":"find_phone","on":previous}.
                service.client.send(JSONObject().put("t", "find_phone").put("on", previous))
                BridgeService.log(if (previous) "Ringing so this phone can be found" else "Stopped ringing to be found")
            }
            1 -> {
                service.secretaryCall = null
                service.voicemailStopping = true
                service.engine.send("stop")
                // Here previous picks only the wording of the log line.
                BridgeService.log((if (previous) "Secretary" else "Voicemail") + ": the caller left no message")
            }
            else -> {
                // Acts only on a real change, so a repeated call neither logs again nor resets
                // appLeftAt.
                if (service.appOpen != previous) {
                    service.appOpen = previous
                    if (!previous) {
                        service.appLeftAt = System.currentTimeMillis()
                    }
                    BridgeService.log(if (previous) "App opened" else "App left")
                }
            }
        }
    }
}
