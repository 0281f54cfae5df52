/*
 * Sends one system and one user message to a chat completions endpoint and returns the first
 * choice's text. chat and chatLong both go through ask, which posts, retries once with the other
 * token-limit name on a matching 400, reads usage, reports it through onUse, and then throws a
 * classified AiError or returns the answer. A successful retry updates the shared limit, so later
 * calls start with the name that worked.
 */
package app.zenvavan.android.ai

import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject

/**
 * Any OpenAI-compatible /chat/completions service.
 *
 * The caller sets the exact base path (no /v1 appended); only
 * "/chat/completions" is added to it.
 */
class OpenAiCompatible(
    baseUrl: String,
    private val model: String,
    private val key: String?,
    private val http: AiHttp,
    /** The token-limit parameter this service reads, learned from its answer. */
    @Volatile private var limit: String,
    private val extraHeaders: Map<String, String> = emptyMap(),
    /**
     * Called once per request with the system prompt that was sent,
     * the tokens the provider reported, and a short reason when the
     * request failed or the answer came back empty.
     */
    private val onUse: ((system: String, input: Int, cached: Int, output: Int,
                         failure: String?) -> Unit)? = null,
    /** The client used for long answers. */
    private val longHttp: AiHttp = http,
) : AiProvider {

    /**
     * A base ending in "/v1//" yields "/v1/chat/completions", because every trailing slash is
     * removed.
     */
    private val url: String = baseUrl.trim().trimEnd('/') + "/chat/completions"

    /**
     * Short answers are capped at 1500 tokens on http, while chatLong allows 8000 on longHttp.
     */
    override fun chat(system: String, user: String): String =
        ask(system, user, 1500, http)

    override fun chatLong(system: String, user: String): String =
        ask(system, user, 8000, longHttp)

    /** Error codes and types are passed on only if they look like plain names. */
    private val SHORT_NAME = Regex("[a-z_]{1,60}")

    private fun ask(system: String, user: String, maxTokens: Int, client: AiHttp): String {
        fun body(key: String) = JSONObject()
            .put("model", model)
            .put(key, maxTokens)
            .put("messages", JSONArray()
                .put(JSONObject().put("role", "system").put("content", system))
                .put(JSONObject().put("role", "user").put("content", user)))
            .toString()

        // extraHeaders are added last, so they win over Authorization or Content-Type on a clash.
        // Without a key no Authorization header is sent.
        val header = (if (key != null) mapOf("Authorization" to "Bearer $key") else emptyMap()) +
            mapOf("Content-Type" to "application/json") + extraHeaders

        val res = try {
            val first = client.post(url, header, body(limit))
            // A 400 that names either token-limit parameter is sent
            // again with the other one, which is kept if it works.
            val other = if (limit == "max_tokens") "max_completion_tokens" else "max_tokens"
            if (first.code == 400
                && (first.body.contains(limit) || first.body.contains(other))) {
                val again = client.post(url, header, body(other))
                // Only a 2xx retry switches limit; because it is volatile, other threads pick up
                // the new name on their next call.
                if (again.code in 200..299) limit = other
                again
            } else first
        } catch (e: IOException) {
            // Only an IOException from post lands here; it is reported with zero tokens and
            // rethrown as a network AiError.
            onUse?.invoke(system, 0, 0, 0, "network")
            throw AiError("network", "The AI service wasn't reached: ${e.javaClass.simpleName}")
        }

        // Usage is read whether or not the request succeeded.
        val spent = runCatching { JSONObject(res.body) }.getOrNull()
        // A non-JSON body or a missing usage leaves every count at 0.
        val u = spent?.optJSONObject("usage")
        val input = u?.optInt("prompt_tokens") ?: 0
        val output = u?.optInt("completion_tokens") ?: 0
        val cached = u?.optJSONObject("prompt_tokens_details")
            ?.optInt("cached_tokens") ?: 0

        if (res.code !in 200..299) {
            onUse?.invoke(system, input, cached, output, "http_${res.code}")
            val parsed = spent
            val err = parsed?.optJSONObject("error")
            // Example: code "zenvavan_balance" with type "invalid_request_error" gives both,
            // space-joined; empty names or names with capitals or digits are dropped.
            val code = listOfNotNull(err?.optString("code"), err?.optString("type"))
                .filter { it.isNotEmpty() }
                .filter { SHORT_NAME.matches(it) }
                .joinToString(" ")
            // The kind of failure, from the error names and the status code.
            val kind = when {
                // Order matters: specific zenvavan_ names come before the zenvavan_wallet and
                // zenvavan_ catch-alls, and status codes are checked only after every name.
                code.contains("zenvavan_balance") -> "balance"
                code.contains("zenvavan_daily") -> "daily"
                code.contains("zenvavan_wallet_off")
                        || code.contains("zenvavan_wallet_unavailable")
                        || code.contains("zenvavan_prices") -> "wallet_off"
                code.contains("zenvavan_unreached") -> "network"
                code.contains("zenvavan_too_many") -> "limit"
                // Carrying both zenvavan_wallet and zenvavan_subscription skips this branch and
                // falls to relay.
                code.contains("zenvavan_wallet") && !code.contains("zenvavan_subscription")
                    -> "provider"
                code.contains("zenvavan_") -> "relay"
                code.contains("unsupported_country") || code.contains("region") -> "region"
                res.code == 401 -> "key"
                res.code == 429 || code.contains("insufficient_quota") -> "quota"
                else -> "provider"
            }
            throw AiError(kind, "The AI service answered ${res.code}${if (code.isNotEmpty()) " ($code)" else ""}")
        }

        // A missing step in choices[0].message.content gives an empty string, which is treated as
        // an empty answer.
        val answer = spent?.optJSONArray("choices")?.optJSONObject(0)
            ?.optJSONObject("message")?.optString("content") ?: ""
        // Usage is reported before the blank check, so an empty answer still has its tokens
        // counted.
        onUse?.invoke(system, input, cached, output, if (answer.isBlank()) "empty" else null)
        if (answer.isBlank()) {
            throw AiError("provider", "The AI service sent an empty answer")
        }
        return answer
    }
}
