/*
 * Keeps call-back reminders in memory, reads them once from the load callback when constructed,
 * and writes the whole list through save after each change. add, called and done change the list
 * under the instance lock and then call persist, which writes the full list as a "reminders"
 * array. all returns a copy sorted by due time. Each entry has a random hex id, and at most MAX
 * entries are kept.
 */
package app.zenvavan.android

import java.security.SecureRandom
import org.json.JSONArray
import org.json.JSONObject

/**
 * Call-back reminders, kept in memory and written out as JSON through [save] after every
 * change.
 */
internal class Reminders(load: () -> String?, private val save: (String) -> Unit) {
    /**
     * Clock used both for the due-time window in add and for each reminder's made stamp.
     */
    private val now: () -> Long = System::currentTimeMillis
    private val random = SecureRandom()
    val list = ArrayList<Reminder>()

    /**
     * A null load result is parsed as an empty object, so the list starts empty. Any exception,
     * from bad JSON or an entry missing a key, is swallowed by runCatching, and entries read
     * before it stay in the list.
     */
    init { runCatching {
        val array = JSONObject(load() ?: "{}").optJSONArray("reminders") ?: JSONArray()
        for (i in 0 until array.length()) Reminder.fromJson(array.getJSONObject(i))?.let { list.add(it) }
    } }

    data class Reminder(
        /** Random hex id. */
        val id: String,
        /** Trimmed, at most 40 characters. */
        val number: String,
        val name: String?,

        val due: Long,
        /** Display text supplied with the reminder. */
        val by: String?,
        val made: Long
    ) {

        fun toJson() = JSONObject()
            .put("id", id).put("number", number).put("name", name)
            .put("due", due).put("by", by).put("made", made)

        companion object { fun fromJson(j: JSONObject) = Reminder(
            id = j.getString("id"),
            number = j.getString("number"),
            name = if (j.isNull("name")) null else j.getString("name"),
            due = j.getLong("due"),
            by = if (j.isNull("by")) null else j.getString("by"),
            made = j.getLong("made")) }
    }

    /** Returns the new reminder, replacing any earlier one for the same number. Null when
     *  refused: a blank number, a due time more than ten minutes past, or one more than
     *  366 days ahead. */
    fun add(dueAt: Long, number: String, name: String, by: String?): Reminder? = synchronized(this) {
        val t = now()
        // Example: with t = 1,000,000, a due time of 399,999 is refused, because t - DEBUGGED_MS
        // is 400,000.
        if (number.isBlank() || dueAt < t - DEBUGGED_MS || dueAt > t + MAX_MS) return null
        list.removeAll { it.number == number.trim().take(40) }
        // Six random bytes become twelve lowercase hex characters, two per byte.
        val id = ByteArray(6).also { random.nextBytes(it) }
            .joinToString("") { "%02x".format(it) }
        val note = Reminder(id, number.trim().take(40), name.trim().take(60), dueAt, by, t)
        list.add(note)
        // Above 200 entries, the one with the smallest made stamp is dropped until 200 remain. The
        // new entry carries the latest stamp, so it is normally kept.
        while (list.size > MAX) list.remove(list.minBy { it.made })
        persist(); return note
    }

    /** Removes the reminders for `number` once it has called. Returns whether any were
     *  removed. */
    @Synchronized fun called(dueAt: Long, number: String?): Boolean {
        if (number.isNullOrBlank()) return false
        // Numbers are compared on their last ten digits; text without digits is compared
        // trimmed and in lower case.
        val digits = number.filter { it.isDigit() }
            .let { if (it.isEmpty()) number.trim().lowercase() else it.takeLast(10) }
        // Only reminders made at or before dueAt are removed, so one added after that time
        // survives. Example: "+1 (555) 010-9999" and "5550109999" both reduce to 5550109999 and
        // match.
        if (list.removeAll { r ->
                r.made <= dueAt && r.number.filter(Char::isDigit)
                    .let { d -> if (d.isEmpty()) r.number.trim().lowercase() else d.takeLast(10) } == digits
            }) {
            persist(); return true
        }
        return false
    }

    /**
     * Returns whether an entry with that id existed, and save runs only in that case.
     */
    @Synchronized fun done(id: String) = list.removeAll { it.id == id }.also { if (it) persist() }

    fun all(): List<Reminder> = synchronized(this) {
        // sortedBy builds a new list, so callers never hold the stored one.
        list.sortedBy { it.due }
    }

    /**
     * Reached only from add, called and done while they hold the lock.
     */
    private fun persist() = save(JSONObject()
        .put("reminders", JSONArray(list.map { it.toJson() })).toString())

    private companion object {
        /** How far in the past a due time may lie. */
        const val DEBUGGED_MS = 600_000L
        /** How far ahead a due time may lie: 366 days. */
        const val MAX_MS = 31_622_400_000L
        /** Most reminders kept; the earliest made are dropped first. */
        const val MAX = 200
    }
}
