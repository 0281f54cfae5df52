/*
 * Forwards each Long id unchanged to the wrapped function, adding no behaviour.
 */
package app.zenvavan.android.ui

internal class LongForwardListener(
    private val function: (Long) -> Unit,
) : (Long) -> Unit {
    override fun invoke(id: Long) {
        function(id)
    }
}
