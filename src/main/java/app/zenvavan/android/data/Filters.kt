/*
 * Keeps the blocked and pinned lists and two switches in preferences. Both lists are loaded once
 * at construction and fall back to empty lists when the stored JSON can't be read. update applies
 * an incoming filters message, replacing only the fields it carries and writing each one back.
 * json sends the whole state out, and isBlocked matches numbers through the shared key function so
 * that formatting differences don't matter.
 */
package app.zenvavan.android.data

import android.content.Context
import app.zenvavan.android.BridgeService
import org.json.JSONArray
import org.json.JSONObject

/**
 * The phone's message filters, kept in the "filters" preferences: blocked numbers, pinned
 * entries and the spam and hidden switches.
 */
class Filters(service: BridgeService) {

    val prefs = service.getSharedPreferences("filters", Context.MODE_PRIVATE)

    /** The blocked numbers. Every read-modify-write of the lists happens under the instance lock. */
    @get:Synchronized
    var blocked: List<String> = try {
        val a = JSONArray(prefs.getString("blocked", "[]"))
        (0 until a.length()).map { a.getString(it) }
    } catch (e: Throwable) {
        emptyList()
    }
        private set

    fun isBlocked(number: String?): Boolean {
        if (number.isNullOrBlank()) return false
        val key = key(number)
        // Compares keys, not raw strings: "+1 555 010 0199" and "5550100199" both key to
        // 5550100199, so they match.
        return key.isNotEmpty() && blocked.any { key(it) == key }
    }

    /** The filters as one message: blocked, spam, hidden and pinned. */
    fun json(): JSONObject = JSONObject("""{"t":"filters"}""")
        .put("blocked", JSONArray(blocked))
        .put("spam", prefs.getBoolean("spam", true))
        .put("hidden", prefs.getBoolean("hidden", false))
        .put("pinned", JSONArray(pinned))

    /**
     * Declared after json, but as a property it is still loaded in the constructor, before json
     * can be called.
     */
    private var pinned: List<String> = try {
        val a = JSONArray(prefs.getString("pinned", "[]"))
        (0 until a.length()).map { a.getString(it) }
    } catch (e: Throwable) {
        emptyList()
    }

    /** Applies a filters message and persists every field it carries. */
    @Synchronized
    fun update(message: JSONObject) {
        // A missing array leaves the stored list as it is, while an empty array clears it. Entries
        // are trimmed and blanks dropped, and at most 500 are kept after dedup, with the first
        // spelling of each number kept.
        val a = message.optJSONArray("blocked")
        if (a != null) {
            blocked = (0 until a.length()).map { a.optString(it).trim() }.filter { it.isNotEmpty() }
                // Dedup by key: two spellings of one number count once.
                .distinctBy { key(it) }.take(500)
            prefs.edit().putString("blocked", JSONArray(blocked).toString()).apply()
        }
        val pins = message.optJSONArray("pinned")
        if (pins != null) {
            // Pins are deduplicated by exact text, unlike blocked numbers, and capped at 100.
            pinned = (0 until pins.length()).map { pins.optString(it).trim() }.filter { it.isNotEmpty() }
                .distinct().take(100)
            prefs.edit().putString("pinned", JSONArray(pinned).toString()).apply()
        }
        // A switch changes only when its key is present. Until one is stored, json reports spam as
        // true and hidden as false.
        if (message.has("spam")) prefs.edit().putBoolean("spam", message.optBoolean("spam")).apply()
        if (message.has("hidden")) prefs.edit().putBoolean("hidden", message.optBoolean("hidden")).apply()
    }

    companion object {
        /** Arabic opt-out keywords, optionally followed by "number", then 11. */
        val OPT_OUT = Regex("(\u0644\u063a\u0648|\u0627\u0646\u0635\u0631\u0627\u0641)(\u0639\u062f\u062f)?11")

        /** The one normalization beyond digits that matters here: Arabic-Indic and Eastern-Arabic
         *  digits fold to their Latin twins first, so a number matches whichever digits it is
         *  written in. Text without digits keys as its trimmed lowercase form. */
        fun key(number: String): String {
            val folded = buildString(number.length) {
                var c = 0
                // Arabic-Indic (U+066x) and Eastern-Arabic (U+06Fx) digits → ASCII.
                while (c < number.length) {
                    val ch = number[c].code
                    append(when {
                        // Shifts the digit to ASCII by its offset from its block's zero, so U+0663
                        // becomes '3'.
                        ch in 0x0660..0x0669 -> (ch - 0x0660 + '0'.code).toChar()
                        ch in 0x06F0..0x06F9 -> (ch - 0x06F0 + '0'.code).toChar()
                        else -> number[c]
                    })
                    c++
                }
            }
            // isDigit also accepts digits of other scripts, and those stay unfolded in the key.
            val digits = folded.filter { it.isDigit() }
            if (digits.isEmpty()) return number.trim().lowercase()
            return if (digits.length > 10) digits.takeLast(10) else digits // last 10 digits: one number in every format
        }
    }
}
