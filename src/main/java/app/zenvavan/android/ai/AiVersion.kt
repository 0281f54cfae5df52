/*
 * Holds a timed snapshot of AI settings and writes it out as a JSON object.
 */
package app.zenvavan.android.ai

import org.json.JSONObject

data class AiVersion(
    val time: Long,
    val enabled: Boolean,
    val service: String,
    val model: String,
    val classify: Boolean,
    val relay: Boolean,
    val biz: AiBiz?,
) {
    /**
     * A null biz leaves the "biz" key out instead of writing a JSON null.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("time", time).put("enabled", enabled).put("service", service)
        .put("model", model).put("classify", classify).put("relay", relay)
        .apply { if (biz != null) put("biz", biz.toJson()) }
}
