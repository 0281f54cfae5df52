/*
 * One two-argument function object replays a composable with arguments captured at construction.
 * Each constructor fixes which body runs: a brand selects DeveloperOptionsPicture and a Modifier
 * selects DefaultCursorHandle. Both bodies ignore p2 and use the captured flags instead.
 */
package app.zenvavan.android.ui

import androidx.compose.foundation.text.DefaultCursorHandle
import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.Modifier

/** Shared lambdas that re-invoke a composable with captured arguments;
 *  #classId selects the composable, #target and #flags are what it closed over. */
class GuideLambda9 private constructor(
    private val classId: Int,
    private val target: Any?,
    private val flags: Int,
) : Function2<Any?, Any?, Any?> {
    /**
     * The middle argument is dropped. This form always selects the cursor-handle body, case 1.
     */
    @Suppress("UNUSED_PARAMETER")
    constructor(modifier: Modifier, ignored: Int, flags: Int) : this(1, modifier, flags)

    constructor(brand: GuideBrand, flags: Int) : this(0, brand, flags)

    override fun invoke(p1: Any?, p2: Any?): Any? {
        when (classId) {
            0 -> {
                target as GuideBrand
                p1 as ComposerImpl
                p2 as Int
                // Setting bit 0 of flags before updating them makes every replay carry that bit,
                // whatever flags were captured.
                DeveloperOptionsPicture(target, p1, AnchoredGroupPath.updateChangedFlags(flags or 0x01))
                return Unit
            }
            else -> {
                target as Modifier
                p1 as ComposerImpl
                p2 as Int
                DefaultCursorHandle(AnchoredGroupPath.updateChangedFlags(1), flags, p1, target)
                return Unit
            }
        }
    }
}
