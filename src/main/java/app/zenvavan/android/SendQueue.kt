/*
 * Hands out queued work in priority order: audio first, then rest in FIFO order, then idle work,
 * which runs only while rest is empty. On slow links, bulk and idle work pause after audio.
 */
package app.zenvavan.android

import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit

class SendQueue(private val slow: Boolean) {
    enum class Kind { AUDIO, MESSAGE, BULK, IDLE }
    private class Entry(val kind: Kind, val item: (Any?) -> Unit)
    /** Idle work; [owner] names what it belongs to (null: nobody's). */
    class Idle(val owner: String?, val item: (Any?) -> Unit)

    private val now: () -> Long = System::currentTimeMillis
    private val audio = ConcurrentLinkedDeque<(Any?) -> Unit>()
    private val rest = ConcurrentLinkedDeque<Entry>()
    val idle = ConcurrentLinkedDeque<Idle>()
    /** Released once for each item added, so a waiting [take] looks again. */
    val wake = Semaphore(0)
    @Volatile private var lastAudio = 0L

    // On slow links bulk and idle work waits for a second after the last audio
    val bulkHeld get() = slow && now() - lastAudio < 1000

    /** Queues audio, a message or bulk work; with five audio items already waiting the oldest is dropped. */
    fun put(kind: Kind, item: (Any?) -> Unit) {
        if (kind == Kind.AUDIO) {
            lastAudio = now()
            while (audio.size >= 5) audio.pollFirst()
            audio.addLast(item)
        } else rest.addLast(Entry(kind, item))
        wake.release()
    }

    fun take(): Pair<Kind, (Any?) -> Unit> {
        while (true) {
            // Permits are cleared before each check, so only a release after the check shortens
            // the wait.
            wake.drainPermits()
            val task = audio.pollFirst()?.let { Kind.AUDIO to it }
                ?: rest.peekFirst().let { head ->
                    when {
                        head == null -> if (bulkHeld) null else idle.pollFirst()?.let { Kind.IDLE to it.item }
                        // A held bulk head is still taken if a MESSAGE is queued behind it. For
                        // example, rest holding [BULK, MESSAGE] returns the BULK.
                        head.kind == Kind.BULK && bulkHeld && rest.none { it.kind == Kind.MESSAGE } -> null
                        else -> { rest.pollFirst(); head.kind to head.item }
                    }
                }
            if (task != null) return task
            // Sleeps 30 s when nothing is queued, but 200 ms when work is held back, so the hold
            // is rechecked soon after it lapses.
            wake.tryAcquire(if (rest.isEmpty() && idle.isEmpty()) 30_000L else 200L, TimeUnit.MILLISECONDS)
        }
    }
}
