/*
 * Supplies composable bodies for the activity, casting its two arguments to the composer and the
 * changed-flags int. Branch 0 wraps a remembered lambda of branch 4 in ZenvavanTheme, so Root is
 * drawn inside the theme. Branches 1 and 4 call App or Root with flags 0. Branches 2, 3 and the
 * default call Root or App with updateChangedFlags(1) and make no skip check.
 */
package app.zenvavan.android

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.updateChangedFlags

import app.zenvavan.android.ui.ZenvavanTheme

class AppActivityContent(
    private val activity: AppActivity,
    private val classId: Int
) : Function2<Any?, Any?, Unit> {
    override fun invoke(p1: Any?, p2: Any?): Unit {
        val composer = p1 as ComposerImpl
        val int = p2 as Int
        when(classId) {
            0 -> {
                // The body runs only when shouldExecute agrees for these flags. Otherwise
                // skipToGroupEnd skips the body and keeps the composer's groups balanced.
                if (composer.shouldExecute(int and 1, (int and 3) != 2)) {
                    val composable = rememberComposableLambda(
                        39136292,
                        AppActivityContent(activity, 4),
                        composer
                    )
                    ZenvavanTheme(composable, composer, 6)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            1 -> {
                if (composer.shouldExecute(int and 1, (int and 3) != 2)) {
                    activity.App(0, composer)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            2 -> {
                activity.Root(updateChangedFlags(1), composer)
            }
            3 -> {
                activity.App(updateChangedFlags(1), composer)
            }
            4 -> {
                if (composer.shouldExecute(int and 1, (int and 3) != 2)) {
                    activity.Root(0, composer)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            else -> {
                activity.Root(updateChangedFlags(1), composer)
            }
        }
    }
}
