/*
 * Sorts one text message into one of a given set of labels by asking an AI provider. The message
 * is shortened and masked, the label instructions are built from the labels and their hints, and
 * the provider's reply is parsed back into one of those labels.
 */
package app.zenvavan.android.ai

/**
 * Sorting one text message into one of a fixed set of labels with the help of an AI provider.
 */
object AiLabels {
    /** The labels a message can be sorted into. */
    val LABELS: List<String> = listOf("customer", "bank", "ad", "urgent", "complaint", "other")

    /** A short description of each label, handed to the provider along with the labels. */
    val HINTS: Map<String, String> = mapOf(
        "customer" to "a person or client writing about an order, a question, an appointment",
        "bank" to "a bank, a payment, a one-time code, an account notice",
        "ad" to "advertising, offers, newsletters",
        "urgent" to "anything that needs an answer or action right away",
        "complaint" to "an unhappy customer: a complaint, anger, a refund or a problem with an order",
        "other" to "anything else",
    )

    /** Which of [labels] fits the text best; throws [AiError] if the text is empty. */
    fun ask(provider: AiProvider, body: String, labels: List<AiLabel>): String {
        // Only the first 400 characters are sent, masked by AiReplies.masked. Newlines become
        // spaces, so the message goes as a single line.
        val text = AiReplies.masked(body.take(400)).replace('\n', ' ').trim()
        // The check runs after masking and trimming, so it tests the text that would actually be
        // sent.
        if (text.isEmpty()) throw AiError("empty", "An empty text")
        // HINTS is always passed, even when labels is a different list from LABELS.
        val system = AiLabelSet.instructions("You sort one text message (SMS) a business received.", labels, HINTS) +
            " [number] stands for digits that were removed."
        val answer = provider.chat(system, text)
        // The answer is parsed against the same labels that were offered in the instructions.
        return AiLabelSet.parse(answer, labels)
    }
}
