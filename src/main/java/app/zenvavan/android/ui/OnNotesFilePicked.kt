/*
 * Handles a picked file's Uri by reading it on the IO dispatcher and, if that works, passing its
 * name and text to ask as a file source. working and error track progress, and failure keys map
 * through errors to a message, using fallback for unknown keys. On success the notes go into
 * found, and picked is preset under the same room and chars limits that toggle applies.
 */
package app.zenvavan.android.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import app.zenvavan.android.ai.AiNote
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class OnNotesFilePicked(
    private val scope: CoroutineScope,
    private val working: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val errors: Map<String, String>,
    private val fallback: String,
    private val context: Context,
    private val ask: (NotesSource, (List<AiNote>?, String?) -> Unit) -> Unit,
    private val room: Int,
    private val chars: Int,
    private val found: MutableState<List<AiNote>?>,
    private val picked: MutableState<Set<String>>,
) : (Uri?) -> Unit {
    override fun invoke(uri: Uri?) {
        // A null Uri leaves every state as it was.
        if (uri == null) return
        working.value = true
        error.value = null
        scope.launch {
            // Reads the file off the main thread: the name and text, or an error key.
            val (read, failure) = withContext(Dispatchers.IO) { readNotesFile(context, uri) }
            if (failure != null) {
                working.value = false
                error.value = errors[failure] ?: fallback
            } else {
                // Relies on read being set whenever failure is null; the !! throws otherwise.
                val (name, content) = read!!
                val src = NotesSource.File(name, content)
                working.value = true
                error.value = null
                ask(src) { notes, askFailure ->
                    working.value = false
                    if (notes == null) {
                        error.value = errors[askFailure] ?: fallback
                    } else {
                        found.value = notes
                        // Pre-check the notes that still fit the room and character limits, in order.
                        val keep = LinkedHashSet<String>()
                        var total = 0
                        notes.forEach { note ->
                            val size = note.title.length + note.body.length
                            // A note that does not fit is skipped, but later ones are still tried.
                            // Example: room 2, chars 100, sizes 60, 50, 30 keep the first and
                            // third, since 60 fits, 110 passes 100, and 90 fits.
                            if (keep.size < room && total + size <= chars) {
                                keep.add(note.id)
                                total += size
                            }
                        }
                        // The LinkedHashSet keeps the ids in the notes' order.
                        picked.value = keep
                    }
                }
            }
        }
    }
}
