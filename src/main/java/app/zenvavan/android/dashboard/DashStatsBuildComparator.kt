/*
 * Gives ten orderings, picked by classId, for events, lists, map entries, calls and JSON rows.
 * Putting p2 before p1 gives a descending order. A classId that doesn't match the element type
 * throws on the cast.
 */
package app.zenvavan.android.dashboard

import app.zenvavan.android.ActivityEvent
import org.json.JSONObject

@Suppress("UNCHECKED_CAST")
class DashStatsBuildComparator(private val classId: Int) : Comparator<Any?> {
    override fun compare(p1: Any?, p2: Any?): Int {
        return when(classId) {
            0 ->  compareValues((p1 as app.zenvavan.android.ActivityEvent).time, (p2 as app.zenvavan.android.ActivityEvent).time)
            // Longer lists sort first: sizes 2 and 5 come out as 5, then 2.
            1 ->  compareValues((p2 as List<*>).size, (p1 as List<*>).size)
            2 ->  compareValues((p1 as Map.Entry<String, Long>).value, (p2 as Map.Entry<String, Long>).value)
            3 ->  compareValues((p2 as Pair<Call, *>).first.time, (p1 as Pair<Call, *>).first.time)
            // A row with no "n" sorts as if it had 0.
            4 ->  compareValues((p2 as JSONObject).optInt("n"), (p1 as JSONObject).optInt("n"))
            5 ->  compareValues((p2 as JSONObject).optDouble("avg"), (p1 as JSONObject).optDouble("avg"))
            6 ->  compareValues((p2 as Pair<ActivityEvent, *>).first.time, (p1 as Pair<ActivityEvent, *>).first.time)
            7 ->  compareValues((p1 as Call).time, (p2 as Call).time)
            // Any classId above 8 falls to the else branch, which puts the newest "time" first.
            8 ->  compareValues((p2 as JSONObject).optLong("since"), (p1 as JSONObject).optLong("since"))
            else ->  compareValues((p2 as JSONObject).optLong("time"), (p1 as JSONObject).optLong("time"))
        }
    }
}
