/*
 * Ends a voicemail or secretary session by clearing the active secretary call, marking voicemail
 * as stopping, telling the engine to stop and logging the outcome. When audio was kept, it sends
 * voicemails, schedules a follow-up task four seconds later, and for a secretary also stores a
 * message whose text is the summary, or empty when there is none, then sends AI alerts.
 */
package app.zenvavan.android

import java.util.concurrent.TimeUnit

import org.json.JSONObject

class VoicemailEnd(
    val service: BridgeService,
    val secretary: Boolean,
    val seconds: Int,
    val audio: String?,
    val summary: String?,
    val address: String?,
    val since: Long,
    val via: String?
) : Runnable {
    override fun run() {
        service.secretaryCall = null
        service.voicemailStopping = true
        service.engine.send("stop")
        BridgeService.log("${if (secretary) "Secretary" else "Voicemail"}: a message of $seconds s${if (audio != null) " kept" else ", not kept"}${if (summary != null) ", with its summary" else ""}")
        if (audio != null) {
            service.sendVoicemails(audio = audio)
            val stopFailsafe = VoicemailFollowUp(service, audio, address, via, since, 0)
            service.ticker.schedule(stopFailsafe, 4L, TimeUnit.SECONDS)
            if (secretary) {
                val message = JSONObject().put("address", address).put("kind", "message").put("since", since)
                message.put("text", summary ?: "")
                message.put("audio", audio).put("seconds", seconds)
                service.aiStore.keepSecretaryMessage(Xlsx.secretaryMessageFromJson(message))
                service.sendAiAlerts()
            }
        }
    }
}
