/*
 * Applies a UI value to two Compose states, with the branch chosen by classId at construction. The
 * value is cast to the type each branch expects, so a value of another type throws
 * ClassCastException before any state changes. Branch 0 stores an int and moves to the GUIDE page.
 * Branch 1 clears the value and uses the search itself as the page.
 */
package app.zenvavan.android

import androidx.compose.runtime.MutableState

import app.zenvavan.android.ai.RecSearch

class AppActivityValueSetter(
    private val valueState: MutableState<Any?>,
    private val pageState: MutableState<Any?>,
    private val classId: Int
) : Function1<Any?, Unit> {
    override fun invoke(value: Any?): Unit {
        when (classId) {
            0 -> {
                val intValue = value as Int
                valueState.value = intValue
                val pages = AppActivitySub.GUIDE
                pageState.value = pages
            }
            1 -> {
                val search = value as RecSearch
                valueState.value = null
                pageState.value = search
            }
            else -> {
                val bool = value as Boolean
                valueState.value = bool
                // pageState changes only on true. A false value updates valueState and leaves the
                // page as it was.
                if (bool) {
                    val pages = Devices.PERMISSIONS
                    pageState.value = pages.toSet()
                }
            }
        }
    }
}
