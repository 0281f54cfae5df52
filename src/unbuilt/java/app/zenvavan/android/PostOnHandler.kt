/*
 * Starts an activity range query on service.activityRuns with no peer and turns its outcome into a
 * single character delivered on the given Handler.
 */
package app.zenvavan.android

import android.os.Handler

internal class PostOnHandler(
    private val service: BridgeService,
    private val startMs: Long,
    private val endMs: Long,
    private val handler: Handler,
    private val lambda: (Char) -> Unit,
): Runnable {
    override fun run() {
        // Only the error matters: any error gives 'n' and otherwise 'y'; the result string is
        // ignored.
        val postOnHandler: (Throwable?, String?) -> Unit = { error, _ ->
            handler.post {
                lambda(if (error != null) 'n' else 'y')
            }
        }
        service.activityRuns.execute(
            QueryActivityRange(
                service = service,
                startMs = startMs,
                endMs = endMs,
                callback = postOnHandler,
                peerId = null
            )
        )
    }
}
