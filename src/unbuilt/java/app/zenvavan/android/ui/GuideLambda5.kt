/*
 * One two-argument function object runs one of nine bodies, chosen by classId when it is built.
 * Cases 0 and 2 to 5 call a guide composable with fresh flags and ignore p2. Case 1 draws a
 * right-pointing arrow icon, building its vector on first use and keeping it in the shared
 * _keyboardArrowRight field. Case 6 hands a number and an enabled flag to the running
 * BridgeService. Cases 7 and else fold coroutine context elements into a string or into a merged
 * context.
 */
package app.zenvavan.android.ui

import androidx.compose.material.icons.filled._keyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathNode
import androidx.compose.ui.unit.dp
import app.zenvavan.android.BridgeService
import app.zenvavan.android.`BridgeService$Companion$$ExternalSyntheticLambda7`
import app.zenvavan.android.client.ios
import kotlin.coroutines.CombinedContext
import kotlin.coroutines.CoroutineContext

/** Shared two-argument lambda bodies for the guide screen; #classId selects
 *  which body runs. */
class GuideLambda5(private val classId: Int) : Function2<Any?, Any?, Any?> {
    /**
     * The first argument is discarded, so only classId decides which body runs.
     */
    @Suppress("UNUSED_PARAMETER")
    constructor(ignored: Int, classId: Int) : this(classId)

    override fun invoke(p1: Any?, p2: Any?): Any? {
        when (classId) {
            0 -> {
                val composer = p1 as ComposerImpl
                WifiPicture(AnchoredGroupPath.updateChangedFlags(1), composer)
                return Unit
            }
            1 -> {
                val composer = p1 as ComposerImpl
                // The second argument is false only when p2's low two bits equal 2. For example, 6
                // and 3 = 2, while 3 and 3 = 3. When shouldExecute returns false the group is
                // skipped, not redrawn.
                if (composer.shouldExecute(p2 as Int and 1, p2 and 3 != 2)) {
                    // Arrow icon is built once and cached in the shared field.
                    var vector = _keyboardArrowRight
                    // Only the first call builds the vector; later calls reuse the cached
                    // instance.
                    if (vector == null) {
                        // The vector is 24 dp square with a 24 by 24 viewport. autoMirror makes it
                        // flip in right-to-left layouts.
                        val builder = ImageVector.Builder(
                            "AutoMirrored.Filled.KeyboardArrowRight",
                            24.0f.dp, 24.0f.dp, 24.0f, 24.0f,
                            autoMirror = true,
                        )
                        val color = SolidColor(Color.Black)
                        val list = ArrayList<PathNode>(32)
                        // The path traces a chevron. It starts at (8.59,16.59), runs to the tip at
                        // (13.17,12) and back to (8.59,7.41), then to (10,6). The relative steps
                        // then reach (16,12), (10,18) and finally (8.59,16.59) before closing.
                        list.add(PathNode.MoveTo(8.59f, 16.59f))
                        list.add(PathNode.LineTo(13.17f, 12.0f))
                        list.add(PathNode.LineTo(8.59f, 7.41f))
                        list.add(PathNode.LineTo(10.0f, 6.0f))
                        list.add(PathNode.RelativeLineTo(6.0f, 6.0f))
                        list.add(PathNode.RelativeLineTo(-6.0f, 6.0f))
                        list.add(PathNode.RelativeLineTo(-1.41f, -1.41f))
                        list.add(PathNode.Close)
                        builder.addPath(list, fill = color)
                        vector = builder.build()
                        // Storing the built vector here is what makes the null check above skip
                        // the build next time.
                        _keyboardArrowRight = vector
                    }
                    // The tint is the tertiary color of the scheme that ios returns for this
                    // composer.
                    val colors = ios(composer)
                    Icon(
                        vector,
                        null,
                        null,
                        colors.tertiary,
                        composer,
                        48, 4,
                    )
                } else {
                    // Leaves the previous output in place when the body does not run.
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            2 -> {
                val composer = p1 as ComposerImpl
                PairingCodePicture(AnchoredGroupPath.updateChangedFlags(1), composer)
                return Unit
            }
            3 -> {
                val composer = p1 as ComposerImpl
                WirelessDebuggingPicture(AnchoredGroupPath.updateChangedFlags(1), composer)
                return Unit
            }
            4 -> {
                val composer = p1 as ComposerImpl
                UplinkMissingCard(AnchoredGroupPath.updateChangedFlags(1), composer)
                return Unit
            }
            5 -> {
                val composer = p1 as ComposerImpl
                CallsOffNotice(AnchoredGroupPath.updateChangedFlags(1), composer)
                return Unit
            }
            6 -> {
                val number = p1 as String
                val enabled = p2 as Boolean
                val service = BridgeService.instance
                // With no live service instance, the call does nothing and still returns Unit.
                if (service != null) {
                    service.bridge.execute(
                        `BridgeService$Companion$$ExternalSyntheticLambda7`(service, enabled, number, 1)
                    )
                }
                return Unit
            }
            7 -> {
                val acc = p1 as String
                val element = p2 as CoroutineContext.Element
                // Builds a comma-separated list while folding. Given "" and A, it returns "A";
                // given "A" and B, it returns "A, B".
                return if (acc.isEmpty()) element.toString() else acc + ", " + element
            }
            else -> {
                val context = p1 as CoroutineContext
                val element = p2 as CoroutineContext.Element
                val key = element.key
                // Removing the element's key first means a new element replaces any older one with
                // the same key instead of duplicating it.
                val combined = context.minusKey(key)
                val left = kotlin.coroutines.EmptyCoroutineContext
                // When nothing else remains, the element alone is the whole context.
                if (combined === left) return element
                val interceptor = combined[kotlin.coroutines.ContinuationInterceptor]
                if (interceptor == null) return CombinedContext(combined, element)
                // When an interceptor is present it is pulled out of the rest. It is then re-added
                // on its own in a separate CombinedContext, apart from the element and the
                // remainder.
                val combinedWithoutInterceptor = combined.minusKey(kotlin.coroutines.ContinuationInterceptor)
                return if (combinedWithoutInterceptor === left) {
                    CombinedContext(element, interceptor)
                } else {
                    CombinedContext(CombinedContext(combinedWithoutInterceptor, element), interceptor)
                }
            }
        }
    }
}
