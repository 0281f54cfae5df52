/*
 * Holds one label with its caption and explanation, and writes all three as JSON.
 */
package app.zenvavan.android.ai

import org.json.JSONObject

/**
 * One category of a labeling list. [name] is its caption; the built-in
 * labels keep empty names. [hint] is its explanation, empty when the
 * label explains itself.
 */
data class AiLabel(val id: String, val name: String, val hint: String) {
    /**
     * Builds a built-in label from its id alone, leaving the name and hint empty.
     */
    constructor(id: String) : this(id, "", "")

    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("name", name).put("hint", hint)
}
