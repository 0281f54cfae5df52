/*
 * Holds one stored voicemail and writes it as JSON. The call key is added only when call is
 * non-null, which VoicemailStore.messages reads back as untagged.
 */
package app.zenvavan.android.ai

import org.json.JSONObject

/** One voicemail message — what the phone stored under `id`. */
data class VoicemailMessage(
    val id: String,
    val number: String,
    val name: String,
    val time: Long,
    val seconds: Int,
    /** The `when` of the call this message answered (null = untagged). */
    val call: Long?,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("number", number).put("name", name)
        .put("time", time).put("seconds", seconds)
        .apply { call?.let { put("call", it) } }
}
