/*
 * Draws the notes dialog body in one of four states, checked in order: no room, working, results
 * (empty or a checkable list), or the input form with a text field and a file button. found,
 * working, picked, text and error are MutableStates shared with the ask and file handlers, and
 * their writes choose the branch. Checking goes through toggle, which keeps picked within room ids
 * and chars characters. Any error appears below whichever branch is showing.
 */
package app.zenvavan.android.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zenvavan.android.AskNotesFromText
import app.zenvavan.android.ai.AiNote
import app.zenvavan.android.client.IosColors
import app.zenvavan.android.global.R

/** Checks or unchecks a note; a note is only checked while it fits the room and character limits. */
private fun toggle(room: Int, weight: Int, chars: Int, picked: MutableState<Set<String>>, note: AiNote) {
    // Works on a copy and assigns it back, because changing the set in place would not count as a
    // write to picked.
    val next = picked.value.toMutableSet()
    // remove returns false only when the note was not checked. A checked note is therefore always
    // unchecked, and only adding is limited.
    if (!next.remove(note.id)) {
        // weight holds only the notes already checked. Example: room 3, chars 500, weight 420, and
        // a note of 60 plus 30 characters gives 510, which is over 500, so the note stays
        // unchecked.
        if (next.size < room && weight + note.title.length + note.body.length <= chars) {
            next.add(note.id)
        }
    }
    picked.value = next
}

/**
 * room and chars are the limits on checked notes, and errors maps failure keys from ask to
 * messages, with fallback for unknown keys.
 */
internal class NotesFromDialogContent(
    private val room: Int,
    private val colors: IosColors,
    private val chars: Int,
    private val errors: Map<String, String>,
    private val ask: (NotesSource, (List<AiNote>?, String?) -> Unit) -> Unit,
    private val fallback: String,
    private val launcher: ManagedActivityResultLauncher<String, Uri?>,
    private val found: MutableState<List<AiNote>?>,
    private val working: MutableState<Boolean>,
    private val picked: MutableState<Set<String>>,
    private val text: MutableState<String>,
    private val error: MutableState<String?>,
) {

    @Composable
    operator fun invoke() {
        // Caps the dialog's height and scrolls the rest.
        val scroll = rememberScrollState()
        Column(
            modifier = Modifier.heightIn(max = 520.dp).verticalScroll(scroll),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // No room (zero or below) takes precedence over every other state, so nothing can be
            // asked or checked.
            if (room <= 0) {
                Text(stringResource(R.string.ai_notes_from_full, 20), color = colors.secondary)
            } else if (working.value) {
                Text(stringResource(R.string.ai_notes_from_working), color = colors.secondary)
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            } else {
                // A null found means nothing has come back yet, so the input form shows; an empty
                // list means the ask finished with no notes.
                val items = found.value
                if (items != null && items.isEmpty()) {
                    Text(stringResource(R.string.ai_notes_from_none), color = colors.secondary)
                } else if (items != null) {
                    // Shows how many notes were found, how many still fit, and the
                    // characters the checked ones take; each note can be toggled.
                    Text(
                        stringResource(R.string.ai_notes_from_found, items.size),
                        color = colors.label,
                    )
                    // The room line shows only when more notes came back than can be checked.
                    if (items.size > room) {
                        Text(
                            stringResource(R.string.ai_notes_from_room, room),
                            color = colors.secondary,
                            fontSize = 13.sp,
                        )
                    }
                    // Only ids that match an item count, so stale ids in picked add nothing.
                    // Example: checked notes of 40+200 and 10+50 give a weight of 300.
                    val taken = items.filter { it.id in picked.value }
                    val weight = taken.sumOf { it.title.length + it.body.length }
                    Text(
                        stringResource(R.string.ai_notes_from_chars, weight, chars),
                        color = colors.secondary,
                        fontSize = 13.sp,
                    )
                    // Content direction takes each text's direction from its own characters, so
                    // right-to-left notes align on the right.
                    val noteStyle = TextStyle(textDirection = TextDirection.Content)
                    items.forEach { note ->
                        Row(
                            modifier = Modifier.fillMaxWidth().clickable {
                                // The row and its checkbox both call toggle with the weight from
                                // this composition.
                                toggle(room, weight, chars, picked, note)
                            },
                            verticalAlignment = Alignment.Top,
                        ) {
                            Checkbox(
                                checked = note.id in picked.value,
                                onCheckedChange = {
                                    toggle(room, weight, chars, picked, note)
                                },
                            )
                            Column(
                                modifier = Modifier.padding(top = 12.dp),
                                horizontalAlignment = Alignment.Start,
                            ) {
                                // Only empty titles are left out; a title of spaces still gets a
                                // line.
                                if (note.title.isNotEmpty()) {
                                    Text(
                                        note.title,
                                        modifier = Modifier.fillMaxWidth(),
                                        color = colors.label,
                                        fontSize = 15.sp,
                                        style = noteStyle,
                                    )
                                }
                                Text(
                                    note.body,
                                    modifier = Modifier.fillMaxWidth(),
                                    color = colors.secondary,
                                    fontSize = 13.sp,
                                    lineHeight = 18.sp,
                                    style = noteStyle,
                                )
                            }
                        }
                    }
                } else {
                    // A single-line field with the URL keyboard; every edit goes straight into
                    // text.
                    OutlinedTextField(
                        value = text.value,
                        onValueChange = { text.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = textFieldLabel,
                        placeholder = textFieldPlaceholder,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                        singleLine = true,
                    )
                    // Text made only of whitespace keeps Ask disabled.
                    val empty = text.value.isBlank()
                    // Rebuilt only when errors, ask, fallback, room or chars change; text and the
                    // other states are passed in as state objects.
                    val askText = remember(errors, ask, fallback, room, chars) {
                        AskNotesFromText(errors, text, error, ask, working, fallback, room, chars, found, picked)
                    }
                    Button(onClick = askText, enabled = !empty, content = askButtonLabel)
                    // Keyed on launcher, so a new launcher gets a new handler.
                    val pickFile = remember(launcher) { LaunchNotesPicker(launcher) }
                    OutlinedButton(onClick = pickFile, content = pickFileButtonLabel)
                    Text(
                        stringResource(R.string.ai_notes_from_types),
                        color = colors.secondary,
                        fontSize = 13.sp,
                        lineHeight = 18.sp,
                    )
                }
            }
            // Shown below whichever branch is active, including the results and the input form.
            error.value?.let { Text(it, color = colors.red, fontSize = 13.sp) }
        }
    }
}

private val textFieldLabel: @Composable () -> Unit = { Text(stringResource(R.string.ai_notes_from_site)) }
private val textFieldPlaceholder: @Composable () -> Unit = { Text("https://") }
private val askButtonLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.ai_notes_from_ask)) }
private val pickFileButtonLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.ai_notes_from_file)) }

/** Opens the file picker for any type of file. */
private class LaunchNotesPicker(private val launcher: ManagedActivityResultLauncher<String, Uri?>) : () -> Unit {
    override fun invoke() = launcher.launch("*/*")
}
