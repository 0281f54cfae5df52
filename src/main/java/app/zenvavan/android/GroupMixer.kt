/*
 * Each joined slot owns a fixed ring of 3200 samples holding its most recent audio. push appends
 * to that ring, and speaking filters slots by their quiet count.
 */
package app.zenvavan.android

import kotlin.math.abs

/**
 * Keeps a ring buffer of recent samples for each group member (slot) and reports
 * which members are currently speaking.
 */

internal class GroupMixer {

    // slot -> ring of samples + quiet counter
    private class 
    Voice {
        lateinit var buf: ShortArray
        var start = 0
        var size = 0
        var quiet = Int.MAX_VALUE
    }

    private val 
    voices = LinkedHashMap<String, Voice>()        // slot -> voice, in join order
    private var 
    deepest = 0
    internal val 
    announcements = ArrayDeque<String>()
    @Volatile var tap: ((String, String) -> Unit)? = null

    /** Adds a voice for [slot] unless it already has one. */
    @Synchronized fun join(slot: String) {
        // Joining twice keeps the existing voice and its buffered samples.
        voices[slot] ?: Voice().also {
            it.buf = ShortArray(3200)
            it.quiet = Int.MAX_VALUE                      // a fresh join does NOT speak yet
            voices[slot] = it
        }
    }
    @Synchronized fun push(slot: String, pcm: ShortArray) {
        // Audio for a slot that has not joined is dropped.
        val v = voices[slot] ?: return
        for (s in pcm) {
            // When full, drop the oldest sample.
            if (v.size == v.buf.size) { v.start = (v.start + 1) % v.buf.size; v.size--; }
            // Example: with size 3200 and start 0, one more sample moves start to 1, then writes
            // at (1 + 3199) % 3200 = 0, over the oldest sample.
            v.buf[(v.start + v.size) % v.buf.size] = s
            v.size++
        }
    }

    /** Slots whose quiet count is at most 25. */
    @Synchronized fun speaking(): Set<String> = voices.filterValues { it.quiet <= 25 }.keys.toSet()

    /**
     * Takes the next 20 ms (320 samples) from each voice, silence where it ran short, and keeps its
     * quiet count: 0 after a frame peaking above 300, else one more. Returns the frames of the slots
     * speaking then, so a voice that has been quiet for 25 frames adds nothing to the mix.
     */
    @Synchronized fun take(): Map<String, ShortArray> {
        val frames = voices.mapValues { (_, v) ->
            val n = minOf(v.size, 320)
            ShortArray(320) { if (it < n) v.buf[(v.start + it) % v.buf.size] else 0 }.also { f ->
                v.start = (v.start + n) % v.buf.size; v.size -= n
                v.quiet = if (f.any { abs(it.toInt()) > 300 }) 0 else minOf(v.quiet, Int.MAX_VALUE - 1) + 1
            }
        }
        val loud = speaking()
        return frames.filterKeys { it in loud }
    }

    companion object {
        /** What [slot] hears: the sum of the other [frames], clipped to 16 bits. */
        fun others(frames: Map<String, ShortArray>, slot: String) = ShortArray(320) { i ->
            frames.entries.sumOf { (s, f) -> if (s == slot) 0 else f[i].toInt() }.coerceIn(-32768, 32767).toShort()
        }
    }
}
