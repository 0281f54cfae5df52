/*
 * Bundles several unrelated one-argument callbacks into one class, each chosen by an integer id
 * and fed by up to five captured values. The captured values are fixed at construction, and the
 * runtime argument `p1` arrives on each call. Id 0 finishes a spreadsheet export for this phone's
 * screens. No state is shared between branches beyond the captured objects each one mutates.
 */
package app.zenvavan.android

import java.io.OutputStream

/**
 * The meaning and type of `arg0` to `arg4` depend entirely on `id`. Each branch casts them to what
 * it expects, so a mismatched combination fails with a `ClassCastException` at call time.
 */
class BridgeServiceLambda56(
    val arg0: Any?,
    val arg1: Any?,
    val arg2: Any?,
    val arg3: Any?,
    val arg4: Any?,
    val id: Int
) : Function1<Any?, Any?> {

    /**
     * Returns `Unit`.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?): Any? {
        when (id) {
            // Export completion: `p1` is the built sheet or null. The callback is always invoked
            // exactly once, as (result, null) on success or (null, reason) otherwise.
            0 -> {
                val callback = arg0 as (Any?, String?) -> Unit
                val bridgeService = arg1 as BridgeService
                val str = arg2 as String
                val exportQuery = arg3 as BridgeService.ExportQuery
                val words = arg4 as Exports.Words
                val sheet = p1 as Xlsx.Sheet?
                if (sheet == null) {
                    callback.invoke(null, "failed")
                } else if (sheet.rows.isEmpty()) {
                    callback.invoke(null, "empty")
                } else {
                    try {
                        // The file name comes from the export name and the query's from/to range.
                        val fileName = Exports.fileName(str, exportQuery.from, exportQuery.to)
                        val lambda12 = { out: OutputStream -> Xlsx.write(out, listOf(sheet), words.fa) }
                        // The helper wrapping the sheet and word table is handed to `saveDownload`
                        // together with the standard spreadsheet MIME type, and its return value
                        // is passed straight to the callback.
                        val saveDownload = bridgeService.saveDownload(fileName, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", lambda12)
                        callback.invoke(saveDownload, null)
                    } catch (e: Exception) {
                        // Only the exception class name is logged, never its message.
                        val str2 = "Excel export failed: " + e.javaClass.simpleName
                        BridgeService.log(str2)
                        callback.invoke(null, "failed")
                    }
                }
                return Unit
            }
        }
        // Ids 1 to 7 were copies of Compose internals (scroll, cursor, input method, lazy lists) and
        // of screen callbacks built on them; the screens now do those jobs themselves.
        return Unit
    }
}
