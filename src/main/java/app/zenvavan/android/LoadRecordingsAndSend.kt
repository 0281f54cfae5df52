/*
 * Gathers the newest recordings across a customer's number keys and passes them, together with the
 * prepared activity message, to SendActivityBatch, which runs on service.bridge.
 */
package app.zenvavan.android

import app.zenvavan.android.ai.RecSearch
import org.json.JSONObject

internal class LoadRecordingsAndSend(
    private val hasRecordings: Boolean,
    private val ids: ArrayList<String>,
    private val service: BridgeService,
    private val json: JSONObject,
    private val events: List<ActivityEvent>,
    private val survey: ArrayList<Int>,
    private val peerId: String,
): Runnable {
    override fun run() {
        // Each id is searched on its own, so one failing lookup adds only an empty list; results
        // are merged, ordered newest first by time (a missing time reads as 0 and sorts last) and
        // cut to 20.
        val recordings =
            if (!hasRecordings) emptyList()
            else
                ids
                    .flatMap {
                        runCatching {
                            service.aiStore
                                .recordings(null, RecSearch(number = it))
                                .first
                        }.getOrDefault(emptyList())
                    }.sortedByDescending { it.optLong("time") }.take(20)
        service.bridge.execute(
            SendActivityBatch(
                service = service,
                json = json,
                events = events,
                survey = survey,
                hasRecordings = hasRecordings,
                recordings = recordings,
                peerId = peerId
            )
        )
    }
}
