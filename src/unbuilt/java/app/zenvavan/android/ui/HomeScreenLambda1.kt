/*
 * Restart callback for HomeScreen: when invoked, it runs HomeScreen again with the state, items,
 * padding and click handler captured at construction, and passes the stored flags with their
 * lowest bit set.
 */
package app.zenvavan.android.ui

import androidx.compose.foundation.layout.PaddingValuesImpl
import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl

class HomeScreenLambda1(
    val state: AppState,
    val items: List<*>,
    val padding: PaddingValuesImpl,
    val onClick: () -> Unit,
    val flags: Int,
) : Function2<ComposerImpl, Int, Unit> {
    override fun invoke(composer: ComposerImpl, changed: Int) =
        HomeScreen(
            state,
            items,
            padding,
            onClick,
            composer,
            AnchoredGroupPath.updateChangedFlags(flags or 1),
        )
}
