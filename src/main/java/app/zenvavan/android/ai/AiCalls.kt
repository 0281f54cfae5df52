/*
 * Call audio for the AI jobs: a Recorder that mixes the far end (the engine's capture) with the
 * near end (the paired device's microphone) into one 16 kHz mono track up to a length limit, the
 * beep played before a voicemail message, and the WAV wrapping of raw 16-bit PCM.
 */
package app.zenvavan.android.ai

import app.zenvavan.android.engine.Resample
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin

object AiCalls {
    /** Call audio runs at 16 kHz, mono, 16-bit. */
    const val RATE = 16000

    /** The room for recordings a business may set, in MB: 500 MB up to 10 GB. */
    val RECORD_MB_RANGE = 500..10240

    /**
     * Mixes both sides of a call. The engine adds far-end frames to [far] and calls [mix]; the
     * paired device's microphone comes in through [near]. Frames of the two sides are added
     * sample by sample; a side that runs ahead by more than [LAG] frames while the other is
     * silent is written alone. Nothing is kept past [maxMs].
     */
    class Recorder(val maxMs: Long) {
        val far = ArrayDeque<ShortArray>()
        private val nearFrames = ArrayDeque<ShortArray>()
        private val out = ByteArrayOutputStream()
        private var samples = 0L

        /** Milliseconds mixed so far. */
        val millis: Long
            @Synchronized get() = samples * 1000 / RATE

        @Synchronized
        fun near(pcm: ShortArray) {
            if (millis >= maxMs) return
            nearFrames.addLast(pcm.copyOf())
            mix()
        }

        @Synchronized
        fun mix() {
            while (true) {
                val f = far.firstOrNull()
                val n = nearFrames.firstOrNull()
                when {
                    f != null && n != null -> write(add(far.removeFirst(), nearFrames.removeFirst()))
                    f != null && far.size > LAG -> write(far.removeFirst())
                    n != null && nearFrames.size > LAG -> write(nearFrames.removeFirst())
                    else -> return
                }
            }
        }

        private fun add(f: ShortArray, n: ShortArray) = ShortArray(maxOf(f.size, n.size)) { i ->
            ((if (i < f.size) f[i].toInt() else 0) + (if (i < n.size) n[i].toInt() else 0))
                .coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
        }

        private fun write(pcm: ShortArray) {
            val room = (maxMs * RATE / 1000 - samples).coerceAtLeast(0L).toInt()
            val n = minOf(room, pcm.size)
            if (n == 0) { far.clear(); nearFrames.clear(); return }
            val buf = ByteBuffer.allocate(n * 2).order(ByteOrder.LITTLE_ENDIAN)
            for (i in 0 until n) buf.putShort(pcm[i])
            out.write(buf.array())
            samples += n
        }

        /** Everything mixed so far, the frames still waiting included, as a WAV file. */
        @Synchronized
        fun wav(): ByteArray {
            while (far.isNotEmpty() && nearFrames.isNotEmpty()) write(add(far.removeFirst(), nearFrames.removeFirst()))
            while (far.isNotEmpty()) write(far.removeFirst())
            while (nearFrames.isNotEmpty()) write(nearFrames.removeFirst())
            return AiCalls.wav(out.toByteArray())
        }

        private companion object {
            const val LAG = 5
        }
    }

    /** A 1 kHz beep of 400 ms, in 20 ms frames of 320 samples, softened at both ends. */
    fun beep(): List<ShortArray> {
        val total = RATE * 400 / 1000
        val edge = RATE * 10 / 1000
        val all = ShortArray(total) { i ->
            val gain = minOf(1.0, i / edge.toDouble(), (total - i) / edge.toDouble())
            (sin(2 * PI * 1000 * i / RATE) * 12000 * gain).toInt().toShort()
        }
        return (0 until total step 320).map { all.copyOfRange(it, minOf(total, it + 320)) }
    }

    /** Raw 16-bit little-endian PCM at 16 kHz mono, wrapped as a WAV file. */
    fun wav(pcm: ByteArray): ByteArray {
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        header.put("RIFF".toByteArray()).putInt(36 + pcm.size).put("WAVE".toByteArray())
        header.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(RATE)
            .putInt(RATE * 2).putShort(2).putShort(16)
        header.put("data".toByteArray()).putInt(pcm.size)
        return header.array() + pcm
    }

    /**
     * The samples of a PCM WAV file (8 or 16 bit, any channel count and rate) as 16 kHz mono;
     * null when the bytes are not such a file.
     */
    fun pcm(wav: ByteArray): ShortArray? {
        if (wav.size < 12 || String(wav, 0, 4) != "RIFF" || String(wav, 8, 4) != "WAVE") return null
        val b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
        var pos = 12
        var channels = 0; var rate = 0; var bits = 0; var format = 0
        while (pos + 8 <= wav.size) {
            val id = String(wav, pos, 4)
            val len = b.getInt(pos + 4)
            val body = pos + 8
            if (len < 0) return null
            if (id == "fmt " && len >= 16) {
                format = b.getShort(body).toInt(); channels = b.getShort(body + 2).toInt()
                rate = b.getInt(body + 4); bits = b.getShort(body + 14).toInt()
            } else if (id == "data") {
                if (format != 1 || channels < 1 || rate < 1 || (bits != 16 && bits != 8)) return null
                val end = minOf(wav.size, body + len)
                val frame = channels * bits / 8
                val frames = (end - body) / frame
                val mono = ShortArray(frames) { f ->
                    var sum = 0
                    for (c in 0 until channels) {
                        val at = body + f * frame + c * bits / 8
                        sum += if (bits == 16) b.getShort(at).toInt() else ((wav[at].toInt() and 0xff) - 128) shl 8
                    }
                    (sum / channels).toShort()
                }
                return resample(mono, rate)
            }
            pos = body + len + (len and 1)
        }
        return null
    }

    /** [pcm] at [rate] Hz brought to 16 kHz: by whole factors through Resample, else by linear interpolation. */
    fun resample(pcm: ShortArray, rate: Int): ShortArray {
        if (rate == RATE || pcm.isEmpty()) return pcm
        if (rate % RATE == 0) return Resample.down(pcm, rate / RATE)
        if (RATE % rate == 0) return Resample.up(pcm, RATE / rate)
        val n = (pcm.size.toLong() * RATE / rate).toInt()
        return ShortArray(n) { i ->
            val x = i.toDouble() * rate / RATE
            val a = x.toInt().coerceAtMost(pcm.size - 1)
            val b = (a + 1).coerceAtMost(pcm.size - 1)
            (pcm[a] + (pcm[b] - pcm[a]) * (x - a)).toInt().toShort()
        }
    }
}
