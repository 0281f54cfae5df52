/*
 * Runs one of three actions bound to a fixed index: toggle that index in a set state, look up the
 * text line at that offset, or write the index into an int state.
 */
package app.zenvavan.android.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ParcelableSnapshotMutableIntState
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.input.GapBuffer

class AiBizFormKtExternalSyntheticLambda38 private constructor(
    val classId: Int,
    val index: Int,
    val target: Any?
) : Function0<Any?> {

    constructor(index: Int, state: MutableState<*>, classId: Int) : this(classId, index, state)

    constructor(buffer: GapBuffer, index: Int) : this(1, index, buffer)

    override fun invoke(): Any? {
        when (classId) {
            0 -> {
                val state = target as MutableState<Set<Int>>
                val set = state.value
                // Removes the index if present and otherwise adds it: {1, 3} with index 3 becomes
                // {1}, and with index 2 becomes {1, 2, 3}.
                state.value = if (set.contains(index)) state.value - index else state.value + index
                return Unit
            }
            1 -> {
                val textResult = (target as GapBuffer).buffer as TextLayoutResult
                return textResult.multiParagraph.getLineForOffset(index)
            }
            else -> {
                (target as ParcelableSnapshotMutableIntState).intValue = index
                return Unit
            }
        }
    }
}
