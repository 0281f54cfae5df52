/*
 * Runs the activity query for an export, then queues a second task on exportRuns with the rows and
 * the export's other inputs. Reading and building therefore happen as two queued steps.
 */
package app.zenvavan.android

import java.util.LinkedHashMap

class ActivityExportRead(private val service: BridgeService, private val targetId: String?, private val query: BridgeService.ExportQuery, private val function: (Xlsx.Sheet?) -> Unit, private val words: Exports.Words, private val lambda: BridgeServiceLambda3, private val map: LinkedHashMap<String, String>) : Runnable {
    override fun run() {
        // A failed query exports an empty list.
        val rows = runCatching {
            service.activityDb.query(targetId, query.device, query.from, query.to, query.kinds, 0L, 50001)
        }.getOrDefault(emptyList())
        // This handoff runs even when the rows are empty, so the export step is always queued.
        service.exportRuns.execute(BridgeServiceLambda168(function, service, words, rows, lambda, map))
    }

}
