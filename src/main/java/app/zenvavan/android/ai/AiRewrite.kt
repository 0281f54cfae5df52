/*
 * Rewrites a draft through an AI provider in one of three modes, keeping its numbers away from the
 * provider. ask validates with problem and swaps each digit run for a numbered mark through
 * masked. It then sends mode-specific instructions and puts the kept digits back wherever the
 * answer still carries their marks.
 */
package app.zenvavan.android.ai

/**
 * Rewriting a draft: fixing it, making it formal, translating it.
 *
 * Each number is replaced by a mark and put back once the answer comes.
 */
object AiRewrite {
    /**
     * problem rejects any other mode, which is why the else branch in ask can treat every
     * remaining mode as translate.
     */
    val MODES = setOf("fix", "formal", "translate")
    /**
     * The English names go into the translate prompt; the keys are the codes problem accepts.
     */
    val LANGUAGES =
        linkedMapOf(
            "en" to "English",
            "fa" to "Persian",
            "ar" to "Arabic",
            "tr" to "Turkish",
            "de" to "German",
            "fr" to "French",
            "ru" to "Russian",
            "zh" to "Chinese (Simplified)",
        )

    /** Each language by its own name. */
    val NATIVE_NAMES =
        linkedMapOf(
            "en" to "English",
            "fa" to "\u0641\u0627\u0631\u0633\u06cc",
            "ar" to "\u0627\u0644\u0639\u0631\u0628\u064a\u0629",
            "tr" to "T\u00fcrk\u00e7e",
            "de" to "Deutsch",
            "fr" to "Fran\u00e7ais",
            "ru" to "\u0420\u0443\u0441\u0441\u043a\u0438\u0439",
            "zh" to "\u4e2d\u6587",
        )

    fun ask(
        provider: AiProvider,
        mode: String,
        language: String?,
        text: String,
    ): String {
        val error = problem(mode, language, text)
        if (error != null) throw AiError(error, "Not a rewrite this version does")
        val (body, marks) = masked(text)
        // language!! cannot fail in the translate branch because problem has already required it
        // to be a key of LANGUAGES.
        val rule =
            when (mode) {
                "fix" ->
                    "Correct the spelling, grammar and punctuation of the " +
                        "user's draft text message. Keep its language, meaning, " +
                        "tone and length; change nothing else."
                "formal" ->
                    "Rewrite the user's draft text message so it is polite and " +
                        "professional, as a business writes to a customer. " +
                        "Keep its language and meaning, and keep it short."
                else ->
                    "Translate the user's draft text message into " +
                        "${LANGUAGES.getValue(language!!)}. Keep its meaning and tone."
            }
        val prompt =
            "$rule Marks like [[1]] stand for numbers kept aside: keep each " +
                "exactly as it is, where it belongs. Answer with the new text " +
                "only, with no quotes, notes or explanation."
        val answer =
            provider.chat(prompt, body).trim().removeSurrounding("\"").trim()
        // With marks ["1234 5678"], "Call [[1]]" becomes "Call 1234 5678"; a mark with no entry,
        // such as [[2]] here, stays as written. The 2000 cap applies after restoring.
        val out =
            MARK.replace(answer) { match ->
                marks.getOrNull(match.groupValues[1].toInt() - 1) ?: match.value
            }.take(2000)
        if (out.isEmpty()) throw AiError("provider", "The AI service's answer was empty")
        return out
    }

    /** The draft, with every number held aside behind its mark. */
    fun masked(text: String): Pair<String, List<String>> {
        val marks = mutableListOf<String>()
        // Trims and caps at 2000 characters first, then numbers marks from 1 in order of
        // appearance, so mark n is marks[n - 1].
        val body =
            AiReplies.LONG_NUMBER.replace(text.trim().take(2000)) { match ->
                marks += match.value
                "[[${marks.size}]]"
            }
        return body to marks
    }

    /** What is wrong with the ask, or null when all is well. */
    fun problem(
        mode: String,
        language: String?,
        text: String,
    ): String? =
        when {
            mode !in MODES || (mode == "translate" && language !in LANGUAGES) -> "provider"
            text.isBlank() -> "empty"
            else -> null
        }

    val MARK = Regex("""\[\[(\d{1,3})]]""")
}
