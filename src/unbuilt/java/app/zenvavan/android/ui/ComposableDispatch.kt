/*
 * Wraps a composable lambda so it runs only when the composer must execute it; otherwise the
 * composer skips to the group end.
 */
package app.zenvavan.android.ui

import androidx.compose.runtime.Composer

/** Runs [content] unless the composer may skip this group. */
internal class ComposableDispatch(
    private val content: Function2<Composer, Int, Unit>,
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        composer: Composer,
        changed: Int,
    ) {
        // A result of (changed and 3) != 2 marks inputs as possibly changed, and bit 0 is passed
        // as the second flag.
        if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
            content(composer, 0)
        } else {
            composer.skipToGroupEnd()
        }
    }
}
