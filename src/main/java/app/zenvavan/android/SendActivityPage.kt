/*
 * Sends one page of activity events to a peer as an activity reply tagged with the request id, and
 * drops the page if anything throws.
 */
package app.zenvavan.android

import org.json.JSONArray
import org.json.JSONObject

internal class SendActivityPage(
    private val service: BridgeService,
    private val peerId: String,
    private val requestId: String,
    private val events: List<ActivityEvent>,
    private val limit: Int,
): Runnable {
    override fun run() {
        try {
            service.client.send(
                slot = peerId,
                json = JSONObject()
                    .put("t", "activity")
                    .put("id", requestId)
                    .put("list", JSONArray(events.take(limit).map { service.activityJson(it) }))
                    .put("more", events.size > limit),
                critical = false
            )
        } catch (e: Throwable) {
            // a failed page is dropped
        }
    }
}
