/*
 * Formats use times as day strings and sums lists of uses into a JSONObject of totals.
 */
package app.zenvavan.android.ai

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import org.json.JSONObject

/**
 * Token use.
 */
object AiUsage {

    /** The day a use falls on, as a date - in whichever zone you ask about. */
    fun day(t: Long, zone: TimeZone): String {
        // A new formatter is made on each call, because SimpleDateFormat is not thread-safe.
        val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        fmt.timeZone = zone
        return fmt.format(Date(t))
    }

    /** Totals over uses: count, tokens, errors, cost and uses without a price. */
    fun sums(uses: List<AiUse>): org.json.JSONObject = org.json.JSONObject().apply {
        put("n", uses.size)
        // Sums as Long so that large totals do not overflow Int.
        put("in", uses.sumOf { it.tokensIn.toLong() })
        put("out", uses.sumOf { it.tokensOut.toLong() })
        put("cached", uses.sumOf { it.cachedIn.toLong() })
        val errors = uses.count { it.error != null }
        put("errors", errors)
        // A use with no cost adds 0.0.
        put("cost", uses.sumOf { it.cost ?: 0.0 })
        // A use counts as unpriced only if it has no price and some input or output tokens.
        val unpriced = uses.count { it.price == null && (it.tokensIn > 0 || it.tokensOut > 0) }
        put("unpriced", unpriced)
    }

    /** Who is spending this, kept per thread. */
    val who = ThreadLocal<String?>()
}
