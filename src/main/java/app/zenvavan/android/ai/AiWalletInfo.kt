/*
 * Carries the wallet figures read at time at and writes them to JSON with snake_case keys, nesting
 * each model's own JSON in an array.
 */
package app.zenvavan.android.ai

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The AI wallet's state: balance, today's spending, the daily limit
 * and the models on offer.
 */
data class AiWalletInfo(
    val enabled: Boolean,
    val balance: Double,
    val spentToday: Double,
    val dailyLimit: Double,
    val models: ArrayList<AiModel>,
    val buyUrl: String,
    val at: Long,
) {
    /**
     * Models keep their list order; put throws JSONException when balance, spentToday or
     * dailyLimit is NaN or infinite.
     */
    @Throws(JSONException::class)
    fun toJson(): JSONObject = JSONObject()
        .put("enabled", enabled).put("balance", balance)
        .put("spent_today", spentToday).put("daily_limit", dailyLimit)
        .put("models", JSONArray(models.map { it.toJson() }))
        .put("buy_url", buyUrl).put("at", at)
}
