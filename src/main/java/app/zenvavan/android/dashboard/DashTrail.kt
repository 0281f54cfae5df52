/*
 * Appends JSON events to a file and reads them back by time range and kind. Add and read lock the
 * instance, and every 300th add calls prune to rewrite the file.
 */
package app.zenvavan.android.dashboard

import org.json.JSONObject
import java.io.File

/** Bitácora append-only: una línea JSON por evento, con tiempo "t" y tipo "k". */
internal class DashTrail(val file: File) {
    private var adds = 0
    internal val now: () -> Long = System::currentTimeMillis   // seam de tiempo
    @Synchronized fun add(k: String, obj: JSONObject) {
        runCatching {
            file.appendText(obj.put("t", now()).put("k", k).toString() + "\n")
            if (++adds % 300 == 0) prune()   // compactar cada 300 appends
        }
    }
    /** RETENCIÓN: corte de 120 días + TOPE de filas a 30k. */
    fun prune() {
        // 120 × 86,400,000 ms = 10,368,000,000 ms.
        val cutoff = now() - 120L * 24 * 3600_000
        // Lines that don't parse count as time 0 and are dropped. takeLast keeps the last 30,000
        // lines in file order.
        file.writeText(file.readLines().filter { (runCatching { JSONObject(it).optLong("t") }.getOrDefault(0L)) >= cutoff }
            .takeLast(30_000).joinToString(""){ it + "\n" })
    }
    /** Eventos en [desde,hasta) de los [kinds] pedidos. Silencioso. */
    @Synchronized fun read(desde: Long, hasta: Long, kinds: Set<String>): List<JSONObject> = runCatching {
        if (!file.isFile) return emptyList()
        // Lines that fail to parse are skipped, and any I/O error returns an empty list.
        file.readLines().mapNotNull { runCatching { JSONObject(it) }.getOrNull() }
            .filter { it.optString("k") in kinds && it.optLong("t") in desde until hasta }
    }.getOrDefault(emptyList())
}
