/*
 * Holds one contact's counters, last contact time, latest summary and tag as a value, and turns it
 * into a JSON object for output.
 */
package app.zenvavan.android.ai

import org.json.JSONObject

// A contact's card: how many texts, calls and missed calls there were,
// the last contact, the last summary with the time it was made, and
// the contact's tag.

data class AiCard(
    val address: String,
    val texts: Int,
    val calls: Int,
    val missed: Int,
    val lastContact: Long,
    val summary: String?,
    val summaryTime: Long,
    val tag: String?
) {
    /**
     * A missing summary or tag is written as JSON null, so the key is always present, and
     * lastContact goes under the shorter key last.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("address", address)
        .put("texts", texts)
        .put("calls", calls)
        .put("missed", missed)
        .put("last", lastContact)
        .put("summary", summary ?: JSONObject.NULL)
        .put("summary_time", summaryTime)
        .put("tag", tag ?: JSONObject.NULL)
}
