/*
 * One message the secretary kept for the business: a recorded call or a caller's message, with
 * its length, when it came, who it was from, the summary text and the recording it belongs to.
 */
package app.zenvavan.android.ai

import org.json.JSONObject

data class AiAlert(
    val seconds: Int,
    val time: Long,
    val address: String?,
    val kind: String,
    val text: String?,
    val audio: String?,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("seconds", seconds).put("time", time).put("address", address ?: "")
        .put("kind", kind).put("text", text ?: "").put("audio", audio)
}
