/*
 * Models the heard check as an immutable State; the companion's functions read it or return
 * modified copies, and toJson turns it into a JSON string.
 */
package app.zenvavan.android

import org.json.JSONArray
import org.json.JSONObject

/**
 * Tracks, per host, whether the user answered yes or no to the "were you heard" question
 * and which hosts still have an open question.
 */
internal abstract class HeardCheck {
    internal data class State(
        val yes: Set<Int> = emptySet(),
        val no: Set<Int> = emptySet(),
        val asks: Map<Int, Int> = emptyMap(),       // host -> asks; a host is open only while this is above zero
        val done: Boolean = false,
    ) {
        /**
         * Answers are sorted so equal states always produce the same text, and host keys become
         * strings because JSON object keys must be strings.
         */
        internal fun toJson(): String = JSONObject()
            .put("yes", JSONArray(yes.sorted())).put("no", JSONArray(no.sorted()))
            .put("asks", JSONObject().apply { asks.forEach { (h, d) -> put(h.toString(), d) } })
            .put("done", done).toString()
    }

    /**
     * Example: with asks {4: 1} and no answers, open(state, 4) is true. answered(state, 4, true)
     * makes it false, and done closes every host. answered leaves asks and done untouched.
     */
    companion object {
        val UNPROVEN = setOf("forwarding", "bgs", "root", "tag")

        val SKIPPABLE = setOf(5, 6, 7, 8, 9)

        /** True while [host] has been asked and has no answer yet. */
        fun open(state: State, host: Int): Boolean =
            !state.done &&
            (state.asks[host] ?: 0) > 0 &&
            host !in state.yes &&
            host !in state.no

        /** Records a yes or no for [host], clearing the opposite answer. */
        fun answered(state: State, host: Int, saidYes: Boolean): State =
            if (saidYes) state.copy(yes = state.yes + host, no = state.no - host)
            else state.copy(no = state.no + host, yes = state.yes - host)
    }
}
