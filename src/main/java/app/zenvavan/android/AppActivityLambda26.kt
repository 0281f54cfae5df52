/*
 * Updates two states together by classId; id 0 acts as a back step that closes any open sub-page
 * first (anything not NONE, null included) and only then returns the tab to HOME.
 */
package app.zenvavan.android

import androidx.compose.runtime.MutableState

class AppActivityLambda26(
    val state1: MutableState<Any?>,
    val state: MutableState<Any?>,
    val classId: Int
) : Function0<Unit> {
    override fun invoke() {
        when (classId) {
            0 -> {
                if (state1.value as AppActivitySub? !== AppActivitySub.NONE) state1.value = AppActivitySub.NONE else state.value = AppActivityTab.HOME
                return
            }
            1 -> {
                // Ids 1 and 2 differ only in the flag written; both clear state to an empty
                // string.
                state1.value = false
                state.value = ""
            }
            2 -> {
              state1.value = true
              state.value = ""
            }
            else -> {
              state1.value = null
              state.value = true
            }
        }
    }
}
