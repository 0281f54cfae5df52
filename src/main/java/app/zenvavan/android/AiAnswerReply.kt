/*
 * Finishes one AI request for a peer: it clears the peer's pending mark, measures the time since
 * startedAt, and then either logs the answer and sends it as an ai_answer message or logs the
 * failure and refuses the request through aiAskRefuse.
 */
package app.zenvavan.android

import android.os.SystemClock
import app.zenvavan.android.ai.AiError
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class AiAnswerReply(
    private val service: BridgeService,
    private val peerId: String,
    private val startedAt: Long,
    private val result: Result<JSONObject>,
    private val mode: String,
    private val target: String,
    private val hasTexts: Boolean,
    private val textCount: Ref.IntRef,
    private val keptSummaries: Boolean,
    private val fileKind: Boolean,
    private val site: String,
    private val content: String,
    private val requestId: String,
): Runnable {
    override fun run() {
        service.aiAsking.remove(peerId)
        // Both ends use elapsedRealtime, so startedAt must come from the same clock.
        val ms = SystemClock.elapsedRealtime() - startedAt
        result.onSuccess { obj ->
            val what = obj.optJSONArray("items")?.let { "${it.length()} replies" }
                ?: obj.optJSONArray("fields")?.let { "${it.length()} details" }
                ?: "a ${if (mode == "rewrite") "$target rewrite" else mode}"
            val input = when {
                hasTexts -> "${textCount.element} texts"
                keptSummaries -> "kept summaries"
                fileKind ->
                    if (site.isNotEmpty()) "a site" else "a file of ${content.length} characters"
                else -> "a draft of ${content.length} characters"
            }
            // When notes are present, their count replaces that label in the log.
            val note = obj.optJSONArray("notes")
                ?.let { "${it.length()} notes" }
            BridgeService.Companion.log(
                "AI: ${note ?: what} for ${service.peerName(peerId)} from $input, $ms ms"
            )
            runCatching {
                // The answer object itself gets t, id and ok added and is sent as is; a send
                // failure is swallowed by runCatching.
                service.client.send(
                    peerId,
                    obj.put("t", "ai_answer")
                        .put("id", requestId)
                        .put("ok", true),
                    false
                )
            }
        }.onFailure { t ->
            val ai = t as? AiError
            // A failure that is not an AiError is refused with code provider and a reason naming
            // the exception class.
            val code = ai?.code ?: "provider"
            val reason = ai?.message ?: "The answer couldn't be read (${t.javaClass.simpleName})"
            BridgeService.Companion.log(
                "AI: no answer for ${service.peerName(peerId)} after $ms ms ($code): $reason"
            )
            BridgeService.Companion.aiAskRefuse(
                service = service,
                peerId = peerId,
                id = requestId,
                code = code,
                reason = reason
            )
        }
    }
}
