/*
 * Holds a note's id, title and body and writes all three as JSON.
 */
package app.zenvavan.android.ai

import org.json.JSONObject

data class AiNote(val id: String, val title: String, val body: String) {
    fun toJson(): JSONObject = JSONObject().put("id", id).put("title", title).put("body", body)
}
