/*
 * The notes dialog's Read: has ask read the site typed in text. The notes that come back go into
 * found, and those that fit room notes and chars characters are checked, in order; a failure's key
 * shows in error through errors, with fallback for unknown keys.
 */
package app.zenvavan.android

import androidx.compose.runtime.MutableState
import app.zenvavan.android.ai.AiNote
import app.zenvavan.android.ui.NotesSource

internal class AskNotesFromText(
    private val errors: Map<String, String>,
    private val text: MutableState<String>,
    private val error: MutableState<String?>,
    private val ask: (NotesSource, (List<AiNote>?, String?) -> Unit) -> Unit,
    private val working: MutableState<Boolean>,
    private val fallback: String,
    private val room: Int,
    private val chars: Int,
    private val found: MutableState<List<AiNote>?>,
    private val picked: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        working.value = true
        error.value = null
        ask(NotesSource.Site(text.value.trim())) { notes, failure ->
            working.value = false
            if (notes == null) {
                error.value = errors[failure] ?: fallback
                return@ask
            }
            found.value = notes
            val keep = LinkedHashSet<String>()
            var total = 0
            for (note in notes) {
                val size = note.title.length + note.body.length
                if (keep.size < room && total + size <= chars) {
                    keep.add(note.id)
                    total += size
                }
            }
            picked.value = keep
        }
    }
}
