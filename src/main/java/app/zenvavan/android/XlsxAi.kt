/*
 * The helpers the AI jobs call as Xlsx.*: the summary of one text conversation, an audio file
 * decoded to 16 kHz samples, notes read from an AI answer, and a secretary message read from its
 * JSON. They are extensions of the Xlsx object so that its callers keep their form.
 */
package app.zenvavan.android

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import app.zenvavan.android.ai.AiAlert
import app.zenvavan.android.ai.AiCalls
import app.zenvavan.android.ai.AiError
import app.zenvavan.android.ai.AiNote
import app.zenvavan.android.ai.AiProvider
import app.zenvavan.android.ai.AiReplies
import app.zenvavan.android.ai.AiText
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteOrder

/** A short summary of the end of one text conversation (the nightly catch-up). */
fun Xlsx.ask(provider: AiProvider, convo: List<AiText>): String {
    val real = convo.filter { it.body.isNotBlank() }.takeLast(50)
    if (real.isEmpty()) throw AiError("empty", "No text in this conversation")
    val system = "You read the end of one text message (SMS) conversation of a business. Lines start with " +
        "\"Them:\" (the other person) or \"Me:\" (the business). In at most three short lines, in the " +
        "language of the conversation, say who the other person is if it shows, what they want, and what " +
        "is still open for the business. Never add anything that isn't there. [number] stands for digits that were removed."
    return provider.chat(system, AiReplies.lines(real)).trim().ifEmpty { throw AiError("empty", "An empty summary") }
}

/**
 * An audio file as 16 kHz mono samples: a PCM WAV file directly, anything else through the
 * platform decoder; null when it can't be read.
 */
fun Xlsx.decode(file: File): ShortArray? {
    val bytes = runCatching { file.readBytes() }.getOrNull() ?: return null
    AiCalls.pcm(bytes)?.let { return it }
    val extractor = MediaExtractor()
    var codec: MediaCodec? = null
    return try {
        extractor.setDataSource(file.absolutePath)
        val track = (0 until extractor.trackCount).firstOrNull {
            extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
        } ?: return null
        extractor.selectTrack(track)
        val format = extractor.getTrackFormat(track)
        var rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
        var channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
        val c = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
        codec = c
        c.configure(format, null, null, 0)
        c.start()
        val out = ByteArrayOutputStream()
        val info = MediaCodec.BufferInfo()
        var inputDone = false
        while (true) {
            if (!inputDone) {
                val i = c.dequeueInputBuffer(10_000)
                if (i >= 0) {
                    val n = extractor.readSampleData(c.getInputBuffer(i)!!, 0)
                    if (n < 0) {
                        c.queueInputBuffer(i, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM); inputDone = true
                    } else {
                        c.queueInputBuffer(i, 0, n, extractor.sampleTime, 0); extractor.advance()
                    }
                }
            }
            val o = c.dequeueOutputBuffer(info, 10_000)
            if (o == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                rate = c.outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                channels = c.outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            } else if (o >= 0) {
                val buf = c.getOutputBuffer(o)!!
                val chunk = ByteArray(info.size)
                buf.position(info.offset); buf.get(chunk)
                out.write(chunk)
                c.releaseOutputBuffer(o, false)
                if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
            }
            // Two minutes of 48 kHz stereo is far past any greeting; longer input is cut there.
            if (out.size() > 48_000 * 2 * 2 * 120) break
        }
        val shorts = java.nio.ByteBuffer.wrap(out.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        val frames = shorts.remaining() / channels.coerceAtLeast(1)
        val mono = ShortArray(frames) { f ->
            var sum = 0
            for (ch in 0 until channels) sum += shorts.get(f * channels + ch)
            (sum / channels).toShort()
        }
        AiCalls.resample(mono, rate).takeIf { it.isNotEmpty() }
    } catch (_: Throwable) {
        null
    } finally {
        runCatching { codec?.stop() }
        runCatching { codec?.release() }
        extractor.release()
    }
}

/** Notes from an AI answer: each object's title and body, blank bodies left out. */
fun Xlsx.notesFromJson(array: JSONArray?): List<AiNote> {
    if (array == null) return emptyList()
    val now = System.currentTimeMillis()
    return (0 until array.length()).mapNotNull { array.optJSONObject(it) }.mapIndexedNotNull { i, o ->
        val body = o.optString("body").trim().take(600)
        if (body.isEmpty()) null
        else AiNote(o.optString("id").ifEmpty { "n${now.toString(36)}$i" }, o.optString("title").trim().take(80), body)
    }.take(20)
}

/** A message the secretary kept, from the JSON it was built as. */
fun Xlsx.secretaryMessageFromJson(o: JSONObject): AiAlert = AiAlert(
    o.optInt("seconds"),
    o.optLong("since").takeIf { it > 0 } ?: o.optLong("time"),
    o.optString("address").takeIf { o.has("address") && !o.isNull("address") },
    o.optString("kind").ifEmpty { "message" },
    o.optString("text").ifEmpty { null },
    o.optString("audio").takeIf { o.has("audio") && !o.isNull("audio") && it.isNotEmpty() },
)
