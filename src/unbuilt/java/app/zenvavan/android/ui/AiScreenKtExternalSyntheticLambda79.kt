/*
 * Emits the body of one of two composable rows. Id 0 lists up to 30 backup timestamps as date-time
 * text, each with a restore link. The other id shows a tappable title row with the size of a list.
 * The constructor called picks the id: both take the same three values in different orders and
 * store them in the same slots. Each body drives ComposerImpl directly: build a row measure
 * policy, create or reuse the node, set policy, composition locals, key hash and modifier, emit
 * Text children, then close the node with end(true). Click handlers live in remembered slots, so
 * recomposition reuses them.
 */
package app.zenvavan.android.ui

import androidx.compose.foundation.ImageKt
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.LayoutWeightElement
import androidx.compose.foundation.layout.OffsetKt
import androidx.compose.foundation.layout.RowKt
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.layout.internal.InlineClassHelperKt
import androidx.compose.foundation.shape.RoundedCornerShapeKt
import androidx.compose.material3.TextKt
import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.MutableState
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.ClipKt
import androidx.compose.ui.node.ComposeUiNode
import androidx.core.os.BundleKt
import app.zenvavan.android.AppActivityExternalSyntheticOutline3
import app.zenvavan.android.client.IosColors
import app.zenvavan.android.client.IosStyleKt
import app.zenvavan.android.global.R
import java.text.DateFormat
import java.util.Date

class AiScreenKtExternalSyntheticLambda79 : Function2<Any?, Any?, Any?> {
    /**
     * Set only by the constructors: 0 draws the backup rows and 1 the counted row.
     */
    @JvmField val `$r8$classId`: Int
    /**
     * For id 0, a list of Number timestamps. For id 1, only its size is read.
     */
    @JvmField val `f$0`: List<*>
    @JvmField val `f$1`: IosColors
    @JvmField val `f$2`: MutableState<*>

    /**
     * The order (state, colors, list) selects id 1 and the other order selects id 0, so swapping
     * argument order at a call site switches which body is drawn.
     */
    constructor(state: MutableState<*>, colors: IosColors, list: List<*>) {
        this.`$r8$classId` = 1
        this.`f$2` = state
        this.`f$1` = colors
        this.`f$0` = list
    }

    constructor(list: List<*>, colors: IosColors, state: MutableState<*>) {
        this.`$r8$classId` = 0
        this.`f$0` = list
        this.`f$1` = colors
        this.`f$2` = state
    }

    /**
     * o is the ComposerImpl and o1 the changed flags. shouldExecute looks at bit 0 and whether the
     * low two bits equal 2 to choose between running the body and skipToGroupEnd, which keeps the
     * previous output.
     */
    override fun invoke(o: Any?, o1: Any?): Any? {
        when (`$r8$classId`) {
            0 -> {
                val composer = o as ComposerImpl
                val changedFlags = o1 as Int
                if (composer.shouldExecute(changedFlags and 1, (changedFlags and 3) != 2)) {
                    // One row per backup, newest 30 at most
                    `f$0`.take(30).forEachIndexed { index, item ->
                        val timestamp = (item as Number).toLong()
                        // A divider goes before every row but the first, each path in its own
                        // replace group closed at once. 30 timestamps give 30 rows and 29
                        // dividers.
                        if (index > 0) {
                            composer.startReplaceGroup(-515782184)
                            IosStyleKt.RowDivider_kHDZbjc(0.0f, composer, 0)
                        } else {
                            composer.startReplaceGroup(1165435222)
                        }
                        composer.end(false)
                        // Builds a full-width row padded 20 horizontally and 12 vertically, with
                        // children centred vertically and packed from the start.
                        val modifier = OffsetKt.padding_VpY3zN4(SizeKt.FillWholeMaxWidth, 20f, 12f)
                        val vertical = Alignment.Companion.CenterVertically
                        val measurePolicy = RowKt.rowMeasurePolicy(Arrangement.Start, vertical, composer, 48)
                        val keyHash = composer.compositeKeyHashCode.hashCode()
                        val localMap = composer.currentCompositionLocalScope()
                        val materialized = AbsoluteAlignment.materializeModifier(composer, modifier)
                        val constructor = ComposeUiNode.Companion.Constructor
                        // The order is fixed: start the reusable node, create it when inserting or
                        // reuse it, then set policy, locals, key hash and modifier. The end(true)
                        // at the bottom of each pass must close this node.
                        composer.startReusableNode()
                        if (composer.inserting) {
                            composer.createNode(constructor)
                        } else {
                            composer.useNode()
                        }
                        AnchoredGroupPath.set_impl(composer, measurePolicy, ComposeUiNode.Companion.SetMeasurePolicy)
                        AnchoredGroupPath.set_impl(composer, localMap, ComposeUiNode.Companion.SetResolvedCompositionLocals)
                        val setKeyHash = ComposeUiNode.Companion.SetCompositeKeyHash
                        // The key hash is passed on only when the node is new or the remembered
                        // value differs from it.
                        if (composer.inserting || composer.rememberedValue() != keyHash) {
                            AppActivityExternalSyntheticOutline3.m(keyHash, composer, keyHash, setKeyHash)
                        }
                        AnchoredGroupPath.set_impl(composer, materialized, ComposeUiNode.Companion.SetModifier)
                        // Each element must be a Number of epoch milliseconds for Date(long).
                        // Style 2 is DateFormat.MEDIUM for both date and time, in the default
                        // locale.
                        val dateText = DateFormat.getDateTimeInstance(2, 2).format(Date(timestamp))
                        val colors = `f$1`
                        val label = colors.label
                        val sp = BundleKt.getSp(15)
                        if (!(1.0f > 0.0)) {
                            InlineClassHelperKt.throwIllegalArgumentException("invalid weight; must be greater than zero")
                        }
                        // Weight 1 with fill makes the date take all width left after the restore
                        // link, which keeps its own measured size.
                        TextKt.Text__4IGK_g(dateText, LayoutWeightElement(1.0f, true), label, sp, null, null, 0L, null,
                            0L, 0, false, 0, 0, null, composer, 3072, 0, 131056)
                        val restoreText = BundleKt.stringResource(R.string.ai_backup_restore, composer)
                        val brand = colors.brand
                        val restoreSp = BundleKt.getSp(15)
                        val shape = RoundedCornerShapeKt.CircleShape
                        val clipped = ClipKt.clip(Modifier.Companion, shape)
                        val timestampChanged = composer.changed(timestamp)
                        var onRestore = composer.rememberedValue()
                        // The restore handler is rebuilt only when this row's timestamp changed or
                        // nothing was remembered yet. It captures the timestamp and the state in
                        // `f$2`, so each row restores its own entry.
                        if (timestampChanged || onRestore == Composer.Companion.Empty) {
                            onRestore = AiScreenKtExternalSyntheticLambda0(timestamp, `f$2`)
                            composer.updateRememberedValue(onRestore)
                        }
                        // The link is clipped to a circle, then made clickable, then padded 8 by
                        // 4. That padding lies inside the clickable area and enlarges the tap
                        // target around the text.
                        @Suppress("UNCHECKED_CAST")
                        TextKt.Text__4IGK_g(restoreText,
                            OffsetKt.padding_VpY3zN4(ImageKt.`clickable_oSLSa3U$default`(clipped, null,
                                onRestore as () -> Unit, 15), 8f, 4f), brand, restoreSp, null, null, 0L, null, 0L, 0,
                            false, 0, 0, null, composer, 3072, 0, 131056)
                        composer.end(true)
                    }
                } else {
                    // When skipped, the loop does not run and no nodes are touched.
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            else -> {
                val composer = o as ComposerImpl
                val changedFlags = o1 as Int
                if (composer.shouldExecute(changedFlags and 1, (changedFlags and 3) != 2)) {
                    val fill = SizeKt.FillWholeMaxWidth
                    // Remembered once with no key, built from the state in `f$2` the first time
                    // this body runs.
                    var onOpen = composer.rememberedValue()
                    if (onOpen == Composer.Companion.Empty) {
                        onOpen = `HomeScreenKt$$ExternalSyntheticLambda51`(`f$2`, 4)
                        composer.updateRememberedValue(onOpen)
                    }
                    // The whole full-width row is the tap target, with padding of 16 by 14 inside
                    // it.
                    @Suppress("UNCHECKED_CAST")
                    val modifier = OffsetKt.padding_VpY3zN4(ImageKt.`clickable_oSLSa3U$default`(fill, null,
                        onOpen as () -> Unit, 15), 16f, 14f)
                    val vertical = Alignment.Companion.CenterVertically
                    val measurePolicy = RowKt.rowMeasurePolicy(Arrangement.Start, vertical, composer, 48)
                    val keyHash = composer.compositeKeyHashCode.hashCode()
                    val localMap = composer.currentCompositionLocalScope()
                    val materialized = AbsoluteAlignment.materializeModifier(composer, modifier)
                    val constructor = ComposeUiNode.Companion.Constructor
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(constructor)
                    } else {
                        composer.useNode()
                    }
                    AnchoredGroupPath.set_impl(composer, measurePolicy, ComposeUiNode.Companion.SetMeasurePolicy)
                    AnchoredGroupPath.set_impl(composer, localMap, ComposeUiNode.Companion.SetResolvedCompositionLocals)
                    val setKeyHash = ComposeUiNode.Companion.SetCompositeKeyHash
                    if (composer.inserting || composer.rememberedValue() != keyHash) {
                        AppActivityExternalSyntheticOutline3.m(keyHash, composer, keyHash, setKeyHash)
                    }
                    AnchoredGroupPath.set_impl(composer, materialized, ComposeUiNode.Companion.SetModifier)
                    val title = BundleKt.stringResource(R.string.dnd_numbers, composer)
                    val colors = `f$1`
                    val label = colors.label
                    val sp = BundleKt.getSp(16)
                    if (!(1.0f > 0.0)) {
                        InlineClassHelperKt.throwIllegalArgumentException("invalid weight; must be greater than zero")
                    }
                    // The title takes the remaining width, and the count on the right shows
                    // `f$0`.size, so an empty list shows 0.
                    TextKt.Text__4IGK_g(title, LayoutWeightElement(1.0f, true), label, sp, null, null, 0L, null, 0L,
                        0, false, 0, 0, null, composer, 3072, 0, 131056)
                    TextKt.Text__4IGK_g(`f$0`.size.toString(), null, colors.secondary, BundleKt.getSp(16),
                        null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 3072, 0, 131058)
                    // Closes the row node opened by startReusableNode above.
                    composer.end(true)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
        }
    }
}
