/*
 * Moves a Material 3 drawer state when invoked inside a coroutine, suspending until that move
 * finishes.
 */
package app.zenvavan.android

import androidx.compose.material3.DrawerState
import kotlinx.coroutines.CoroutineScope

/**
 * The scope argument is never read; the drawer state is the only target.
 */
class DrawerMove(private val drawer: DrawerState, private val kind: Int) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // Kind 10 opens the drawer; every other kind closes it.
        if (kind == 10) {
            drawer.open()
        } else {
            drawer.close()
        }
    }
}
