/*
 * Builds the labeler prompt from a label list and maps the model's free answer back to one id. It
 * also checks operator lists before use. parse always falls back to other.
 */
package app.zenvavan.android.ai

/**
 * The two label lists: one for messages, one for contacts. Both are the
 * built-in categories plus custom ones with own explanations and own
 * names.
 */
object AiLabelSet {

    /** The built-in lists, without names or hints. */
    val MESSAGES: List<AiLabel> = AiLabels.LABELS.map { AiLabel(it) }
    val CONTACTS: List<AiLabel> = AiTags.TAGS.map { AiLabel(it) }

    // The one id pattern for every custom category: a word of lowercase
    // ASCII letters, digits and underscores, up to 24 characters.
    val ID = "[a-z0-9_]{1,24}".toRegex()

    /** The instruction for the labeler: [task], then the labels one a line, "other" last. */
    fun instructions(task: String, labels: List<AiLabel>, hints: Map<String, String>): String {
        // Moves other to the end while keeping the rest in order, so it sits next to the prompt's
        // closing fallback line.
        val ordered = labels.filter { it.id != "other" } + labels.filter { it.id == "other" }
        return task + " Answer with exactly one of these words, the word itself and nothing else, never one that isn't here:\n" +
            ordered.joinToString("\n") { label ->
                val hint = label.hint.ifEmpty { hints[label.id].orEmpty() }
                // A label's own hint wins over the hints map. With neither, only the id is listed,
                // as in spam rather than spam: unwanted ads.
                if (hint.isEmpty()) label.id else "${label.id}: $hint"
            } + "\nWhen none fits, answer other."
    }

    /** The first word of [answer] that is a label id, or "other". */
    fun parse(answer: String, labels: List<AiLabel>): String {
        val ids = labels.map { it.id }.toSet()
        // Lowercases the answer and splits it on any run of other characters. For example, "Label:
        // Spam." gives the words label, spam and an empty one, and spam wins if it is an id.
        return answer.lowercase()
            .split(Regex("[^a-z0-9_]+"))
            .firstOrNull { it in ids } ?: "other"
    }

    /**
     * Checks an operator-made list: 2–12 entries including "other",
     * unique valid ids, short names and hints, a name for every custom
     * label and no two names alike. Null when it is fine, "bad" otherwise.
     */
    fun problem(list: List<AiLabel>, builtIn: List<String>): String? {
        // Allows 2 to 12 entries; 13 or more fails.
        if (list.size < 2 || list.size >= 13) return "bad"
        if (list.none { it.id == "other" }) return "bad"
        if (list.map { it.id }.toSet().size != list.size) return "bad"
        if (list.any { !ID.matches(it.id) }) return "bad"
        if (list.any { it.name.length > 30 ||
            it.hint.length > 150 }) return "bad"
        // Ids outside builtIn count as custom and must carry a non-blank name.
        if (list.any { it.id !in builtIn &&
            it.name.isBlank() }) return "bad"
        // No two names may be the same, case aside.
        val names = list.filter { it.name.isNotBlank() }
            .map { it.name.lowercase() }
        // Blank names are left out, so several unnamed built-in labels never clash, while Sales
        // and sales do.
        if (names.toSet().size != names.size) return "bad"
        return null
    }
}
