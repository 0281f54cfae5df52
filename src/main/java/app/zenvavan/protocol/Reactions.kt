/*
 * Recognises reaction messages that arrive as plain text and matches them to the message they
 * quote. Regexes are built from the verb and noun tables, and each captures the reaction in group
 * 1 and the quoted text in group 2. isEmoji screens a captured token, and matches compares the
 * quoted text with a candidate message after both pass through squeeze.
 */
package app.zenvavan.protocol

import java.util.regex.Pattern

/**
 * Parsing reactions that arrive as ordinary text.
 *
 * The add direction is "<Verb> “<quoted text>”", the removal direction is
 * "Removed <what> from “<quoted text>”". "Reacted <emoji> to “…”" and
 * "<emoji> to “…”" are recognised as well.
 */
object Reactions {

    /** Longest token still taken as a single reaction. */
    private const val MAX_LENGTH = 16

    /** The verb heads mapped to their emoji. */
    val verbs: LinkedHashMap<String, String> = linkedMapOf(
        "Loved" to "❤️",
        "Liked" to "👍",
        "Disliked" to "👎",
        "Laughed at" to "😂",
        "Emphasized" to "‼️",
        "Questioned" to "❓"
    )

    /** Removal nouns mapped to their emoji. */
    val removals: LinkedHashMap<String, String> = linkedMapOf(
        "a heart" to "❤️",
        "a like" to "👍",
        "a dislike" to "👎",
        "a laugh" to "😂",
        "an exclamation" to "‼️",
        "a question mark" to "❓"
    )

    /** Accepted quotes: straight doubles, guillemets, curly doubles, low-9. */
    val verbForm: Regex = run {
        // The keys are joined unescaped, in insertion order, so they must stay free of regex
        // metacharacters.
        val heads = verbs.keys.joinToString("|")
        // [\s\S]* spans newlines and is greedy, so inner quote marks stay inside the text; the
        // opening and closing marks need not pair.
        Regex("""^($heads) [“"«„]([\s\S]*)[”"»“]$""")
    }

    /** "Reacted ✅ to “…”". */
    val reactedForm: Regex =
        Regex("""^Reacted (\S{1,16}) to [“"«„]([\s\S]*)[”"»“]$""")

    /** "⭐ to “…”" — nothing but the emoji in front. */
    val googleForm: Regex =
        Regex("""^(\S{1,16}) to [“"«„]([\s\S]*)[”"»“]$""")

    /** Removal claims. The noun is checked against [removals]; otherwise a
     *  bare short token in that slot is taken as the emoji itself. */
    val removedForm: Regex = run {
        val heads = removals.keys.joinToString("|")
        // Group 1 holds either a noun from removals or any single token without spaces.
        Regex("""^Removed ($heads|\S{1,16}) from [“"«„]([\s\S]*)[”"»“]$""")
    }

    /** The reaction [text] claims, or null for an ordinary message. */
    fun parse(text: String): ParsedReaction? {
        verbForm.find(text)?.let { return ParsedReaction(verbs.getValue(it.groupValues[1]), it.groupValues[2], false) }
        removedForm.find(text)?.let {
            val emoji = removals[it.groupValues[1]] ?: it.groupValues[1].takeIf(::isEmoji) ?: return null
            return ParsedReaction(emoji, it.groupValues[2], true)
        }
        val m = reactedForm.find(text) ?: googleForm.find(text) ?: return null
        return if (isEmoji(m.groupValues[1])) ParsedReaction(m.groupValues[1], m.groupValues[2], false) else null
    }

    /** True when a token is plausibly one reaction: short, and free of
     *  letters, digits, whitespace and punctuation. */
    fun isEmoji(s: String): Boolean {
        // Length counts UTF-16 units, so an emoji outside the Basic Multilingual Plane uses two of
        // the 16.
        if (s.isEmpty() || s.length > MAX_LENGTH) return false
        return s.none {
            it.isLetterOrDigit() || it.isWhitespace() || it in ".,;:!?\"'“”«»"
        }
    }

    /** True when the quoted original names this message, either exactly or
     *  as an ellipsised prefix, compared on squeezed text. */
    fun matches(quoted: String, candidate: String): Boolean {
        val q = squeeze(quoted)
        val c = squeeze(candidate)
        // An empty quote never matches; otherwise an empty prefix would match every message.
        if (q.isEmpty()) return false
        if (q == c) return true

        // Strips one trailing ellipsis, either the single character or three dots. For example,
        // "See you at…" gives "See you at", which prefixes "See you at noon".
        val prefix = q.removeSuffix("…").removeSuffix("...")
        // The length check proves a suffix was removed, so a quote without an ellipsis must match
        // exactly.
        return prefix.length < q.length && prefix.isNotEmpty() && c.startsWith(prefix)
    }

    /**
     * Trims the ends and collapses each run of whitespace to one space, so "  a \n b " becomes "a
     * b".
     */
    fun squeeze(s: String): String =
        Pattern.compile("\\s+").toRegex().replace(s.trim(), " ")
}
