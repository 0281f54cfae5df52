/*
 * Reads the frames FrameWriter writes. A clean end of stream between frames reads as null; a
 * stream that ends inside a frame, an unknown type, an oversized length or, once keyed, a payload
 * that fails to open throws.
 */
package app.zenvavan.protocol

import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream
import org.json.JSONObject

class FrameReader(input: InputStream) {
    private val input = DataInputStream(BufferedInputStream(input))

    // Set by the handshake; every later payload is opened with it.
    private var cipher: FrameCipher? = null

    /** The next frame, or null at the end of the stream. */
    @Throws(IOException::class)
    fun read(): Frame? {
        val type = input.read()
        if (type < 0) return null
        val size = input.readInt()
        if (size < 0 || size > FRAME_MAX) throw IOException("frame of $size bytes")
        val body = ByteArray(size).also { input.readFully(it) }
        val payload = cipher?.apply(type.toByte(), body) ?: body
        return when (type.toByte()) {
            FRAME_JSON -> Frame.Json(JSONObject(String(payload, Charsets.UTF_8)))
            // An odd trailing byte is not a sample and is left out of pcm.
            FRAME_AUDIO -> Frame.Audio(ShortArray(payload.size / 2) { i ->
                ((payload[2 * i].toInt() and 0xFF) or (payload[2 * i + 1].toInt() shl 8)).toShort()
            }, payload)
            FRAME_DATA -> Frame.Data(payload)
            else -> throw IOException("unknown frame type $type")
        }
    }

    internal fun key(cipher: FrameCipher) { this.cipher = cipher }
}
