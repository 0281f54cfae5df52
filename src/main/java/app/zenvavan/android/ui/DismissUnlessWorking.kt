/*
 * Two dismiss callbacks share the working flag: one ignores dismiss while working is true, and the
 * other clears the flag first and always dismisses.
 */
package app.zenvavan.android.ui

import androidx.compose.runtime.MutableState

internal class DismissUnlessWorking(private val onDismiss: () -> Unit, private val working: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        // Ignored while a read is running.
        if (!working.value) onDismiss()
    }
}

internal class StopWaitingAndDismiss(private val onDismiss: () -> Unit, private val working: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        working.value = false
        onDismiss()
    }
}
