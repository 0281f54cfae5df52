/*
 * Turns the end of an SMS conversation into up to three suggested replies from an AI provider. ask
 * cleans the history and renders it through lines, which passes each body through masked so digit
 * runs reach the provider only as [number]. It then builds a prompt, optionally with the business
 * notes, and parses whatever text comes back. AiRewrite reuses LONG_NUMBER, so changing it changes
 * both features.
 */
package app.zenvavan.android.ai

import org.json.JSONArray

/**
 * The assistant. Given the end of a conversation, it suggests what the
 * user could send next.
 */
object AiReplies {
    /**
     * Matches four or more digits, each after the first optionally preceded by one space or
     * hyphen: "12 34-56" matches whole, "123" does not.
     */
    val LONG_NUMBER = Regex("\\p{Nd}(?:[\\s-]?\\p{Nd}){3,}")

    fun ask(provider: AiProvider, history: List<AiText>, notes: List<String>): List<String> {
        val clean = history.filter { it.body.isNotBlank() }.takeLast(12)
        // Fails with code empty both when no usable lines remain and when every line is the user's
        // own, since there is nothing to reply to.
        if (clean.isEmpty() || clean.none { !it.mine }) {
            throw AiError("empty", "No text from the other side to reply to")
        }
        // Null when there are no notes, which picks the prompt without the business section;
        // otherwise each note becomes a dash line.
        val context = notes.takeIf { it.isNotEmpty() }?.joinToString("\n") { "- $it" }
        val prompt =
            if (context == null)
                "You suggest replies to text messages (SMS) for a business. You " +
                    "are given the end of one conversation; lines start with " +
                    "\"Them:\" (the other side) or \"Me:\" (the user). Suggest 3 " +
                    "short replies the user could send next, each different in " +
                    "content or tone, each at most 160 characters, in the " +
                    "language of the other side's last message. Never invent " +
                    "facts such as prices, times, addresses or promises: where " +
                    "one is needed, leave a placeholder in square brackets. " +
                    "[number] in the conversation stands for digits that were " +
                    "removed; never guess them. Answer with a JSON array of 3 " +
                    "strings and nothing else."
            else
                "You suggest replies to text messages (SMS) for a business. You " +
                    "are given the end of one conversation; lines start with " +
                    "\"Them:\" (the other side) or \"Me:\" (the user). Suggest 3 " +
                    "short replies the user could send next, each different in " +
                    "content or tone, each at most 160 characters, in the " +
                    "language of the other side's last message. Never invent " +
                    "facts such as prices, times, addresses or promises: where " +
                    "one is needed, leave a placeholder in square brackets. " +
                    "[number] in the conversation stands for digits that were " +
                    "removed; never guess them. Answer with a JSON array of 3 " +
                    "strings and nothing else.\n\n" +
                    "What the business says about itself (use it; never go beyond it):\n$context"
        val answer = provider.chat(prompt, lines(clean))
        // Spans the first '[' to the last ']', so a plain answer holding a placeholder like [time]
        // also qualifies, fails JSON parsing and falls to the line path.
        val from = answer.indexOf('[')
        val to = answer.lastIndexOf(']')
        // A JSON array first; failing that, one suggestion per line.
        val suggestions =
            (
                if (from >= 0 && from < to) {
                    // An array that parses gives a list even when it holds no strings, so the line
                    // path is skipped and the empty check below throws.
                    runCatching {
                        val array = JSONArray(answer.substring(from, to + 1))
                        (0 until array.length()).mapNotNull { array.opt(it) as? String }
                    }.getOrNull()
                } else {
                    null
                }
            ) ?: answer.lines()
                .map { it.trim().trimStart('-', '*', '•').replace(Regex("^\\d+[.)]\\s*"), "").trim().trim('"') }
                .filter { it.isNotEmpty() && !it.startsWith("```") }
        val result = suggestions.map { it.trim().take(320) }
            .filter { it.isNotEmpty() }.distinct().take(3)
        if (result.isEmpty()) {
            throw AiError("provider", "The AI service's answer had no suggestions")
        }
        return result
    }

    internal fun lines(history: List<AiText>) =
        history.joinToString("\n") { "${if (it.mine) "Me" else "Them"}: ${masked(it.body)}" }

    /**
     * Cuts to 400 characters before masking, so a number crossing the cut is matched only in its
     * kept part.
     */
    fun masked(body: String): String =
        body.take(400).replace(LONG_NUMBER, "[number]")
}
