/*
 * Handles one drawer menu entry, chosen by classId. Each branch launches a coroutine that
 * DrawerMove builds from drawerState, then sets pageState to the matching
 * AppActivitySub page. launch returns without waiting, so the page switches without waiting for
 * the coroutine to finish. Both steps happen on every call.
 */
package app.zenvavan.android

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class AppActivityDrawerAction(
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
    private val pageState: MutableState<Any?>,
    private val classId: Int
) : Function0<Unit> {
    override fun invoke(): Unit {
        when(classId) {
            0 -> {
                // The navigation id is always classId plus 3. For example, classId 2 uses id 5 and
                // opens LABELS.
                val close = DrawerMove(drawerState, 3)
                scope.launch(block = close)
                val pages = AppActivitySub.AI
                pageState.value = pages
            }
            1 -> {
                val usage = DrawerMove(drawerState, 4)
                scope.launch(block = usage)
                val pages = AppActivitySub.USAGE
                pageState.value = pages
            }
            2 -> {
                val labels = DrawerMove(drawerState, 5)
                scope.launch(block = labels)
                val pages = AppActivitySub.LABELS
                pageState.value = pages
            }
            3 -> {
                val knowledge = DrawerMove(drawerState, 6)
                scope.launch(block = knowledge)
                val pages = AppActivitySub.KNOWLEDGE
                pageState.value = pages
            }
            4 -> {
                val recordings = DrawerMove(drawerState, 7)
                scope.launch(block = recordings)
                val pages = AppActivitySub.RECORDINGS
                pageState.value = pages
            }
            5 -> {
                val org = DrawerMove(drawerState, 8)
                scope.launch(block = org)
                val pages = AppActivitySub.ORG
                pageState.value = pages
            }
            else -> {
                // The default branch catches classId 6 and above, as well as negative values, so
                // all of them open PERF with id 9.
                val performanceAndPersistence =
                    DrawerMove(drawerState, 9)
                scope.launch(block = performanceAndPersistence)
                val pages = AppActivitySub.PERF
                pageState.value = pages
            }
        }
    }
}
