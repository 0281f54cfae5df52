/*
 * Supplies the content of a lazy list item. The variant chosen at construction selects StatusCard
 * for 0 and PairingCard for any other value, and both get the same state. Each branch composes
 * only when shouldExecute allows it; otherwise skipToGroupEnd keeps the earlier output.
 */
package app.zenvavan.android.ui

import androidx.compose.foundation.lazy.LazyItemScopeImpl
import androidx.compose.runtime.ComposerImpl

class HomeScreenLambda2(val state: AppState, val variant: Int) :
    Function3<LazyItemScopeImpl, ComposerImpl, Int, Unit> {
    override fun invoke(item: LazyItemScopeImpl, composer: ComposerImpl, changed: Int) {
        when (variant) {
            0x00000000 -> {
                if (composer.shouldExecute(changed and 0x00000001, (changed and 0x00000011) != 16)) {
                    StatusCard(state, composer, 0)
                } else {
                    composer.skipToGroupEnd()
                }
            }

            else -> {
                if (composer.shouldExecute(changed and 0x00000001, (changed and 0x00000011) != 16)) {
                    PairingCard(state, composer, 0)
                } else {
                    composer.skipToGroupEnd()
                }
            }
        }
    }
}
