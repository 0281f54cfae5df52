/*
 * Turns one message into a short list of typed details by asking a chat provider. The text is
 * clipped and masked, then sent with a fixed instruction. The JSON array in the reply is parsed,
 * restored from the masks, filtered and capped. Any path that yields no details ends in an AiError
 * with code empty.
 */
package app.zenvavan.android.ai

import org.json.JSONArray

/**
 * "Pick out the details" — one message at a time, no summary: just
 * what the message is useful for. Numbers are masked before the text
 * goes to the model: [[N]] marks stand in for them, and the marks in
 * the returned values are put back. The model's types are a closed
 * fixed list (anything else lands as "other"), identical (type, value)
 * pairs collapse and at most 8 details are kept.
 */
object AiExtract {

    /**
     * The closed set of detail types. A reply's type outside it, or a missing type, becomes other.
     */
    val TYPES = setOf(
        "order", "amount", "phone", "date", "time", "code",
        "address", "account", "link", "name", "other"
    )

    fun ask(provider: AiProvider, text: String): List<AiField> {
        // Blank input fails before any provider call is made.
        if (text.isBlank()) throw AiError("empty", "An empty text")
        // Only the first 1000 characters are masked and sent, so details later in a long message
        // are never seen.
        val clipped = text.take(1000)
        // masked.first is the text sent to the model. masked.second holds the kept numbers that
        // the marks are looked up in below.
        val masked = AiRewrite.masked(clipped)
        val answer = provider.chat(
            "You pick out the useful details of one text message (SMS) " +
                "for a business user: order or tracking numbers, amounts of " +
                "money, phone numbers, dates, times, one-time codes, addresses, " +
                "account or card numbers, links, names of people or companies. " +
                "Marks like [[1]] stand for numbers kept aside: when a detail " +
                "is such a number, give the mark itself as its value, unchanged. " +
                "Answer with a JSON array of at most 8 objects " +
                "{\"type\": one of order, amount, phone, date, time, code, " +
                "address, account, link, name, other; \"label\": a few words " +
                "saying what it is, in the message's language; \"value\": the " +
                "detail exactly as written in the message, or its mark} and " +
                "nothing else. Never invent a detail that isn't in the message; " +
                "an empty array when there is none.",
            masked.first
        )
        // The array runs from the first "[" that doesn't open a [[N]] mark
        // to the last "]".
        var start = answer.indexOf('[')
        val end = answer.lastIndexOf(']')
        // The lookahead skips a bracket followed by another bracket and a digit. In a reply like
        // [{"value":"[[2]]"}] the match is the bracket at index 0. With no bracket at all, start
        // stays -1 and nothing is parsed.
        Regex("\\[(?!\\[\\d)").find(answer)?.range?.first?.let { start = it }
        var list: List<AiField> = emptyList()
        if (start >= 0 && end > start) {
            // Malformed JSON yields null instead of throwing, which leaves the list empty and ends
            // in the empty error.
            val array = runCatching { JSONArray(answer.substring(start, end + 1)) }.getOrNull()
            if (array != null) {
                // Entries that are not objects are dropped.
                list = (0 until array.length())
                    .mapNotNull { array.optJSONObject(it) }
                    .mapNotNull { item ->
                        val value = item.optString("value")
                            .trim().replace(AiRewrite.MARK) { m ->
                                masked.second.getOrNull(m.groupValues[1].toInt() - 1) ?: m.value
                            }
                            .take(200)
                        // The value is trimmed, its marks are swapped back for their numbers, and
                        // only then is it clipped to 200 characters. A blank or missing value
                        // drops the entry.
                        if (value.isEmpty()) return@mapNotNull null
                        val type = item.optString("type")
                            .let { if (it in TYPES) it else "other" }
                        // A missing label is kept as an empty string; only the value decides
                        // whether an entry survives.
                        val label = item.optString("label").trim().take(60)
                        AiField(type, label, value)
                    }
                    .distinctBy { it.type to it.value }
                    .take(8)
            }
        }
        // Duplicates are removed before the cap of 8, so up to 8 distinct details remain. An empty
        // result from no array, bad JSON or all entries dropped throws instead of returning an
        // empty list.
        if (list.isEmpty()) throw AiError("empty", "No details in this text")
        return list
    }
}
