/*
 * Holds NotesFromDialog's five arguments and passes them through unchanged when it is invoked as a
 * composable.
 */
package app.zenvavan.android.ui

import androidx.compose.runtime.Composable
import app.zenvavan.android.ai.AiNote

internal class NotesFromDialogRestart(
    private val room: Int,
    private val chars: Int,
    private val ask: (NotesSource, (List<AiNote>?, String?) -> Unit) -> Unit,
    private val onDismiss: () -> Unit,
    private val onPicked: (List<AiNote>) -> Unit,
) {

    @Composable
    operator fun invoke() {
        NotesFromDialog(room, chars, ask, onDismiss, onPicked)
    }
}
