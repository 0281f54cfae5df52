/*
 * Renders one Material3 Text inside a composable lambda and picks its string by kind. Kinds 0 and
 * 1 resolve value as a resource id. Every other kind formats value into the survey_seconds
 * resource. Each branch runs its body only when the composer says it must; otherwise
 * skipToGroupEnd keeps the text emitted earlier.
 */
package app.zenvavan.android.ui

import androidx.compose.material3.TextKt
import androidx.compose.runtime.ComposerImpl
import androidx.core.os.BundleKt

import app.zenvavan.android.global.R

/** Kinds 0 and 1 show the string resource [value]; any other kind shows [value] in the survey seconds text. */
class PerformanceScreenTextLambda(
    private val value: Int,
    private val kind: Int,
) : Function2<ComposerImpl, Int, Unit> {
    override fun invoke(
        composer: ComposerImpl,
        changed: Int
    ): Unit = when (kind) {
            // Branches 0 and 1 make the same call, so for these kinds value must be a valid string
            // resource id, or the resource lookup fails.
            0 ->
                if (composer.shouldExecute(changed and 1, changed and 3 != 2)) {
                    TextKt.Text__4IGK_g(
                        BundleKt.stringResource(
                            value,
                            composer,
                        ),
                        null,
                        0L,
                        0L,
                        null,
                        null,
                        0L,
                        null,
                        0L,
                        0,
                        false,
                        0,
                        0,
                        null,
                        composer,
                        0,
                        0,
                        131070,
                    )
                } else {
                    // Skipping moves the composer past this group, so the Text composed earlier
                    // stays as it was.
                    composer.skipToGroupEnd()
                }

            1 ->
                if (composer.shouldExecute(changed and 1, changed and 3 != 2)) {
                    TextKt.Text__4IGK_g(
                        BundleKt.stringResource(
                            value,
                            composer,
                        ),
                        null,
                        0L,
                        0L,
                        null,
                        null,
                        0L,
                        null,
                        0L,
                        0,
                        false,
                        0,
                        0,
                        null,
                        composer,
                        0,
                        0,
                        131070,
                    )
                } else {
                    composer.skipToGroupEnd()
                }

            else ->
                if (composer.shouldExecute(changed and 1, changed and 3 != 2)) {
                    // Here value is not a resource id but the single format argument, e.g. value
                    // 30 is boxed into arrayOf(30) and substituted into survey_seconds.
                    TextKt.Text__4IGK_g(
                        BundleKt.stringResource(
                            R.string.survey_seconds,
                            arrayOf(value),
                            composer,
                        ),
                        null,
                        0L,
                        0L,
                        null,
                        null,
                        0L,
                        null,
                        0L,
                        0,
                        false,
                        0,
                        0,
                        null,
                        composer,
                        0,
                        0,
                        131070,
                    )
                } else {
                    composer.skipToGroupEnd()
                }
        }
}
