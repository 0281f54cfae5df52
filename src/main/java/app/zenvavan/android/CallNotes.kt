/*
 * Holds call notes in memory, read once at construction from the string that load returns. add and
 * persist write the whole list back through save. The stored form is an object whose notes array holds
 * one object per note, with the keys written by toJson. visibleTo filters the list by privacy and
 * author.
 */
package app.zenvavan.android

import org.json.JSONArray
import org.json.JSONObject

/**
 * Notes attached to calls, stored as JSON. Each note is either shared or private to its author.
 */
internal class CallNotes(
    load: () -> String?,
    private val save: (String) -> Unit
) {
    private val now: () -> Long = System::currentTimeMillis

    data class Note(
        val call: Long,
        val number: String,
        val by: String,       // author
        val text: String,
        val private: Boolean, // visible only to its author
        val at: Long
    ) {
        fun toJson() = JSONObject()
            .put("call", call).put("number", number).put("by", by)
            .put("text", text).put("private", private).put("at", at)

        companion object {
            /** Parses a stored note, or null if it is malformed. */
            fun fromJson(o: JSONObject): Note? = runCatching {
                // getLong, getString and getBoolean throw on missing or mistyped keys, and
                // runCatching turns that into null.
                Note(
                    o.getLong("call"), o.getString("number"), o.getString("by"),
                    o.getString("text"), o.getBoolean("private"), o.getLong("at")
                )
            }.getOrNull()
        }
    }

    private val notes = mutableListOf<Note>()

    init {
        try {
            // A null store is read as an empty object, and a missing notes array as an empty one.
            val arr = JSONObject(load() ?: "{}").optJSONArray("notes") ?: JSONArray()
            for (i in 0 until arr.length())
                // A malformed entry is skipped by continue, so it does not drop the notes after
                // it.
                notes += Note.fromJson(arr.optJSONObject(i) ?: continue) ?: continue
        } catch (t: Throwable) {
            // Unreadable store: keep whatever was parsed.
        }
    }

    /**
     * Serialises and saves the entire list on each call, not only the notes that changed.
     */
    fun persist() =
        save(JSONObject().put("notes", JSONArray(notes.map { it.toJson() })).toString())

    /** Adds a note and saves the list. */
    @Synchronized fun add(note: Note) {
        notes += note
        persist()
    }

    /** The notes [viewer] may see: shared ones, plus their own private ones (none for a null viewer). */
    @Synchronized fun visibleTo(viewer: String?): List<Note> =
        notes.filter { !it.private || it.by == viewer }
}
