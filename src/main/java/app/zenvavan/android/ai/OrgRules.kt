/*
 * Holds admin limits and defaults plus helpers that clean and validate admin-entered lists.
 * normalise gives the key that cleanWords de-duplicates on. wordsProblem and statusesProblem
 * return an error code or null. strings turns a JSON array into trimmed strings.
 */
package app.zenvavan.android.ai

import org.json.JSONArray

/** Admin rules: limits, defaults and validation of admin-entered lists. */
object OrgRules {
    /** The four default status labels, in this order. */
    val STATUSES = listOf("سرنخ", "مشتری", "در انتظار", "بسته\u200cشده")
    val DAYS_RANGE = 30..1095
    val SURVEY_MIN_RANGE = 0..600
    val DND_WORDS = listOf("لغو", "لغو11", "stop")

    /** Normalises one admin-entered word: trims, lowercases, maps Persian/Arabic
     *  digits to ASCII and Arabic ك/ي to Persian forms, and removes
     *  spaces and ZWNJ — so “لغو ۱۱” typed either way is one phrase. */
    fun normalise(text: String): String {
        val sb = StringBuilder()
        var stripped = text.trim().lowercase()
        for (c in stripped) {
            when {
                // Digits map by offset, e.g. U+06F3 gives 0x06F3 - 0x06F0 + 48 = 51, which is '3'.
                c.code in 0x06F0..0x06F9 -> sb.append((c.code - 0x06F0 + '0'.code).toChar())
                c.code in 0x0660..0x0669 -> sb.append((c.code - 0x0660 + '0'.code).toChar())
                // Inner spaces are dropped too, so "a b" and "ab" normalise alike.
                c.isWhitespace() || c == '\u200c' -> {}
                c == '\u064a' -> sb.append('\u06cc')
                c == '\u0643' -> sb.append('\u06a9')
                else -> sb.append(c)
            }
        }
        stripped = sb.toString()
        return stripped
    }

    /** Cleans a word list: trims, drops blanks, de-duplicates (on the
     *  normalised form, first spelling kept). */
    fun cleanWords(words: List<String>): ArrayList<String> {
        // seen.add returns false for a repeated key, so with "Stop" then " stop" only "Stop" is
        // kept.
        val seen = HashSet<String>()
        return ArrayList(
            words.map { it.trim() }.filter { it.isNotEmpty() }.filter { seen.add(normalise(it)) },
        )
    }

    /** Validates a word list; null when OK, else an error code. */
    fun wordsProblem(words: List<String>): String? = when {
        // Size is checked first, so a list that is too long reports too_many even if its entries
        // are also bad.
        words.size > 20 -> "too_many"
        words.any { it.isBlank() || it.length > 30 } -> "bad"
        else -> null
    }

    /** Validates a status list (one label per status). */
    fun statusesProblem(statuses: List<String>): String? = when {
        // There must be exactly one label per default status, which makes four.
        statuses.size != STATUSES.size -> "bad"
        statuses.any { it.isBlank() || it.length > 20 } -> "bad"
        else -> null
    }

    /**
     * A null array gives an empty list.
     */
    fun strings(arr: JSONArray?): List<String> =
        if (arr == null) emptyList() else (0 until arr.length()).map { arr.optString(it).trim() }
}
