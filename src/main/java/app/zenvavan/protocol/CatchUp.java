/*
 * Decides, on each afterAdd call, how many staged buffers to drop, carrying the window minimum,
 * window call count, run of high backlogs and running total in public fields between calls.
 */
package app.zenvavan.protocol;

import kotlin.ranges.RangesKt;

/**
 * Tracks a stream's backlog and tells the caller how many buffers to drop. Small backlogs are
 * trimmed once per window of calls, down to the lowest backlog seen in that window minus a margin.
 * Large or long-lasting backlogs are cut at once.
 */
public final class CatchUp {
    /** Buffers kept when the lowest backlog of a window is trimmed. */
    public static final int TARGET_AHEAD = 2;
    /** Largest backlog handled by the windowed trim; above it the excess is dropped at once. */
    public static final int STALE_THRESHOLD = 10;
    /** Calls folded into `lowest` before a trim is applied. */
    public static final int LOWEST_WINDOW = 100;

    public int lowest = Integer.MAX_VALUE;
    public int seen;
    public int ticks;
    public int dropped;

    /** Returns the number of buffers to drop after this call and adds it to `dropped`. */
    public int afterAdd(int stagedAhead) {
        // Counts consecutive calls with a backlog above 6.
        ticks = stagedAhead > 6 ? ticks + 1 : 0;
        // Either branch resets the window; for example, a backlog of 14 drops 11 at once and
        // leaves 3, and so do 100 straight calls above 6.
        if (stagedAhead > STALE_THRESHOLD || ticks >= 100) {
            ticks = 0;
            lowest = Integer.MAX_VALUE;
            seen = 0;
            int excess = stagedAhead - 3;
            if (excess < 0) excess = 0;
            dropped += excess;
            return excess;
        }
        if (stagedAhead < lowest) lowest = stagedAhead;
        // Until the 100th call of a window nothing is dropped; the call that completes it applies
        // the trim and starts a fresh window.
        if (++seen < LOWEST_WINDOW) return 0;
        int drop = RangesKt.coerceIn(lowest - TARGET_AHEAD, 0, stagedAhead);
        lowest = Integer.MAX_VALUE;
        seen = 0;
        if (drop > 0) ticks = 0;
        dropped += drop;
        return drop;
    }
}
