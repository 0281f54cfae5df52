/*
 * Builds the instructions from the tags and their hints, sends the contact's recent lines to the
 * provider, and parses the reply into one of the given tags.
 */
package app.zenvavan.android.ai

object AiTags {
    /** The fixed categories; 'other' is the last one. */
    val TAGS = listOf("customer", "supplier", "colleague", "other")

    /** What each category means, as the model reads it. */
    val HINTS = mapOf(
        "customer" to "buys or asks about buying",
        "supplier" to "sells to or delivers to the business",
        "colleague" to "works with the business, inside it",
        "other" to "anything else",
    )

    /** Guess the category of the contact, from recent texts. */
    fun ask(provider: AiProvider, texts: List<AiText>, tags: List<AiLabel>): String {
        // Blank texts are dropped before the last 12 are taken, so up to 12 non-blank texts are
        // sent.
        val real = texts.filter { it.body.isNotBlank() }.takeLast(12)
        // Throws before calling the provider when nothing is left to send.
        if (real.isEmpty()) throw AiError("empty", "No text with this contact")
        val sys = AiLabelSet.instructions("You tag one contact of a business from the end of their text conversation. Lines start with \"Them:\" (the contact) or \"Me:\" (the business).", tags, HINTS) +
                  " [number] stands for removed digits."
        // The reply is checked against the tags passed in, not against TAGS.
        return AiLabelSet.parse(provider.chat(sys, AiReplies.lines(real)), tags)
    }
}
