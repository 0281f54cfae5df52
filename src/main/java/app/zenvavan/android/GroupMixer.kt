/*
 * Each joined slot owns a fixed ring of 3200 samples holding its most recent audio. push appends
 * to that ring, and speaking filters slots by their quiet count.
 */
package app.zenvavan.android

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
}
