/*
 * Tests whether a moment falls inside a weekly shift in a given time zone, and writes the shift as
 * JSON.
 */
package app.zenvavan.android.ai

import org.json.JSONArray
import org.json.JSONObject
import java.util.Calendar
import java.util.TimeZone

/**
 * Working hours: which days and which minutes count as work. Minutes
 * are since local midnight, days use Calendar's numbering (1 = Sunday
 * .. 7 = Saturday), minute 480 means 8:00 and a shift does not cross
 * midnight.
 */
data class AiHours(val days: Set<Int>, val startMinute: Int, val endMinute: Int) {

    companion object {
        // Saturday to Wednesday, 9:00 to 17:00.
        val DEFAULT = AiHours(setOf(7, 1, 2, 3, 4), 540, 1020)
    }

    // Whether the minute of [time] lies inside the hours.
    fun open(time: Long, zone: TimeZone): Boolean = Calendar.getInstance(zone).run {
        timeInMillis = time
        // The end is exclusive. 16:59 gives minute 1019 and is open, while 17:00 gives 1020 and is
        // closed. A start not below the end is never open.
        val minute = get(Calendar.HOUR_OF_DAY) * 60 + get(Calendar.MINUTE)
        get(Calendar.DAY_OF_WEEK) in days &&
            minute in startMinute until endMinute
    }

    /**
     * Days are sorted so the JSON array order does not depend on set order.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("days", JSONArray(days.sorted()))
        .put("start", startMinute)
        .put("end", endMinute)
}
