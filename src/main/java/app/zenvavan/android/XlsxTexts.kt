/*
 * Reads one stored scheduled text back; ScheduledTexts calls it as Xlsx.fromJson.
 */
package app.zenvavan.android

import org.json.JSONObject

/** The text stored as [o] by ScheduledTexts.Text.toJson, or null when it lacks an id, number or body. */
fun Xlsx.fromJson(o: JSONObject): ScheduledTexts.Text? {
    val id = o.optString("id")
    val to = o.optString("to")
    val body = o.optString("body")
    if (id.isEmpty() || to.isEmpty() || body.isEmpty()) return null
    val state = ScheduledTexts.State.entries.firstOrNull { it.wire == o.optString("state") } ?: ScheduledTexts.State.WAITING
    return ScheduledTexts.Text(
        id, to, body, if (o.has("sim")) o.optInt("sim") else null, o.optLong("due"),
        o.optString("by"), state, o.optLong("done_at"),
    )
}
