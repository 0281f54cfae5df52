/*
 * Matches an event's call time against call-log entries for the same number, and sends the closest
 * time to CallRowLink on activityRuns, which keys the call's events by it.
 */
package app.zenvavan.android

import app.zenvavan.android.data.Filters
import kotlin.math.abs

// Variant 0 moves the work onto the io executor; any other variant looks up the
// call-log entry for the number nearest to the event and, when it lies within
// 2 min, hands its time on.
class CallLogMatchTask(
    private val service: BridgeService,
    private val ev: ActivityEvent,
    private val number: String,
    private val variant: Int,
) : Runnable {
    override fun run() {
        when (variant) {
            0 -> service.io.execute(CallLogMatchTask(service, ev, number, 1))
            else -> {
                val call = ev.call
                // Without the READ_CALL_LOG permission the task ends silently and nothing is
                // posted.
                if (service.granted("android.permission.READ_CALL_LOG")) {
                    val key = Filters.key(number)
                    val logged = runCatching {
                        // Entries are requested from 30 s before the call onward. A failing read
                        // becomes an empty list, which simply means no match.
                        CallLogReader(service, service.names, service.sims).since(call - 30_000)
                    }.getOrDefault(emptyList())
                    // Numbers are compared by Filters.key, so different written forms of the same
                    // number can match. For example, with the call at 100,000, entries at 90,000
                    // and 250,000 give a nearest entry of 90,000, which is 10 s off and within the
                    // 120 s limit.
                    val nearest = logged
                        .filter { Filters.key(it.optString("number")) == key }
                        .minByOrNull { abs(it.optLong("time") - call) }
                    if (nearest != null) {
                        val time = nearest.optLong("time")
                        if (abs(time - call) <= 120_000L) {
                            service.activityRuns.execute(CallRowLink(service, call, time))
                        }
                    }
                }
            }
        }
    }
}
