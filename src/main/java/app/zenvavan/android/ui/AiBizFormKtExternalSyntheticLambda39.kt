/*
 * Applies a value passed at call time at a fixed index: set membership, a capped text edit in a
 * list state, or inserting a stored collection into a given list.
 */
package app.zenvavan.android.ui

import androidx.compose.runtime.MutableState

class AiBizFormKtExternalSyntheticLambda39(
    val index: Int,
    val classId: Int,
    val target: Any?
) : Function1<Any?, Any?> {

    constructor(state: MutableState<*>, index: Int) : this(index, 1, state)

    override fun invoke(p1: Any?): Any? {
        when (classId) {
            0 -> {
                val state = target as MutableState<Set<Int>>
                val flag = p1 as Boolean
                state.value = if (flag) state.value + index else state.value - index
                return Unit
            }
            1 -> {
                val state = target as MutableState<List<String>>
                val text = p1 as String
                // Input longer than 20 characters is cut to its first 20. The list is copied and
                // reassigned so the state receives a new object, and an index past the end throws.
                val newValue = text.take(20)
                val list = state.value.toMutableList()
                list[index] = newValue
                state.value = list
                return Unit
            }
            else -> {
                val collection = target as Collection<String>
                val list = p1 as MutableList<String>
                return list.addAll(index, collection)
            }
        }
    }
}
