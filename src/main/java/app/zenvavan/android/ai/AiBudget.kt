/*
 * A per-hour allowance of AI calls for each caller (a device, the dashboard): take records one
 * call and says whether it was still within the caller's hourly limit.
 */
package app.zenvavan.android.ai

class AiBudget(private val now: () -> Long = System::currentTimeMillis) {
    private val taken = HashMap<String, ArrayDeque<Long>>()

    /** Takes one call for [who] if fewer than [perHour] were taken in the last hour. */
    @Synchronized
    fun take(perHour: Int, who: String): Boolean {
        val t = now()
        val times = taken.getOrPut(who) { ArrayDeque() }
        while (times.isNotEmpty() && t - times.first() >= 3_600_000L) times.removeFirst()
        if (times.size >= perHour) return false
        times.addLast(t)
        return true
    }
}
