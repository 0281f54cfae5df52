/*
 * Bundles a peer connection's output, a wrapped input and a close action. lastRead starts at
 * construction time and moves forward whenever the wrapped input returns data. close marks the
 * link closed before running the supplied action.
 */
package app.zenvavan.android

import java.io.InputStream
import java.io.OutputStream
import java.io.Serializable

/**
 * A connection to a peer (Bluetooth or otherwise) plus everything needed
 * to operate it: the streams, read-activity tracking, and a close.
 */
class Link(
    rawInput: InputStream,
    val output: OutputStream,
    val peer: Serializable,
    val bluetooth: Boolean,
    private val doClose: () -> Unit,
    val applyTimeout: (Int) -> Unit,
) {
    @Volatile var closed = false
    @Volatile var readTimeoutMs: Int = 0
    @Volatile var timedOut = false
    @Volatile var lastRead = System.currentTimeMillis()

    /** Wraps the raw stream and records the time of every read that returned data. */
    val input: InputStream = object : java.io.FilterInputStream(rawInput) {
        override fun read(): Int {
            // End of stream (-1) leaves lastRead unchanged.
            val b = super.read(); if (b >= 0) lastRead = System.currentTimeMillis(); return b
        }
        override fun read(b: ByteArray, off: Int, len: Int): Int {
            // Only a positive count updates lastRead; 0 or -1 does not.
            val n = super.read(b, off, len); if (n > 0) lastRead = System.currentTimeMillis(); return n
        }
    }

    fun close() {
        closed = true
        // Any exception from doClose is swallowed, so close never throws and closed stays true.
        runCatching { doClose() }
    }
}
