/*
 * Save actions for three editing dialogs, each run as a no-argument callback. Every constructor
 * stores its arguments in shared slots and fixes classId: the note constructor uses 0, the labels
 * constructor 1 and the device-row constructor 2. Branches 0 and 1 first set the state slot to
 * null. Branch 0 then reports the new notes list through onChange, and branch 1 the label list
 * (the contact tags when its flag is set) under its key. Branch 2 sends only the device settings that differ from the row
 * and then closes.
 */
package app.zenvavan.android.ui

import androidx.compose.runtime.MutableState
import app.zenvavan.android.BridgeService
import app.zenvavan.android.BridgeServiceJob
import app.zenvavan.android.BridgeServiceLambda155
import app.zenvavan.android.BridgeServiceExternalSyntheticLambda195
import app.zenvavan.android.ai.AiBiz
import app.zenvavan.android.ai.AiChange
import app.zenvavan.android.ai.AiLabel
import app.zenvavan.android.ai.AiNote

class AiBizFormKtExternalSyntheticLambda40 private constructor(
    val classId: Int,
    val first: Any?,
    val second: Any?,
    val flag: Boolean,
    val third: Any?,
    val state: MutableState<Any?>,
    val state1: MutableState<Any?>,
    val extra: Any?
) : Function0<Unit> {

    constructor(
        state: MutableState<*>,
        state1: MutableState<*>,
        state2: MutableState<*>,
        biz: AiBiz,
        note: AiNote,
        function: Function2<*, *, *>,
        replace: Boolean
    ) : this(0, note, function, replace, biz, state as MutableState<Any?>, state1 as MutableState<Any?>, state2)

    constructor(
        save: Boolean,
        row: BridgeService.DeviceRow,
        perHour: Int?,
        function: Function1<*, *>,
        state: MutableState<*>,
        state1: MutableState<*>,
        state2: MutableState<*>
    ) : this(2, row, perHour, save, function, state as MutableState<Any?>, state1 as MutableState<Any?>, state2)

    constructor(
        save: Boolean,
        list: ArrayList<*>,
        state: MutableState<*>,
        function: Function2<*, *, *>,
        state1: MutableState<*>,
        map: Map<*, *>,
        s: String
    ) : this(1, list, function, save, map, state as MutableState<Any?>, state1 as MutableState<Any?>, s)

    override fun invoke() {
        when (classId) {
            0 -> {
                val aiNote = first as AiNote
                val onChange = second as (String, AiChange) -> Unit
                val saving = flag
                val biz = third as AiBiz
                val editingId = state
                val savedId = state1
                val dialogTitle = extra as MutableState<Any?>
                editingId.value = null
                val editId = aiNote.id
                // The new note keeps the id of the note being edited and takes trimmed text from
                // state1 and extra, so "  a " is stored as "a".
                val newNote = AiNote(editId, (savedId.value as String).trim(), (dialogTitle.value as String).trim())
                val notes = if (saving) {
                    // With the flag set, the note with the same id is replaced in place; if no id
                    // matches, the list comes back with the same contents. Without the flag, the
                    // new note is appended.
                    biz.notes.map { n -> if (n.id == editId) newNote else n }
                } else {
                    biz.notes + newNote
                }
                onChange("notes", AiChange(notes = notes))
            }
            1 -> {
                val saving = flag
                val items = first as List<AiLabel>
                val editingId = state
                val onChange = second as (String, AiChange) -> Unit
                val savedId = state1
                val quickFields = third as Map<String, AiChange?>
                val dialogTitle = extra as String
                editingId.value = null
                onChange(dialogTitle, if (saving) AiChange(tags = items) else AiChange(labels = items))
            }
            else -> {
                val saving = flag
                val row = first as BridgeService.DeviceRow
                val parsedPerHour = second as Int?
                val onClose = third as (String?) -> Unit
                val draftAlias = state
                val draftManager = state1
                val draftPerms = extra as MutableState<Any?>
                if (saving) {
                    // A null alias counts as an empty string, so an empty draft against a row with
                    // no alias sends nothing.
                    if (draftAlias.value as String != (row.alias ?: "")) {
                        val instance = BridgeService.instance
                        // Each update fetches BridgeService.instance again and is dropped when it
                        // is null.
                        if (instance != null) {
                            instance.bridge.execute(
                                BridgeServiceJob(instance, row.id!!, draftAlias.value as String, 8)
                            )
                        }
                    }
                    // Manager and permissions travel in one request, sent when either of them
                    // differs from the row.
                    if (draftManager.value as Boolean != row.manager || draftPerms.value as Set<*> != row.perms) {
                        val manager = draftManager.value as Boolean
                        val perms = draftPerms.value as Set<String>
                        val instance = BridgeService.instance
                        if (instance != null) {
                            instance.bridge.execute(
                                BridgeServiceLambda155(instance, row.id!!, manager, perms)
                            )
                        }
                    }
                    // A null parsedPerHour never causes a request, and a value equal to the row's
                    // is skipped too.
                    if (parsedPerHour != null && parsedPerHour != row.aiPerHour) {
                        val instance = BridgeService.instance
                        if (instance != null) {
                            instance.bridge.execute(
                                BridgeServiceExternalSyntheticLambda195(instance, row.id!!, parsedPerHour, 2)
                            )
                        }
                    }
                }
                // onClose(null) runs whether or not the flag was set, so closing without saving
                // takes this same path.
                onClose(null)
            }
        }
    }
}
