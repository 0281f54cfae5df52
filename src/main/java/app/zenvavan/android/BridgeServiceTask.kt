/*
 * Deferred service work whose constructor slots change meaning with classId: each secondary
 * constructor fixes classId and maps its own arguments onto text, time, detail, payload and extra,
 * and run casts them back in the matching branch. Branch 0 hands a reply body to the service's
 * send helper. Branch 1 writes one activity event. The last branch stores a secretary alert and
 * then pushes the alerts out.
 */
package app.zenvavan.android

import app.zenvavan.android.ai.AiAlert
import app.zenvavan.android.ai.AiBiz
import app.zenvavan.android.ai.AiCalls.Recorder
import app.zenvavan.android.data.Filters
import org.json.JSONObject

// Deferred work for the service, picked by classId: sending an auto reply (0), keeping the
// activity entry of a sent SMS (1) or handling what a recorded call left behind (2).
internal class BridgeServiceTask private constructor(
    private val classId: Int,
    private val service: BridgeService,
    private val text: String?,
    private val time: Long,
    private val detail: String?,
    private val payload: Any?,
    private val extra: Any?,
) : Runnable {
    /**
     * Stores number as text, device as detail, deviceName as payload and via as extra, and branch
     * 1 reads them back in that order.
     */
    constructor(service: BridgeService, number: String?, time: Long, device: String?, deviceName: String?, via: String?) : this(1, service, number, time, device, deviceName, via)
    constructor(service: BridgeService, recording: String?, summary: String?, number: String, time: Long, recorder: Recorder) : this(2, service, recording, time, summary, number, recorder)
    /**
     * Reply goes into payload and slot into extra, so the casts in branch 0 depend on this
     * mapping.
     */
    constructor(answer: String?, reply: AiBiz, service: BridgeService, to: String?, time: Long, slot: Int?) : this(0, service, answer, time, to, reply, slot)

    override fun run() {
        when (classId) {
            0 -> {
                // Sends the answer found in the notes, else the fixed auto text.
                val reply = payload as AiBiz
                val slot = extra as Int?
                val body = text ?: reply.autoText
                val source = if (text != null) "from the notes" else "fixed text, the notes had no answer"
                BridgeService.`aiAutoReply$lambda$0$send`(service, detail, time, slot, body, source)
            }

            1 -> {
                // Logs one outgoing SMS for the activity view.
                val number = text.orEmpty()
                val device = detail.orEmpty()
                val deviceName = payload as String?
                val via = extra as String?
                try {
                    val db = service.activityDb
                    val lastIn = db.lastIn(time, Filters.key(number))
                    // Only a message from this number within the last day counts.
                    val recent = lastIn?.takeIf { time - it.toLong() in 0L until 86_400_000L }
                    val seconds = if (recent != null) {
                        ((time - recent.toLong()) / 1000).toInt()
                    } else {
                        0
                    }
                    service.activityDb.add(listOf(ActivityEvent(time, "sms_send", number, device, deviceName.orEmpty(), seconds = seconds, extra = if (via != null) JSONObject().put("via", via) else null)))
                } catch (e: Throwable) {
                    // The activity entry is best effort.
                }
            }

            else -> {
                // Keeps a secretary message when the recorded call left a recording or a summary.
                val number = payload as String
                val recorder = extra as Recorder
                val recording = text
                val summary = detail
                BridgeService.log("Recorded call: " + (if (recording != null) "kept" else "not kept") + ", " + (if (summary != null) "summary ${summary.length} characters" else "no summary"))
                if (recording != null || summary != null) {
                    val store = service.aiStore
                    // Integer division truncates, so 95,500 ms of recorder time counts as 95
                    // seconds.
                    val seconds = (recorder.millis / 1000).toInt()
                    store.keepSecretaryMessage(AiAlert(seconds, time, number, "call", summary, recording))
                    // Alerts are pushed only after something was kept, so a call with neither a
                    // recording nor a summary sends nothing.
                    service.sendAiAlerts()
                }
            }
        }
    }
}
