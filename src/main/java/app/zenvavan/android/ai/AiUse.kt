/*
 * One AI call as it is counted: when, for whom, what kind of call, which service and model, the tokens the service
 * reported, the failure reason if any, and the price of the model with the cost it comes to.
 */
package app.zenvavan.android.ai

import org.json.JSONObject

data class AiUse(
    val time: Long,
    val who: String,
    val kind: String,
    val service: String,
    val model: String,
    val tokensIn: Int,
    val tokensOut: Int,
    val cachedIn: Int,
    val error: String?,
    val price: AiModel?,
) {
    /** Dollars, from the per-million prices; null without a price. */
    val cost: Double?
        get() = price?.let {
            ((tokensIn - cachedIn).coerceAtLeast(0) * it.priceIn + cachedIn * it.priceCached + tokensOut * it.priceOut) / 1_000_000.0
        }

    fun toJson(): JSONObject = JSONObject()
        .put("time", time).put("who", who).put("kind", kind).put("service", service).put("model", model)
        .put("in", tokensIn).put("out", tokensOut).put("cached", cachedIn).put("error", error)

    companion object {
        fun fromJson(o: JSONObject): AiUse {
            val service = o.optString("service")
            val model = o.optString("model")
            return AiUse(
                o.optLong("time"), o.optString("who"), o.optString("kind").ifEmpty { "chat" }, service, model, o.optInt("in"), o.optInt("out"),
                o.optInt("cached"), o.optString("error").takeIf { o.has("error") && !o.isNull("error") },
                AiModels.price(service, model),
            )
        }
    }
}
