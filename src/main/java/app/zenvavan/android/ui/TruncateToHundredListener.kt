/*
 * Wraps a string setter so it only ever receives the first 100 characters.
 */
package app.zenvavan.android.ui

internal class TruncateToHundredListener(
    private val setter: (String) -> Unit,
) : (String) -> Unit {
    override fun invoke(it: String) = setter(it.take(100))
}
