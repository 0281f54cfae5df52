/*
 * Describes one model by its id, its input, cached-input and output prices, and its tier.
 */
package app.zenvavan.android.ai

import org.json.JSONObject

data class AiModel(
    val id: String,
    val priceIn: Double,
    val priceCached: Double,
    val priceOut: Double,
    val tier: String,
) {
    /**
     * Tier is written only when it is non-empty, so an untiered model's JSON has no tier key.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("in", priceIn).put("cached", priceCached).put("out", priceOut)
        .also { if (tier.isNotEmpty()) it.put("tier", tier) }
}
