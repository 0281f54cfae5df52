/*
 * Runs a send block repeatedly with fixed pauses between failed attempts. It stops when the block
 * succeeds, an error is not retryable, the 45-second window has passed after a failure, or active
 * returns false. The Result reports which case applied, along with the attempt count and the
 * elapsed time measured by the injected clock.
 */
package app.zenvavan.protocol

import kotlin.math.min

/**
 * Retrying a send until it succeeds, is refused, the retry window closes,
 * or the caller stops it.
 */
object RingPush {

    /** How long failed attempts keep being retried. */
    private const val WINDOW_MS = 45_000L

    /** Pause between attempts. */
    private const val PAUSE_MS = 2_000L

    /** Slice of the pause after which [send]'s `active` is checked again. */
    private const val STEP_MS = 200L

    enum class Outcome {

        /** The send went through. */
        SENT,

        /** Stopped by the caller before a send went through. */
        DROPPED,

        /** The retry window ran out while attempts kept failing. */
        FAILED,

        /** The failure was not retryable. */
        REFUSED
    }

    /**
     * value is set only for SENT, and error for the other outcomes.
     */
    data class Result(
        val outcome: Outcome,
        val tries: Int,
        val ms: Long,
        val value: Any? = null,
        val error: Throwable? = null
    )

    /** Try a send until one sticks, the window closes, or it is refused.
     *  For use off the main thread — it sleeps. */
    fun send(
        active: () -> Boolean,
        retryable: (Throwable) -> Boolean,
        now: () -> Long = System::currentTimeMillis,
        block: () -> Any?
    ): Result {
        val start = now()
        var tries = 0
        var last: Throwable? = null
        /**
         * active is checked before each attempt, so a caller that is already inactive gets DROPPED
         * with zero tries.
         */
        while (active()) {
            tries++
            try {
                val value = block()
                return Result(Outcome.SENT, tries, now() - start, value)
            } catch (e: Throwable) {
                last = e
                // Refusal is checked before the window, so a non-retryable error is REFUSED even
                // late in the window.
                if (!retryable(e)) {
                    return Result(Outcome.REFUSED, tries, now() - start, error = e)
                }
                // The window is checked only after a failure. If every attempt fails at once,
                // attempts run at 0, 2, … 46 s, and the 24th attempt returns FAILED.
                if (now() - start >= WINDOW_MS) {
                    return Result(Outcome.FAILED, tries, now() - start, error = e)
                }
                var slept = 0L
                // Sleeping in 200 ms slices means a stop is noticed within about one slice; the
                // outer loop then returns DROPPED.
                while (slept < PAUSE_MS && active()) {
                    val step = min(STEP_MS, PAUSE_MS - slept)
                    Thread.sleep(step)
                    slept += step
                }
            }
        }
        /**
         * Reached only when active turned false, and error is null if no attempt was made.
         */
        return Result(Outcome.DROPPED, tries, now() - start, error = last)
    }
}
