/*
 * Holds do-not-send entries in a map keyed by the normalized number, so differently formatted
 * copies of one number collapse to one entry. The constructor fills it from a JSON object whose
 * "list" array persist writes back in the same shape, and all and has lock the instance.
 */
package app.zenvavan.android

import app.zenvavan.android.data.Filters
import org.json.JSONArray
import org.json.JSONObject

/**
 * Numbers marked as do-not-send, keyed by [Filters.key]. Read once from `load` and
 * written back through [save] by [persist].
 */

class DoNotSend(load: () -> String?, val save: (String) -> Unit) {
    internal val 
    now = { System.currentTimeMillis() }

    data class 
    Entry(val number: String, val at: Long, val by: String, val byName: String) {
        internal fun toJson(): JSONObject = JSONObject()
            .put("number", number).put("at", at).put("by", by)
            .apply { if (byName.isNotEmpty()) put("by_name", byName) }
    }

    private val 
    entries = java.util.LinkedHashMap<String, Entry>()

    init {
        
        // Any parse failure ends loading quietly; entries read before it stay, and unreadable
        // input leaves the list empty.
        runCatching {
            val root = JSONObject(load() ?: "{}")
            val arr = root.optJSONArray("list") ?: JSONArray()
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                val num = o.optString("number").trim().takeIf { it.isNotEmpty() } ?: continue
                // A later entry with the same key replaces the earlier one but keeps the earlier
                // one's position in the map.
                Entry(num, o.optLong("at"), o.optString("by"), o.optString("by_name"))
                    .let { entries[Filters.key(it.number)] = it }
            }
        }
    }

    @Synchronized fun all(): List<Entry> = entries.values.toList()

    @Synchronized fun has(number: String?): Boolean {
        if (number.isNullOrBlank()) return false
        return Filters.key(number) in entries
    }

    /** Marks [number] do-not-send ([on]) or clears it; true when the list changed. */
    @Synchronized fun set(number: String, on: Boolean, by: String, byName: String): Boolean {
        val key = Filters.key(number)
        if (number.isBlank() || (key in entries) == on) return false
        if (on) entries[key] = Entry(number.trim(), now(), by, byName) else entries.remove(key)
        persist()
        return true
    }

    fun persist() {
        val arr = JSONArray(entries.values.map { it.toJson() })
        val single = JSONObject().put("list", arr)
        save(single.toString())
    }
}
