/*
 * Composes a modal drawer sheet filled with colors.grouped, whose content is a remembered
 * GuideLambda10 built from the scope, drawer state, state1 and drawerFlag. When the composer
 * allows skipping, nothing is emitted and the group is skipped to its end.
 */
package app.zenvavan.android

import androidx.compose.material3.DrawerState
import androidx.compose.material3.ModalDrawerSheet_afqeVBk
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda
import app.zenvavan.android.client.IosColors
import app.zenvavan.android.ui.GuideLambda10
import kotlinx.coroutines.CoroutineScope

class AppActivityLambda16(
    val colors: IosColors,
    val scope: CoroutineScope,
    val state: DrawerState,
    val state1: MutableState<Any?>,
    val drawerFlag: Boolean
) : Function2<ComposerImpl, Int, Unit> {
    override fun invoke(component: ComposerImpl, intValue: Int) {
        // The changed test is intValue and 3 != 2: for intValue 6 the low bits are 2, so false is
        // passed; for 3 they are 3, so true.
        if (component.shouldExecute(intValue and 1, intValue and 3 != 2)) {
            ModalDrawerSheet_afqeVBk(
                0.0f,
                0x180000,
                colors.grouped,
                0L,
                null,
                component,
                rememberComposableLambda(-1043228895, GuideLambda10(scope, state, state1, drawerFlag), component),
                null,
                null
            )
        } else {
            component.skipToGroupEnd()
        }
    }
}
