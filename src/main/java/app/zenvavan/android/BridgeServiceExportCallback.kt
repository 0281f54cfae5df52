/*
 * Turns the sheet from an export into an xlsx file and streams it to the requesting peer. The
 * workbook is written to its own cache file, and its length decides between a too_big refusal and
 * sending. The file is then read back into one reused 24 000-byte buffer, and each fill goes out
 * as an export_data part with the file name, MIME type, index and total. The cache file is deleted
 * on every path out of the try.
 */
package app.zenvavan.android

import android.util.Base64
import java.io.File
import org.json.JSONObject

/** Excel report of the selected rows. The workbook is built into the cache,
 *  measured, capped at 15 MB, then sent in 24 000-byte parts. A missing sheet
 *  or one without rows is refused. */
class BridgeServiceExportCallback(
    private val label: String,
    private val query: BridgeService.ExportQuery,
    private val service: BridgeService,
    private val peerName: String,
    private val peer: String,
    private val requestId: String,
    private val words: Exports.Words,
) : (Xlsx.Sheet?) -> Unit {

    override fun invoke(sheet: Xlsx.Sheet?) {
        if (sheet == null) {
            BridgeService.exportGetRefuse(service, peer, requestId, "failed")
            return
        }
        if (sheet.rows.isEmpty()) {
            BridgeService.exportGetRefuse(service, peer, requestId, "empty")
            return
        }
        // The name the peer sees comes from the label and the query's range, not from the cache
        // file name.
        val name = Exports.fileName(label, query.from, query.to)
        val dir = File(service.cacheDir, "export").apply { mkdirs() }
        // nanoTime gives each export its own cache file, so overlapping exports do not write over
        // one another.
        val file = File(dir, "${System.nanoTime()}.xlsx")
        try {
            file.outputStream().buffered().use { out ->
                Xlsx.write(out, listOf(sheet), words.fa)
            }
            // The cap is 15 728 640 bytes, measured on the file after it has been fully written.
            if (file.length() > 15L * 1024 * 1024) {
                BridgeService.exportGetRefuse(service, peer, requestId, "too_big")
                return
            }
            // Ceiling division: a 50 000-byte file gives 3 parts.
            val total = ((file.length() + 24_000 - 1) / 24_000).toInt()
            file.inputStream().use { input ->
                val buf = ByteArray(24_000)
                for (i in 0 until total) {
                    var got = 0
                    // read may return fewer bytes than asked for, so this loops until the buffer
                    // is full or the stream ends; only the last part comes out short.
                    while (got < buf.size) {
                        val n = input.read(buf, got, buf.size - got)
                        if (n < 0) break
                        got += n
                    }
                    service.client.send(peer, JSONObject().put("t", "export_data").apply {
                            put("id", requestId)
                            put("name", name)
                            put("mime", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")
                            put("part", i)
                            put("parts", total)
                            // Only the first got bytes are encoded, so bytes left over in the
                            // buffer from the previous part never go out.
                            put("data", Base64.encodeToString(buf, 0, got, Base64.NO_WRAP))
                        }, critical = true)
                }
            }
            BridgeService.log("Excel export ($label, ${file.length() / 1024} KB) to $peerName")
        } catch (e: Exception) {
            // Any exception while writing, reading or sending ends in the "failed" refusal.
            BridgeService.log("Excel export failed: ${e::class.java.simpleName}")
            BridgeService.exportGetRefuse(service, peer, requestId, "failed")
        } finally {
            // This also runs after the too_big return, so no export file is left in the cache.
            file.delete()
        }
    }
}
