/*
 * Decodes Opus packets to 16 kHz mono 16-bit PCM using an Android MediaCodec decoder that is built
 * lazily on the first non-empty packet. decode queues one packet, then drain pulls the output,
 * sets decodedRate when the output format changes, and decode resamples from that rate to 16 kHz.
 * close stops and releases both codecs and nulls them, so a later decode builds a new decoder.
 */
package app.zenvavan.android

import android.media.MediaCodec
import android.media.MediaFormat
import app.zenvavan.android.engine.Resample
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

class OpusCodec {
    companion object {
        /**
         * Shared zero-length arrays; decode returns SILENT for an empty packet or when no output
         * arrives.
         */
        @JvmField val EMPTY = ByteArray(0)
        @JvmField val SILENT = ShortArray(0)
    }

    @JvmField var encoder: MediaCodec? = null
    @JvmField var decoder: MediaCodec? = null
    @JvmField val frameSamples = 320
    @JvmField var decodedRate = 16000
    /**
     * Reused by every dequeueOutputBuffer call in drain and overwritten each time.
     */
    @JvmField val info = MediaCodec.BufferInfo()

    fun close() {
        listOf(encoder, decoder).filterNotNull().forEach { c ->
            runCatching { c.stop() }
            runCatching { c.release() }
        }
        encoder = null; decoder = null
    }

    @Throws(IOException::class)
    fun decode(packet: ByteArray): ShortArray {
        if (packet.isEmpty()) return SILENT
        if (decoder == null) {
            // csd-0 carries the OpusHead header; csd-1 and csd-2 carry codec delay and seek pre-roll in nanoseconds.
            val fmt = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_OPUS, 16000, 1)
            // OpusHead layout: 8-byte magic, version, channels, pre-skip, input rate, gain,
            // mapping family, which is 8+1+1+2+4+2+1 = 19 bytes.
            val head = ByteBuffer.allocate(19).order(ByteOrder.LITTLE_ENDIAN)
            head.put("OpusHead".toByteArray(Charsets.US_ASCII))
            head.put(1.toByte())
            head.put(1.toByte())
            head.putShort(0.toShort())
            head.putInt(16000)
            head.putShort(0.toShort())
            head.put(0.toByte())
            fmt.setByteBuffer("csd-0", ByteBuffer.wrap(head.array()))
            fmt.setByteBuffer("csd-1", ByteBuffer.allocate(8).order(ByteOrder.nativeOrder()).putLong(0).flip() as ByteBuffer)
            // 80_000_000 ns is an 80 ms seek pre-roll.
            fmt.setByteBuffer("csd-2", ByteBuffer.allocate(8).order(ByteOrder.nativeOrder()).putLong(80_000_000L).flip() as ByteBuffer)
            decoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_OPUS).also { it.configure(fmt, null, null, 0); it.start() }
        }
        val d = decoder!!
        // Waits up to 10 ms (10_000 µs); if no input buffer frees up, this packet is not queued.
        d.dequeueInputBuffer(10_000)
            .takeIf { idx -> idx >= 0 }
            ?.let { idx ->
                val buf = d.getInputBuffer(idx)!!
                buf.clear(); buf.put(packet, 0, packet.size.coerceAtMost(buf.capacity()))
                d.queueInputBuffer(idx, 0, packet.size.coerceAtMost(buf.capacity()), 0, 0)
            }
        val pcm = drain(d) { buf, _ ->
            val sb = buf.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
            ShortArray(sb.remaining()).also { sb.get(it) }
        } ?: return SILENT
        if (decodedRate == 16000 || pcm.isEmpty()) return pcm
        return if (decodedRate == 48000) {
            // Averages each run of 3 samples, so 960 samples become 320.
            Resample.down(pcm, 3)
        } else {
            val out = ShortArray((pcm.size.toLong() * 16000 / decodedRate).toInt())
            for (i in out.indices) {
                // Linear interpolation; at 24000 Hz, i = 1 gives s = 1.5, halfway between pcm[1]
                // and pcm[2].
                val s = i.toDouble() * decodedRate / 16000
                val left = s.toInt().coerceAtMost(pcm.size - 1); val right = (left + 1).coerceAtMost(pcm.size - 1)
                out[i] = (pcm[left] + (s - left) * (pcm[right] - pcm[left])).toInt().toShort()
            }
            out
        }
    }

    fun <T : Any> drain(codec: MediaCodec, block: (ByteBuffer, MediaCodec.BufferInfo) -> T?): T? {
        // At most 4 dequeues of 10 ms each; any other negative index after the first attempt ends
        // the wait with null.
        repeat(4) {
            val index = codec.dequeueOutputBuffer(info, 10_000)
            when {
                index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    if (codec === decoder)
                        decodedRate = codec.outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                }
                index >= 0 -> {
                    val result = if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0 && info.size > 0) {
                        val b = codec.getOutputBuffer(index)!!
                        // The buffer is released right after the block runs, so the block must
                        // copy what it needs.
                        b.position(info.offset); b.limit(info.offset + info.size); block(b.slice(), info)
                    } else null
                    codec.releaseOutputBuffer(index, false)
                    if (result != null) return result
                }
                it > 0 -> return null
                else -> Unit
            }
        }
        return null
    }

}
