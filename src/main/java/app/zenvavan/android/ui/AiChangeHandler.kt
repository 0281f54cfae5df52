/*
 * Applies an AI change to the store and reports the outcome through the done callback. Done
 * receives null when the change was applied, or the store's error string otherwise. A trace event
 * is recorded only on success.
 */
package app.zenvavan.android.ui

import androidx.tracing.Trace

import app.zenvavan.android.BridgeService
import app.zenvavan.android.ai.AiChange
import app.zenvavan.android.ai.AiStore

internal class AiChangeHandler(
    private val store: AiStore,
    private val classId: Int,
) : (AiChange, (String?) -> Unit) -> Unit {
    override fun invoke(change: AiChange, done: (String?) -> Unit) {
        when (classId) {
            0 -> {
                val changes = AiStore.changes
                // A null result means the change was applied
                val err = store.apply(change, false)
                // Trace.aiChanged runs only after a successful apply and never after an error.
                if (err == null) {
                    val dndChanges = BridgeService.dndChanges
                    Trace.aiChanged()
                }
                // Done is called exactly once on every path, whether apply succeeded or failed.
                done(err)
            }
            else -> {
                val changes = AiStore.changes
                val err = store.apply(change, false)
                if (err == null) {
                    val dndChanges = BridgeService.dndChanges
                    Trace.aiChanged()
                }
                done(err)
            }
        }
    }
}
