/*
 * Fills a prepared activity message with a page of events, an optional survey average and optional
 * recording summaries, then shrinks it to size and sends it to one peer. Any exception along the
 * way ends the run without sending.
 */
package app.zenvavan.android

import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

internal class SendActivityBatch(
    private val service: BridgeService,
    private val json: JSONObject,
    private val events: List<ActivityEvent>,
    private val survey: ArrayList<Int>,
    private val hasRecordings: Boolean,
    private val recordings: List<JSONObject>,
    private val peerId: String,
): Runnable {
    override fun run() {
        try {
            // At most 120 events go out, and events_more tells the peer there were more; for
            // example, 150 events send 120 with events_more true.
            val page = events.take(120)
            json.put("events", JSONArray(page.map { service.activityJson(it) }))
                .put("events_more", events.size > 120)
            if (survey.isNotEmpty())
                json.put("survey_avg", survey.average()).put("survey_n", survey.size)

            if (hasRecordings) {
                // Each recording is copied key by key, so only these keys reach the peer; a device
                // id is replaced by its peer through peerOfDevice, and empty device fields are
                // left out.
                json.put("recordings", JSONArray(recordings.map { r ->
                    JSONObject()
                        .put("id", r.optString("id"))
                        .put("time", r.optLong("time"))
                        .put("kind", r.optString("kind"))
                        .put("seconds", r.optInt("seconds"))
                        .put("report", r.optBoolean("report"))
                        .put("transcript", r.optBoolean("transcript"))
                        .apply {
                            r.optString("device").takeIf { it.isNotEmpty() }
                                ?.let { put("device", service.peerOfDevice(it)) }
                            r.optString("device_name").takeIf { it.isNotEmpty() }
                                ?.let { put("device_name", it) }
                        }
                }))
            }

            // Drop the last ten events until the message fits in 60000 bytes
            while (json.toString().toByteArray().size > 60_000 &&
                json.getJSONArray("events").length() > 0) {
                // Only events are trimmed, and the loop also stops once they are empty even if the
                // message is still too big; 25 events shrink to 15, then 5, then 0, because min
                // caps the last cut.
                val trimmed = json.getJSONArray("events")
                json.put(
                    "events",
                    JSONArray((0 until trimmed.length() - min(10, trimmed.length()))
                        .map { trimmed[it] })
                ).put("events_more", true)
            }

            service.client.send(peerId, json, false)
        } catch (e: Throwable) {
            // a failed batch is dropped
        }
    }
}
