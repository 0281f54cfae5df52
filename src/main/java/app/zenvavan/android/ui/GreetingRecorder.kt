/*
 * One greeting take from the microphone: while running is set, the reading loop (SerialRunnable
 * 13) appends the 16-bit PCM it reads to out, locking out for each chunk.
 */
package app.zenvavan.android.ui

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

class GreetingRecorder {
    @Volatile var running = false
    var out: ByteArrayOutputStream? = null

    /** Whole seconds of 16 kHz audio taken so far. */
    fun seconds(): Int = out?.let { synchronized(it) { it.size() } / 32000 } ?: 0

    /** What was taken, as samples. */
    fun samples(): ShortArray {
        val bytes = out?.let { synchronized(it) { it.toByteArray() } } ?: return ShortArray(0)
        val buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        return ShortArray(bytes.size / 2) { buf.short }
    }
}
