/*
 * Keeps customer records in memory in a map keyed by Filters.key of each number, and mirrors them
 * to one JSON document. The constructor fills the map from the text returned by load. Every put
 * rewrites the whole document through save. Entries and notes convert to and from JSON objects,
 * and optional fields are left out when empty. get and list read the map while holding the
 * instance lock.
 */
package app.zenvavan.android

import app.zenvavan.android.data.Filters
import org.json.JSONArray
import org.json.JSONObject

// Customer records: one entry per number, each with a status and any number
// of stamped notes. Loaded once from `load` and written back whole via `save`.
class Customers(load: () -> String?, private val save: (String) -> Unit) {
    // A note is a separate stamped record, not embedded text.
    data class Note(val id: String, val text: String, val at: Long, val by: String, val byName: String) {
        /**
         * by_name is written only when non-empty; fromJson reads a missing key back as an empty
         * string, so the value round-trips.
         */
        fun toJson(): JSONObject = JSONObject().put("id", id).put("text", text)
            .put("at", at).put("by", by).apply { if (byName.isNotEmpty()) put("by_name", byName) }
        companion object {
            fun fromJson(o: JSONObject?): Note? {
                if (o == null) return null
                // A note without an id yields null, and Entry.fromJson drops it through
                // mapNotNull.
                val id = o.optString("id").takeIf { it.isNotEmpty() } ?: return null
                return Note(id, o.optString("text"), o.optLong("at"), o.optString("by"),
                    o.optString("by_name"))
            }
        }
    }

    // status/statusAt/statusBy: the current status value and who last wrote
    // it. -1 = no status set.
    data class Entry(
        val number: String, val status: Int, val statusAt: Long,
        val statusBy: String, val statusByName: String, val notes: List<Note>,
        val changed: Long
    ) {
        constructor(number: String) : this(number, -1, 0L, "", "", emptyList(), 0L)

        fun toJson(): JSONObject {
            val o = JSONObject().put("number", number)
                .put("status", status).put("changed", changed)
            // status_at and status_by are written only when a status is set. When they are
            // missing, reading gives 0 and "".
            if (status != -1) o.put("status_at", statusAt).put("status_by", statusBy)
                .apply { if (statusByName.isNotEmpty()) put("status_by_name", statusByName) }
            o.put("notes", JSONArray(notes.map { it.toJson() })); return o
        }

        companion object {
            fun fromJson(o: JSONObject): Entry? {
                val number = o.optString("number").takeIf { it.isNotEmpty() } ?: return null
                val notes = o.optJSONArray("notes")?.let { a ->
                    (0 until a.length()).mapNotNull { Note.fromJson(a.optJSONObject(it)) }
                } ?: emptyList()
                // A missing status reads as -1, meaning no status.
                return Entry(number, o.optInt("status", -1), o.optLong("status_at"),
                    o.optString("status_by"), o.optString("status_by_name"), notes,
                    o.optLong("changed"))
            }
        }
    }

    private val entries = LinkedHashMap<String, Entry>()
    private var lastId = 0L
    private val now: () -> Long = { System.currentTimeMillis() }

    /**
     * If parsing throws, the error is swallowed and any entries read before the failure stay
     * loaded.
     */
    init { runCatching {
        val a = JSONObject(load() ?: "{}").optJSONArray("list") ?: JSONArray()
        for (i in 0 until a.length()) {
            // Numbers with the same key collapse into one entry, and the later one in the list
            // wins.
            Entry.fromJson(a.getJSONObject(i))?.let { entries[Filters.key(it.number)] = it }
        }
    } }

    /**
     * A null number, or one whose key is empty, returns null without touching the map.
     */
    @Synchronized fun get(number: String?): Entry? {
        return (number ?: return null).let { val k = Filters.key(it); if (k.isEmpty()) null else entries[k] }
    }

    // Newest-changed first, optionally only one status
    @Synchronized fun list(status: Int?, offset: Long, limit: Int): List<Entry> =
        // Entries with neither a status nor a note are skipped.
        entries.values.asSequence().filter { (it.status != -1 || it.notes.isNotEmpty()) &&
            (status == null || it.status == status) &&
            (offset <= 0 || it.changed < offset) }.sortedByDescending { it.changed }
            .take(limit).toList()

    /**
     * The whole map is serialised each time, in insertion order.
     */
    private fun persist() {
        save(JSONObject().put("list", JSONArray(entries.values.map { it.toJson() })).toString())
    }

    // An entry with no status and no notes is removed instead of stored; past
    // 20000 entries the least recently changed one is dropped.
    @Synchronized fun put(entry: Entry) {
        val (number, status) = entry.number to entry.status
        if (status == -1 && entry.notes.isEmpty()) entries.remove(Filters.key(number))
        else entries[Filters.key(number)] = entry
        // Eviction runs after the insert and removes at most one entry per put. The entry just put
        // can be the one dropped if its changed value is the smallest.
        if (entries.size > 20_000) {
            entries.values.minByOrNull { it.changed }?.let { entries.remove(Filters.key(it.number)) }
        }
        persist()
    }

    // Strictly increasing stamp: never repeats, even within the same millisecond.
    fun stamp(): Long { lastId = maxOf(now(), lastId + 1); return lastId }

    /**
     * The key check runs on the trimmed, truncated text, so a value that only has a usable key
     * beyond 40 characters yields null.
     */
    companion object {
        // Trimmed, at most 40 chars; null if nothing usable as a key remains.
        fun clean(s: String): String? =
            s.trim().take(40).takeIf { it.isNotEmpty() && Filters.key(it).isNotEmpty() }
    }
}
