/*
 * Stateless helpers for read text: one pulls out decimal digits, the other strips direction marks
 * and collapses whitespace.
 */
package app.zenvavan.android.data

/**
 * Очистка прочитанного текста: извлечение цифр и удаление невидимых меток направления
 * письма (LRM/RLM, ALM, встраивания U+202A–U+202E, изоляты U+2066–U+2069).
 */
object ReadMarks {
    /**
     * Compiled once and reused by every normalize call.
     */
    private val WHITESPACE = Regex("\\s+")

    /** Только десятичные цифры строки в порядке появления. */
    fun digits(s: String): String = buildString { for (ch in s) if (ch.isDigit()) Character.digit(ch, 10).let { if (it >= 0) append(it) } }

    /**
     * Текст без меток направления, обрезанный по краям, с одним пробелом вместо
     * каждой последовательности пробельных символов.
     */
    fun normalize(text: CharSequence): String {
        // Marks are removed before trimming, so spaces that follow a leading mark are still
        // trimmed.
        val stripped = text.toString().filter { it !in "\u200E\u200F\u061C\u202A\u202B\u202C\u202D\u202E\u2066\u2067\u2068\u2069" }.trim()
        return stripped.replace(WHITESPACE, " ")
    }
}
