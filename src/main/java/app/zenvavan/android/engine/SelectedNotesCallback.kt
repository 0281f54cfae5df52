/*
 * Calling it hands function at most i notes from list, in list order, whose ids are in the
 * selection as it stands at call time.
 */
package app.zenvavan.android.engine

import androidx.compose.runtime.State
import app.zenvavan.android.ai.AiNote

internal class SelectedNotesCallback(
    private val function: (List<AiNote>) -> Unit,
    private val list: List<AiNote>,
    private val i: Int,
    private val state: State<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        function(list.filter { note -> note.id in state.value }.take(i))
    }
}
