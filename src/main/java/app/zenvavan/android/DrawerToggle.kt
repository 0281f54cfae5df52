/*
 * Launches DrawerMove on the drawer state in the given scope without waiting for it; id 0
 * passes 0 as its last argument, any other id passes 10.
 */
package app.zenvavan.android

import androidx.compose.material3.DrawerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class DrawerToggle(
    val scope: CoroutineScope,
    val state: DrawerState,
    val classId: Int
) : Function0<Unit> {
    override fun invoke() {
        when (classId) {
            0 -> scope.launch(block = DrawerMove(state, 0))
            else -> scope.launch(block = DrawerMove(state, 10))
        }
    }
}
