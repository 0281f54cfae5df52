/*
 * Parses one HTTP/1.1 request from a buffered stream and writes one response back, with single
 * byte ranges for files and gzip for in-memory bodies. read takes the request line and headers
 * through line, then reads exactly Content-Length body bytes and decodes the path and query. write
 * builds the status line and headers, then streams the file slice or the body. Every response
 * carries Connection: close, so each connection serves one request.
 */
package app.zenvavan.android.dashboard

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import java.io.RandomAccessFile
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URLDecoder
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPOutputStream

/**
 * Petit serveur HTTP/1.1 du tableau de bord : lecture des requêtes ([read])
 * et écriture des réponses ([write]), avec prise en charge des plages d'octets
 * pour les fichiers et compression gzip des corps en mémoire.
 */
internal class DashServer(
    val acceptsOn: (InetAddress?) -> Boolean,
    val handle: (Request) -> Response,
) {
    @Volatile var server: ServerSocket? = null
    @Volatile var bindError: String? = null
    @Volatile var closed = false
    /**
     * One core thread and up to six workers; because a SynchronousQueue holds no tasks, a task
     * offered while all six are busy is rejected under the default policy instead of waiting.
     */
    val pool = ThreadPoolExecutor(
        1, 6, 30L, TimeUnit.SECONDS, SynchronousQueue()
    ) { r -> Thread(r, "dashd-worker").apply { isDaemon = true } }

    /**
     * Reads byte by byte so that nothing past the line is consumed. It returns null at end of
     * stream with nothing buffered, or once a line passes 8192 bytes. ISO-8859-1 maps each byte to
     * exactly one char.
     */
    internal fun line(ins: BufferedInputStream): String? {
        val sb = ByteArrayOutputStream(64)
        while (true) {
            val b = ins.read()
            if (b < 0) return if (sb.size() == 0) null else sb.toString("ISO-8859-1")
            if (b == '\n'.code) return sb.toString("ISO-8859-1")
            // A CR is dropped wherever it appears, not only before LF.
            if (b != '\r'.code) { sb.write(b); if (sb.size() > 8192) return null }
        }
    }

    /**
     * Returns null for any malformed or oversized input, so the caller has a single failure case.
     */
    internal fun read(ins: BufferedInputStream, from: InetAddress?, local: InetAddress?): Request? {
        val start = line(ins) ?: return null
        val parts = start.split(" ")
        // "GET /a HTTP/1.1" splits into three parts; a request line without an HTTP/1.x version is
        // refused.
        if (parts.size < 3 || !parts[2].startsWith("HTTP/1.")) return null
        val hdrs = HashMap<String, String>()
        while (true) {
            val l = line(ins) ?: return null
            if (l.isEmpty()) break
            val c = l.indexOf(':')
            // Lines without a colon, or starting with one, are skipped; a repeated name keeps the
            // last value.
            if (c <= 0) continue
            // Once 64 headers are stored, any further header line rejects the request, even one
            // that repeats a name.
            if (hdrs.size >= 64) return null
            hdrs[l.substring(0, c).trim().lowercase()] = l.substring(c + 1).trim()
        }
        // A missing or non-numeric length counts as 0; a negative length or one above 16384
        // rejects the request.
        val len = hdrs["content-length"]?.toIntOrNull() ?: 0
        if (len !in 0..16384) return null
        val body = ByteArray(len)
        var off = 0
        // A single read may return fewer bytes than asked, so this loops until the body is full.
        while (off < len) {
            val n = ins.read(body, off, len - off)
            if (n < 0) return null
            off += n
        }
        val target = parts[1]
        // If a percent escape is malformed, the raw text is kept; URLDecoder also turns '+' into a
        // space.
        val path = target.substringBefore('?').let { p ->
            runCatching { URLDecoder.decode(p, "UTF-8") }.getOrDefault(p)
        }
        // "a=1&b" gives a to "1" and b to ""; for repeated keys, associate keeps the last one.
        val query = if ('?' in target) {
            target.substringAfter('?').split("&").filter { it.isNotEmpty() }
                .associate {
                    val k = it.substringBefore('=')
                    (runCatching { URLDecoder.decode(k, "UTF-8") }.getOrDefault(k)) to
                        it.substringAfter('=', "").let { v ->
                            runCatching { URLDecoder.decode(v, "UTF-8") }.getOrDefault(v)
                        }
                }
        } else emptyMap()
        return Request(parts[0].uppercase(), path, query, hdrs, body, from, local)
    }

    internal class Request(
        val method: String,
        val path: String,
        val query: Map<String, String>,
        val headers: HashMap<String, String>,
        val body: ByteArray,
        val from: InetAddress?,
        val local: InetAddress?,
    ) {
        /**
         * read stores header names in lower case, so the lookup lowercases the name too.
         */
        fun header(name: String): String? = headers[name.lowercase()]
    }

    internal class Response(
        val status: Int,
        val type: String = "application/json; charset=utf-8",
        val body: ByteArray = ByteArray(0),
        val file: File? = null,
        val headers: List<Pair<String, String>> = emptyList(),
        /** compressible en gzip — ignoré pour les fichiers */
        val zip: Boolean = true,
    ) {
        companion object {
            /** A JSON error reply: {"error": code}. */
            fun error(status: Int, code: String) = DashAuth.error(status, code)
        }
    }

    internal fun write(out: OutputStream, r: Response, method: String, range: String?, zip: Boolean) {
        var body = r.body
        val file = r.file
        var status = r.status
        var offset = 0L
        var length = 0L
        val extra = r.headers.toMutableList()
        if (file != null) {
            extra += "Accept-Ranges" to "bytes"
            val total = file.length()
            length = total
            // Only the first range in a list is used, and an empty file disables ranges.
            val spec = if (range != null && range.startsWith("bytes=") && total > 0) {
                range.removePrefix("bytes=").substringBefore(',').trim().let { s ->
                    s.substringBefore('-').trim() to s.substringAfter('-', "").trim()
                }
            } else null
            val parsed: Pair<Long, Long>? = when {
                spec == null -> null
                // Suffix form: "bytes=-500" on a 1000-byte file gives 500..999; a suffix longer
                // than the file gives the whole file.
                spec.first.isEmpty() -> spec.second.toLongOrNull()?.takeIf { it > 0 }
                    ?.let { (total - minOf(it, total)) to (total - 1) }
                else -> spec.first.toLongOrNull()?.let { s ->
                    val e = spec.second.let { if (it.isEmpty()) total - 1 else it.toLongOrNull()?.coerceAtMost(total - 1) } ?: return@let null
                    if (s >= total || s > e) null else Pair(s, e)
                }
            }
            // A Range header that yields no valid span, including any sent for an empty file,
            // gives 416 with no body.
            if (range != null && parsed == null) {
                status = 416; extra += "Content-Range" to "bytes */$total"; length = 0
            } else if (parsed != null) {
                // For 900..999 the length is 100.
                status = 206; offset = parsed.first; length = parsed.second - parsed.first + 1
                extra += "Content-Range" to "bytes ${parsed.first}-${parsed.second}/$total"
            }
        } else if (zip && r.zip && body.size > 1024) {
            val baos = ByteArrayOutputStream(body.size / 3)
            GZIPOutputStream(baos).use { it.write(body) }
            body = baos.toByteArray()
            extra += "Content-Encoding" to "gzip"
        }
        // Codes not listed get "Error" from 400 upward and an empty reason phrase below that.
        val status_text = when (status) {
            200 -> ""; 206 -> "Partial Content"; 302 -> "Found"; 400 -> "Bad Request"
            401 -> "Unauthorized"; 403 -> "Forbidden"; 404 -> "Not Found"; 405 -> "Method Not Allowed"
            413 -> "Payload Too Large"; 416 -> "Range Not Satisfiable"; 429 -> "Too Many Requests"
            503 -> "Service Unavailable"; else -> if (status < 400) "" else "Error"
        }
        val sb = StringBuilder()
        sb.append("HTTP/1.1 ").append(status).append(' ').append(status_text).append("\r\n")
        sb.append("Content-Type: ").append(r.type).append("\r\n")
        // For files this is the slice length, which is 0 for a 416.
        sb.append("Content-Length: ").append(if (file != null) length else body.size).append("\r\n")
        sb.append("Connection: close\r\n")
        sb.append("X-Content-Type-Options: nosniff\r\nReferrer-Policy: no-referrer\r\nX-Frame-Options: DENY\r\n")
        // The check ignores case, so a response that sets its own Cache-Control replaces the
        // no-store default.
        if (extra.none { it.first.equals("Cache-Control", ignoreCase = true) }) sb.append("Cache-Control: no-store\r\n")
        for (h in extra) sb.append(h.first).append(": ").append(h.second).append("\r\n")
        sb.append("\r\n")
        out.write(sb.toString().toByteArray(Charsets.ISO_8859_1))
        // HEAD gets headers only. The file is copied in 32 KiB chunks starting at offset, and the
        // copy stops early if the file ends before length bytes.
        if (method != "HEAD") if (file != null && length > 0) RandomAccessFile(file, "r").use { raf ->
            raf.seek(offset); val buf = ByteArray(32768); var rem = length
            while (rem > 0) { val n = raf.read(buf, 0, minOf(buf.size.toLong(), rem).toInt()); if (n < 0) break; out.write(buf, 0, n); rem -= n }
        } else if (file == null) out.write(body)
        out.flush()
    }
}
