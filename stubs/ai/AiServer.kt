/*
 * Stand-in for the OpenAI-compatible AI HTTP API the app calls (AiStore and OpenAiCompatible):
 * a small local HTTP server on loopback answering, under any base path,
 *   POST {base}/chat/completions      {"model","messages":[system,user],"max_tokens"|"max_completion_tokens"}
 *   POST {base}/audio/transcriptions  multipart form with "model" and a WAV "file"
 *   POST {base}/audio/speech          {"model","voice","input","response_format":"wav"}
 * Every answer is computed from the request: a chat answer is built from the messages (the JSON
 * array of replies, the notes or the NONE-or-note reply the system prompt asks for, else an echo
 * of the user's text), with usage counted from their lengths; a transcription tells the length,
 * loudness and pitch of the WAV it was sent (nothing for silence); speech is a 24 kHz WAV tone as
 * long as the text. A request without "Authorization: Bearer …", or with another key than --key,
 * gets 401; with --limit NAME a chat naming the other token-limit parameter gets the 400 that
 * newer models answer.
 *
 * Usage: AiServer [--port 8089] [--key KEY] [--limit max_tokens|max_completion_tokens]
 * then run the app with -Dzenvavan.ai.base=http://127.0.0.1:8089/v1
 */
package stubs.ai

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.PI
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

class AiServer(port: Int = 0, private val key: String? = null, private val limit: String? = null) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** The paths asked, in order (for a run's log). */
    val asked = CopyOnWriteArrayList<String>()

    /** What the app sets as zenvavan.ai.base. */
    val base: String get() = "http://127.0.0.1:${server.address.port}/v1"

    init {
        server.createContext("/") { ex -> try { serve(ex) } finally { ex.close() } }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun serve(ex: HttpExchange) {
        val path = ex.requestURI.path
        asked += path
        if (ex.requestMethod != "POST") return error(ex, 405, "method_not_allowed", "Use POST")
        val auth = ex.requestHeaders.getFirst("Authorization").orEmpty()
        if (!auth.startsWith("Bearer ") || auth.length <= 7) return error(ex, 401, "missing_api_key", "No API key")
        if (key != null && auth.removePrefix("Bearer ") != key) return error(ex, 401, "invalid_api_key", "Incorrect API key")
        val body = ex.requestBody.readBytes()
        when {
            path.endsWith("/chat/completions") -> chat(ex, body)
            path.endsWith("/audio/transcriptions") -> transcribe(ex, body)
            path.endsWith("/audio/speech") -> speech(ex, body)
            else -> error(ex, 404, "not_found", "Unknown path $path")
        }
    }

    private fun chat(ex: HttpExchange, body: ByteArray) {
        val request = runCatching { JSONObject(String(body)) }.getOrNull()
            ?: return error(ex, 400, "invalid_json", "The body is not JSON")
        if (request.optString("model").isEmpty()) return error(ex, 400, "missing_model", "A model is needed")
        val other = when (limit) { "max_tokens" -> "max_completion_tokens"; "max_completion_tokens" -> "max_tokens"; else -> null }
        if (other != null && request.has(other)) {
            return error(ex, 400, "unsupported_parameter", "Unsupported parameter: '$other' is not supported with this model. Use '$limit' instead.")
        }
        val messages = request.optJSONArray("messages") ?: JSONArray()
        fun content(role: String) = (0 until messages.length()).mapNotNull { messages.optJSONObject(it) }
            .filter { it.optString("role") == role }.joinToString("\n") { it.optString("content") }
        val system = content("system")
        val user = content("user")
        if (user.isBlank()) return error(ex, 400, "empty_messages", "No user message")
        val answer = answer(system, user)
        val usage = JSONObject().put("prompt_tokens", (system.length + user.length) / 4 + 1)
            .put("completion_tokens", answer.length / 4 + 1)
            .put("prompt_tokens_details", JSONObject().put("cached_tokens", 0))
        send(ex, 200, "application/json", JSONObject().put("object", "chat.completion").put("model", request.optString("model"))
            .put("choices", JSONArray().put(JSONObject().put("index", 0).put("finish_reason", "stop")
                .put("message", JSONObject().put("role", "assistant").put("content", answer))))
            .put("usage", usage).toString().toByteArray())
    }

    private fun transcribe(ex: HttpExchange, body: ByteArray) {
        val type = ex.requestHeaders.getFirst("Content-Type").orEmpty()
        val boundary = type.substringAfter("boundary=", "").trim('"')
        if (!type.startsWith("multipart/form-data") || boundary.isEmpty()) return error(ex, 400, "invalid_form", "A multipart form is needed")
        val parts = parts(body, boundary)
        if (parts["model"].let { it == null || it.isEmpty() }) return error(ex, 400, "missing_model", "A model is needed")
        val wav = parts["file"] ?: return error(ex, 400, "missing_file", "No file")
        val audio = Wav.read(wav) ?: return error(ex, 400, "invalid_audio", "The file is not a PCM WAV")
        send(ex, 200, "application/json", JSONObject().put("text", audio.describe()).toString().toByteArray())
    }

    private fun speech(ex: HttpExchange, body: ByteArray) {
        val request = runCatching { JSONObject(String(body)) }.getOrNull()
            ?: return error(ex, 400, "invalid_json", "The body is not JSON")
        val input = request.optString("input")
        if (input.isBlank()) return error(ex, 400, "missing_input", "Nothing to say")
        if (request.optString("response_format", "mp3") != "wav") return error(ex, 400, "unsupported_format", "Only wav here")
        send(ex, 200, "audio/wav", Wav.tone(input))
    }

    private fun error(ex: HttpExchange, status: Int, code: String, message: String) = send(ex, status, "application/json",
        JSONObject().put("error", JSONObject().put("message", message).put("type", "invalid_request_error").put("code", code))
            .toString().toByteArray())

    private fun send(ex: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    companion object {
        private val WORD = Regex("[\\p{L}\\p{N}]{3,}")
        private val MARK = Regex("\\[\\[\\d+]]")

        private fun words(s: String) = WORD.findAll(s.lowercase()).map { it.value }.toSet()

        /**
         * The chat answer for [system] and [user]: what the system prompt asks for, made from the
         * user's text (a JSON array of N replies, notes as a JSON array of title and body, each kept
         * number's mark as a detail, the business note that shares the most words with the text or
         * NONE), else an echo.
         */
        fun answer(system: String, user: String): String {
            val lines = user.lines().map { it.trim() }.filter { it.isNotEmpty() }
            Regex("JSON array of (\\d+) strings").find(system)?.let { m ->
                val last = lines.lastOrNull { it.startsWith("Them:") }?.removePrefix("Them:")?.trim() ?: lines.last()
                val starts = listOf("About \"%s\": I will get back to you.", "Thanks, noted: %s", "Got it (%s).")
                return JSONArray(List(m.groupValues[1].toInt()) { starts[it % starts.size].format(last.take(100)) }).toString()
            }
            if (system.contains("\"title\" and \"body\"")) {
                val sentences = user.split(Regex("(?<=[.!?])\\s+|\n")).map { it.trim() }.filter { it.length > 2 }.take(20)
                return JSONArray(sentences.map { s ->
                    JSONObject().put("title", s.split(' ').take(5).joinToString(" ").take(80)).put("body", s.take(600))
                }).toString()
            }
            if (system.contains("give the mark itself as its value")) {
                return JSONArray(MARK.findAll(user).map { m ->
                    JSONObject().put("type", "other").put("label", "number").put("value", m.value)
                }.toList()).toString()
            }
            if (system.contains("exactly NONE")) {
                val asked = words(user)
                val notes = system.lines().filter { it.startsWith("- ") }.map { it.removePrefix("- ") }
                val best = notes.maxByOrNull { (words(it) intersect asked).size }
                return if (best == null || (words(best) intersect asked).isEmpty()) "NONE" else best.substringAfter(": ").take(300)
            }
            return "Echo (${words(user).size} words): " + lines.last().take(300)
        }

        /** The named parts of a multipart form body. */
        fun parts(body: ByteArray, boundary: String): Map<String, ByteArray> {
            val text = String(body, Charsets.ISO_8859_1)
            val out = HashMap<String, ByteArray>()
            for (part in text.split("--$boundary")) {
                val head = part.indexOf("\r\n\r\n").takeIf { it >= 0 } ?: continue
                val name = Regex("name=\"([^\"]*)\"").find(part.substring(0, head))?.groupValues?.get(1) ?: continue
                out[name] = part.substring(head + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
            }
            return out
        }
    }

    /** PCM WAV read and made. */
    class Wav(val rate: Int, val samples: ShortArray) {
        /** Its length, loudness and pitch in words; empty for silence (nothing heard). */
        fun describe(): String {
            if (samples.isEmpty()) return ""
            val rms = sqrt(samples.sumOf { it.toDouble() * it } / samples.size)
            if (rms < 100) return ""
            val crossings = (1 until samples.size).count { (samples[it - 1] < 0) != (samples[it] < 0) }
            val seconds = samples.size.toDouble() / rate
            val hz = (crossings / 2 / seconds).toInt()
            return "A caller spoke for %.1f seconds at about %d Hz, loudness %d.".format(java.util.Locale.ROOT, seconds, hz, rms.toInt())
        }

        companion object {
            const val TONE_RATE = 24000

            /** Mono samples of a 16- or 8-bit PCM WAV; null when it is no such file. */
            fun read(wav: ByteArray): Wav? {
                if (wav.size < 12 || String(wav, 0, 4) != "RIFF" || String(wav, 8, 4) != "WAVE") return null
                val b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
                var pos = 12
                var channels = 0; var rate = 0; var bits = 0
                while (pos + 8 <= wav.size) {
                    val id = String(wav, pos, 4)
                    val len = b.getInt(pos + 4)
                    if (len < 0) return null
                    if (id == "fmt " && len >= 16) {
                        if (b.getShort(pos + 8).toInt() != 1) return null
                        channels = b.getShort(pos + 10).toInt(); rate = b.getInt(pos + 12); bits = b.getShort(pos + 22).toInt()
                    } else if (id == "data") {
                        if (channels < 1 || rate < 1 || (bits != 8 && bits != 16)) return null
                        val frame = channels * bits / 8
                        val frames = (minOf(wav.size, pos + 8 + len) - pos - 8) / frame
                        return Wav(rate, ShortArray(frames) { f ->
                            val at = pos + 8 + f * frame
                            if (bits == 16) b.getShort(at) else (((wav[at].toInt() and 0xff) - 128) shl 8).toShort()
                        })
                    }
                    pos += 8 + len + (len and 1)
                }
                return null
            }

            /** A tone 60 ms a character long (at most 20 s), its pitch from the text, as a 24 kHz WAV. */
            fun tone(text: String): ByteArray {
                val n = (minOf(20_000, text.length * 60) * TONE_RATE / 1000)
                val hz = 200 + text.sumOf { it.code } % 400
                val pcm = ByteBuffer.allocate(n * 2).order(ByteOrder.LITTLE_ENDIAN)
                for (i in 0 until n) pcm.putShort((sin(2 * PI * hz * i / TONE_RATE) * 8000).toInt().toShort())
                val out = ByteArrayOutputStream()
                val h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
                h.put("RIFF".toByteArray()).putInt(36 + n * 2).put("WAVE".toByteArray())
                h.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(TONE_RATE).putInt(TONE_RATE * 2)
                    .putShort(2).putShort(16)
                h.put("data".toByteArray()).putInt(n * 2)
                out.write(h.array()); out.write(pcm.array())
                return out.toByteArray()
            }
        }
    }
}

fun main(args: Array<String>) {
    var port = 8089
    var key: String? = null
    var limit: String? = null
    var i = 0
    while (i < args.size) {
        when (args[i]) {
            "--port" -> port = args[++i].toInt()
            "--key" -> key = args[++i]
            "--limit" -> limit = args[++i]
            else -> { System.err.println("Usage: AiServer [--port 8089] [--key KEY] [--limit max_tokens|max_completion_tokens]"); return }
        }
        i++
    }
    val server = AiServer(port, key, limit)
    println("AI stand-in at ${server.base} (run the app with -Dzenvavan.ai.base=${server.base})")
    Thread.currentThread().join()
}
