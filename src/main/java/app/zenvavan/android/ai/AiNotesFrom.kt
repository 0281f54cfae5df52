/*
 * Turns user input and a fetched page into plain text. The input is checked and completed into an
 * http(s) address, and the page bytes are decoded to a string. Markup and entities are then
 * stripped, whitespace is collapsed, and the result can be trimmed to a UTF-8 byte budget. Nothing
 * is kept between calls.
 */
package app.zenvavan.android.ai

import java.net.URI

/** Taking the visible text out of a page. */
object AiNotesFrom {
    /**
     * Only these named entities are decoded, and others stay as written. rlm and lrm map to
     * nothing, so those direction marks are removed.
     */
    val ENTITIES = listOf(
        "nbsp" to " ", "lt" to "<", "gt" to ">", "quot" to "\"", "apos" to "'",
        "zwnj" to "\u200C", "rlm" to "", "lrm" to "",
        "ndash" to "\u2013", "mdash" to "\u2014", "hellip" to "\u2026", "laquo" to "\u00AB", "raquo" to "\u00BB",
        "amp" to "&",
    )

    /**
     * The text cut so that its UTF-8 form stays within [max] bytes.
     */
    fun cut(text: String, max: Int = 40_000): String {
        // A char never takes more than 3 UTF-8 bytes, so up to 13,333 chars pass the default
        // 40,000 unchanged.
        if (text.length * 3 <= max) return text
        val out = StringBuilder()
        var used = 0
        for (ch in text) {
            val len = when {
                ch < '\u0080' -> 1
                // Each surrogate half counts 2, so a pair adds up to the 4 bytes UTF-8 uses for
                // it.
                ch < '\u0800' || ch in '\uD800'..'\uDFFF' -> 2
                else -> 3
            }
            // The loop stops at the first char that would overflow, so the result is a prefix.
            // With max 5, "aé€" uses 1+2=3 bytes, € would make 6, and "aé" is returned.
            if (used + len > max || ch.isHighSurrogate() && used + 4 > max) break
            out.append(ch)
            used += len
        }
        return out.toString()
    }

    /**
     * The bytes decoded with the given charset, else as UTF-8, else with the charset the page
     * declares in a meta tag, else as windows-1256.
     */
    fun decode(charset: String?, body: ByteArray): String {
        // A given charset is tried first. An unknown name throws inside runCatching and falls
        // through to UTF-8.
        charset?.let { runCatching { return String(body, java.nio.charset.Charset.forName(it)) } }
        val utf8 = String(body, Charsets.UTF_8)
        // Replacement marks mean the bytes weren't valid UTF-8.
        if ('\uFFFD' !in utf8) return utf8
        // The charset is looked for in a meta tag within the first 4000 characters of the UTF-8
        // reading.
        val head = Regex("""(?i)<meta[^>]+charset=["']?([A-Za-z0-9_-]+)""").find(utf8.take(4000))
            ?.groupValues?.get(1)
        head?.let { runCatching { return String(body, java.nio.charset.Charset.forName(it)) } }
        // windows-1256 is the last resort. If it is unavailable, the UTF-8 reading with its
        // replacement marks is returned.
        return runCatching { String(body, java.nio.charset.Charset.forName("windows-1256")) }.getOrDefault(utf8)
    }

    /** Just the words a person reads on it. */
    fun htmlText(html: String): String {
        var text = html
        // These elements are removed together with their content. \1 makes the closing tag match
        // the opening one.
        text = java.util.regex.Pattern.compile("(?is)<(script|style|noscript|svg|template|head)\\b.*?</\\1>").matcher(text).replaceAll(" ")
        text = java.util.regex.Pattern.compile("(?s)<!--.*?-->").matcher(text).replaceAll(" ")
        // Line-break and block-ending tags become newlines before any other tag is turned into a
        // space, so paragraph and row breaks survive for tidy.
        text = java.util.regex.Pattern.compile("(?i)<(br|/p|/div|/li|/tr|/h[1-6]|/section|/article|/header|/footer|/table|/ul|/ol)\\b[^>]*>").matcher(text).replaceAll("\n")
        // Cells become spaces so that adjacent cells don't run together.
        text = java.util.regex.Pattern.compile("(?i)<(td|th)\\b[^>]*>").matcher(text).replaceAll(" ")
        text = java.util.regex.Pattern.compile("<[^>]+>").matcher(text).replaceAll(" ")
        // A decimal reference such as &#65; becomes A.
        text = Regex("&#(\\d{1,6});").replace(text) { it.groupValues[1].toIntOrNull()?.let { cp -> refText(cp) } ?: " " }
        // A hex reference such as &#x41; likewise becomes A.
        text = Regex("&#[xX]([0-9a-fA-F]{1,6});").replace(text) { refText(it.groupValues[1].toInt(16)) }
        // &amp; last: decoding it earlier would make &amp;lt; come out as a live <.
        for ((name, char) in ENTITIES) text = text.replace("&$name;", char)
        return tidy(text)
    }

    /**
     * Takes the first title element, strips it with htmlText and keeps at most 80 chars. A page
     * with no title gives an empty string.
     */
    fun htmlTitle(html: String): String =
        Regex("(?is)<title[^>]*>(.*?)</title>").find(html)?.groupValues?.get(1)
            ?.let { htmlText(it) }?.take(80).orEmpty()

    /** Whitespace collapsed and piled-up blank lines dropped. */
    fun tidy(text: String): String =
        text.replace('\u00A0', ' ').lines()
            .map { line -> java.util.regex.Pattern.compile("[ \\t\\u200C]{2,}").matcher(line).replaceAll(" ").trim() }
            .joinToString("\n")
            .let { java.util.regex.Pattern.compile("\n{3,}").matcher(it).replaceAll("\n\n") }
            .trim()

    /** A url to fetch, or null if [text] isn't one. */
    fun url(text: String): String? {
        val raw = text.trim()
        // Empty input, input over 500 chars and input containing whitespace are rejected before
        // parsing.
        if (raw.isEmpty() || raw.length > 500 || raw.any { it.isWhitespace() }) return null
        val full = if (PAT_SCHEME.matcher(raw).find()) raw else "https://$raw"
        // A string that URI cannot parse gives null.
        val uri = runCatching { URI(full) }.getOrNull() ?: return null
        val scheme = uri.scheme?.lowercase()
        if (scheme != "http" && scheme != "https") return null
        val host = uri.host ?: return null
        if (host.isBlank()) return null
        // A host without a dot is not taken for a website.
        if ('.' !in host) return null
        // The completed string is returned, not the parsed URI.
        return full
    }

    private val PAT_SCHEME = java.util.regex.Pattern.compile("(?i)^[a-z][a-z0-9+.-]*://")

    private fun refText(cp: Int): String =
        if (Character.isValidCodePoint(cp)) String(Character.toChars(cp)) else cp.toChar().toString()
}
