/*
 * Holds one timeline event and turns it into a JSONObject, writing only the fields that are set.
 */
package app.zenvavan.android

import org.json.JSONObject

/**
 * One activity event on the timeline (call, SMS, survey, …).
 * Numeric fields left at `0` and an empty [deviceName] mean
 * "not set" and are left out of the JSON form.
 */
data class ActivityEvent(
    val time: Long,
    val kind: String?,           // one of KINDS (or an unknown string)
    val number: String,
    val device: String,
    val deviceName: String = "", // "" when unknown
    val call: Long = 0,
    val text: Long = 0,
    val seconds: Int = 0,        // field `s` — omitted when 0
    val extra: JSONObject? = null, // kind-specific JSON body
    val row: Long = 0,
    val id: Long = 0,
) {

    /**
     * Builds the JSON body; zero numbers, an empty device name
     * and a null extra are omitted.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("time", time)
        // With org.json, putting a null kind removes the key, so a null kind leaves "kind" out
        // instead of writing a null.
        put("kind", kind)
        put("device", device)
        put("number", number)
        if (deviceName.isNotEmpty()) put("device_name", deviceName)
        // These checks use greater-than-zero, so negative values are dropped like zero; for
        // example, call = -5 writes no "call" key.
        if (call > 0) put("call", call)
        if (row > 0) put("row", row)
        if (text > 0) put("text", text)
        if (seconds > 0) put("s", seconds)
        extra?.let { put("extra", it) }
        if (id > 0) put("id", id)
    }

    /**
     * toJson never checks kind against KINDS, so an unknown kind string is written unchanged.
     */
    companion object {
        /** The known event kinds. */
        val KINDS = setOf(
            "ring", "answer", "decline", "dial", "transfer",
            "transfer_take", "hangup", "end", "sms_in", "sms_read",
            "sms_send", "dnd", "survey_sent", "survey",
        )
    }
}
