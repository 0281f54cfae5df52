/*
 * Writes frames to a stream: a type byte ('J' JSON, 'A' audio, 'D' data), the payload length as a
 * 4-byte big-endian int, then the payload. Once a handshake has keyed the writer, each payload is
 * sealed with AES-GCM. Every write is one synchronized call that flushes, so threads may share a
 * writer.
 */
package app.zenvavan.protocol

import java.io.BufferedOutputStream
import java.io.DataOutputStream
import java.io.IOException
import java.io.OutputStream
import org.json.JSONObject

internal const val FRAME_JSON: Byte = 0x4A
internal const val FRAME_AUDIO: Byte = 0x41
internal const val FRAME_DATA: Byte = 0x44

/** Payloads above this size are refused by the reader. */
internal const val FRAME_MAX = 16 shl 20

class FrameWriter(output: OutputStream) {
    private val out = DataOutputStream(BufferedOutputStream(output))

    // Set by the handshake; every later payload is sealed with it.
    private var cipher: FrameCipher? = null

    /** Sends `{"t":type, …pairs}`; null values become JSONObject.NULL so the key stays in the message. */
    @Throws(IOException::class)
    fun send(type: String, vararg pairs: Pair<String, Any?>) =
        send(JSONObject().put("t", type).apply { for ((k, v) in pairs) put(k, v ?: JSONObject.NULL) })

    @Throws(IOException::class)
    fun send(json: JSONObject) = sendJson(json.toString())

    @Throws(IOException::class)
    fun sendJson(text: String) = write(FRAME_JSON, text.toByteArray(Charsets.UTF_8))

    /** 16-bit little-endian samples. */
    @Throws(IOException::class)
    fun sendAudio(pcm: ShortArray) {
        val bytes = ByteArray(pcm.size * 2)
        for (i in pcm.indices) {
            bytes[2 * i] = pcm[i].toByte(); bytes[2 * i + 1] = (pcm[i].toInt() shr 8).toByte()
        }
        write(FRAME_AUDIO, bytes)
    }

    @Synchronized
    private fun write(type: Byte, payload: ByteArray) {
        val body = cipher?.apply(type, payload) ?: payload
        out.writeByte(type.toInt()); out.writeInt(body.size); out.write(body); out.flush()
    }

    @Synchronized
    internal fun key(cipher: FrameCipher) { this.cipher = cipher }
}
