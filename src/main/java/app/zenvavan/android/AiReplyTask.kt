/*
 * Runs a single AI reply request on whatever thread executes it, then queues the reply post
 * (BridgeServiceTask's branch 0) on service.bridge so the follow-up work runs on that executor.
 */
package app.zenvavan.android

import app.zenvavan.android.ai.AiBiz
import app.zenvavan.android.ai.AiProvider
import app.zenvavan.android.ai.AutoReply

// Asks the AI for a reply built from the business notes, then hands the answer
// (null when the request fails) back to the bridge executor.
class AiReplyTask(
    private val service: BridgeService,
    private val ai: AiProvider,
    private val biz: AiBiz,
    private val txt: String?,
    private val addr: String,
    private val id: Long,
    private val sms: Int?,
) : Runnable {
    override fun run() {
        // A null txt makes the !! throw, and runCatching turns that, like any failure inside
        // fromNotes, into a null answer, so the post is always queued.
        val answer = runCatching { AutoReply.fromNotes(ai, txt!!, biz.notes.map { listOf(it.title, it.body).filter(String::isNotBlank).joinToString(": ") }) }
            .getOrNull()
        service.bridge.execute(
            BridgeServiceTask(answer, biz, service, addr, id, sms),
        )
    }
}
