/*
 * Reports how far a group text has got: it logs a line such as "Group text: 3 of 5 sent, stopped"
 * and passes the same counts to bulkSendProgress, with the status "stopped" only when the run was
 * stopped and null otherwise.
 */
package app.zenvavan.android

import kotlin.jvm.internal.Ref

internal class SendGroupProgressLog(
    private val service: BridgeService,
    private val sent: Ref.IntRef,
    private val ids: ArrayList<String>,
    private val stopped: Boolean,
    private val peerId: String,
    private val groupId: String,
    private val progress: Ref.IntRef,
): Runnable {
    override fun run() {
        BridgeService.Companion.log(
            "Group text: " +
                    "${sent.element} of ${ids.size} sent" +
                    if (stopped) ", stopped" else ""
        )
        BridgeService.Companion.bulkSendProgress(
            service,
            peerId,
            groupId,
            progress,
            sent.element,
            ids.size,
            true,
            if (stopped) "stopped" else null,
        )
    }
}
