/*
 * Reads activity rows of the performance KINDS between startMs and endMs and hands them, with the
 * callback and peer, to ReportActivityRange on service.bridge.
 */
package app.zenvavan.android

internal class QueryActivityRange(
    private val service: BridgeService,
    private val startMs: Long,
    private val endMs: Long,
    private val callback: (Throwable?, String?) -> Unit,
    private val peerId: String?,
): Runnable {
    override fun run() {
        // A failing query is not passed on as an error here; it yields an empty row list.
        val rows = runCatching {
            service.activityDb.query(
                nkey = null,
                device = null,
                minTime = startMs,
                maxTime = endMs,
                kinds = KINDS,
                beforeId = 0,
                limit = 200_001,
            )
        }.getOrDefault(emptyList())
        service.bridge.execute(ReportActivityRange(rows, callback, peerId, service))
    }
}
