/*
 * Calling it clears the Compose flag, then passes i - 1 to the wrapped function.
 */
package app.zenvavan.android.engine

import androidx.compose.runtime.MutableState

internal class UnplugCallback(private val function: (Int) -> Unit, private val i: Int, private val state: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        state.value = false
        function(i - 1)
    }
}
