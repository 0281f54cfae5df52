/*
 * Replies on a client channel with a "perf" message that echoes the request's id and time range,
 * and sets "self" to the opposite of excludeSelf. Each row's device is replaced by the peer that
 * peerOfDevice returns.
 */
package app.zenvavan.android

import org.json.JSONArray
import org.json.JSONObject

class PerfReply(private val service: BridgeService, private val channel: String, private val id: String, private val from: Long, private val to: Long, private val excludeSelf: Boolean) : (List<PerfRow>, Boolean) -> Unit {
    override fun invoke(
        rows: List<PerfRow>,
        truncated: Boolean,
    ) {
        // Any exception thrown while building or sending the reply is dropped here, so the caller
        // is never told of a failure.
        runCatching {
            service.client.send(
                channel,
                JSONObject()
                    .put("t", "perf").put("id", id).put("from", from).put("to", to)
                    .put("self", !excludeSelf).put("truncated", truncated)
                    .put("list", JSONArray(rows.map { row -> row.toJson().put("device", service.peerOfDevice(row.device)) })),
                false,
            )
        }
    }

}
