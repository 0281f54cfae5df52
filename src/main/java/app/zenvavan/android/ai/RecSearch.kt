/*
 * Holds call-log search criteria, where the defaults mean unset. active tells whether any
 * criterion is set. Hit locates a match, and NO_HIT is its empty value.
 */
package app.zenvavan.android.ai

/** Call-log search criteria. */
data class RecSearch(
    val q: String = "",
    val from: Long = 0,
    val to: Long = 0,
    val device: String? = null,
    val number: String? = null,
) {
    val active: Boolean
        get() = q.isNotBlank() || from > 0 || to > 0 || device != null || number != null
    /** Where the match is: which field + a snippet around it. */
    data class Hit(val where: String, val snip: String, val start: Int, val end: Int)

    companion object {
        val NO_HIT = Hit("", "", 0, 0)
    }
}
