/*
 * Shows one piece of composable content chosen by classId, mostly a Text of the stored string.
 * invoke receives the composer and an Int of change flags. Most branches ask the composer whether
 * to run and, if not, skip to the end of their group. Branches 3, 6 and 7 always call their
 * composable with fresh flags. Branch 8 shows a string resource with the stored string filled in.
 */
package app.zenvavan.android.ui

import androidx.compose.material3.TextKt
import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import androidx.core.os.BundleKt
import app.zenvavan.android.global.R

class AiBizFormKtExternalSyntheticLambda32(
    val classId: Int,
    val text: String
) : Function2<Any?, Any?, Unit> {

    // The first argument only sets this constructor apart and is not stored.
    constructor(unused: Int, classId: Int, text: String) : this(classId, text)

    /**
     * p1 must be a ComposerImpl and p2 an Int, or the casts throw. Any classId outside 0 to 8
     * takes the else branch, which draws the same Text as branch 0.
     */
    override fun invoke(p1: Any?, p2: Any?) {
        when (classId) {
            0 -> {
                val composer = p1 as ComposerImpl
                val flag = p2 as Int
                val arg = text
                // The boolean passed is false only when the low two bits of the flag equal 2: flag
                // 2 gives false, and flags 1 and 3 give true. When shouldExecute returns false,
                // the only call is skipToGroupEnd, which moves the composer past this group.
                if (composer.shouldExecute(flag and 1, (flag and 3) != 2)) {
                    TextKt.Text__4IGK_g(arg, null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            1 -> {
                val composer = p1 as ComposerImpl
                val flag = p2 as Int
                val arg = text
                if (composer.shouldExecute(flag and 1, (flag and 3) != 2)) {
                    // An empty string draws nothing but still opens a group. The two keys differ
                    // so the composer can tell the branches apart when the string switches between
                    // empty and non-empty.
                    if (arg.length > 0) {
                        composer.startReplaceGroup(1027635491)
                        TextKt.Text__4IGK_g(arg, null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070)
                    } else {
                        composer.startReplaceGroup(1785536176)
                    }
                    // Closes whichever group was started above, so each branch must start exactly
                    // one.
                    composer.end(false)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            2 -> {
                val composer = p1 as ComposerImpl
                val flag = p2 as Int
                val arg = text
                if (composer.shouldExecute(flag and 1, (flag and 3) != 2)) {
                    TextKt.Text__4IGK_g(arg, null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            3 -> {
                val composer = p1 as ComposerImpl
                p2 as Int
                val arg = text
                // The incoming flag is cast but not used, and the callee always gets
                // updateChangedFlags(1). Branches 6 and 7 work the same way.
                GuideKt.ConnectComputerButton(arg, composer, AnchoredGroupPath.updateChangedFlags(1))
            }
            4 -> {
                val composer = p1 as ComposerImpl
                val flag = p2 as Int
                val arg = text
                if (composer.shouldExecute(flag and 1, (flag and 3) != 2)) {
                    TextKt.Text__4IGK_g(arg, null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            5 -> {
                val composer = p1 as ComposerImpl
                val flag = p2 as Int
                val arg = text
                if (composer.shouldExecute(flag and 1, (flag and 3) != 2)) {
                    TextKt.Text__4IGK_g(arg, null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            6 -> {
                val composer = p1 as ComposerImpl
                p2 as Int
                val arg = text
                ProxyChartKt.Footer(arg, composer, AnchoredGroupPath.updateChangedFlags(1))
            }
            7 -> {
                val composer = p1 as ComposerImpl
                p2 as Int
                val arg = text
                ProxyChartKt.Header(arg, composer, AnchoredGroupPath.updateChangedFlags(1))
            }
            8 -> {
                val composer = p1 as ComposerImpl
                val flag = p2 as Int
                val arg = text
                if (composer.shouldExecute(flag and 1, (flag and 3) != 2)) {
                    // The stored string is the only format argument of R.string.restricted_title.
                    TextKt.Text__4IGK_g(
                        BundleKt.stringResource(R.string.restricted_title, arrayOf<Any?>(arg), composer),
                        null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070
                    )
                } else {
                    composer.skipToGroupEnd()
                }
            }
            else -> {
                val composer = p1 as ComposerImpl
                val flag = p2 as Int
                val arg = text
                if (composer.shouldExecute(flag and 1, (flag and 3) != 2)) {
                    TextKt.Text__4IGK_g(arg, null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070)
                } else {
                    composer.skipToGroupEnd()
                }
            }
        }
    }
}
