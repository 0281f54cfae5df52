/*
 * Renders one of two composable bodies, chosen by classId, using the composer and change mask
 * passed in as the two arguments. Mode 0 reads an AppActivity.Sub from the shared state and shows
 * a matching title string in colors.label. Mode 1 reads a set of day numbers from the same field
 * and draws one clickable row per entry of AiBizFormKt.WEEK, each with a checkbox and a day label.
 * In both modes the composer can skip the body and keep its earlier output. The two constructors
 * differ only in argument order, and that order is what selects the mode.
 */
package app.zenvavan.android

import androidx.compose.foundation.ImageKt
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.OffsetKt
import androidx.compose.foundation.layout.RowKt
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.material3.CheckboxKt
import androidx.compose.material3.TextKt
import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.MutableState
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.text.font.FontWeight
import androidx.core.os.BundleKt
import app.zenvavan.android.client.IosColors
import app.zenvavan.android.client.IosStyleKt
import app.zenvavan.android.global.R
import app.zenvavan.android.ui.AiBizFormKt
import app.zenvavan.android.ui.`AiBizFormKt$$ExternalSyntheticLambda38`
import app.zenvavan.android.ui.`AiBizFormKt$$ExternalSyntheticLambda39`

class AppActivityLambda29 : (Any?, Any?) -> Any? {
    // 0: screen title text, 1: weekday checkbox list
    @JvmField
    val classId: Int

    /**
     * Holds an AppActivity.Sub in mode 0 and a Set of day numbers in mode 1; the casts in invoke
     * throw ClassCastException if the other kind is stored.
     */
    @JvmField
    val `$state`: MutableState<*>

    @JvmField
    val `$colors`: IosColors

    /**
     * The (state, colors) order yields mode 1, the weekday list.
     */
    constructor(state: MutableState<*>, colors: IosColors) {
        classId = 1
        `$state` = state
        `$colors` = colors
    }

    /**
     * The (colors, state) order yields mode 0, the title.
     */
    constructor(colors: IosColors, state: MutableState<*>) {
        classId = 0
        `$colors` = colors
        `$state` = state
    }

    /**
     * p1 is the composer and p2 the change mask; every path returns Unit.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        val unit = Unit
        val colors = `$colors`
        val state = `$state`
        when (classId) {
            0 -> {
                val composer = p1 as ComposerImpl
                val changed = p2 as Int
                // The composer decides from the low bits of the mask whether the body must run;
                // when it need not, skipToGroupEnd leaves the previously emitted text in place.
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    // Ordinals 1 and 3 through 9 have their own title, while 0, 2 and any higher
                    // ordinal fall back to screen_guide, so ordinal 2 shows the guide title.
                    val titleRes = when ((state.value as AppActivity.Sub).ordinal) {
                        1 -> R.string.screen_advanced
                        3 -> R.string.ai_title
                        4 -> R.string.menu_usage
                        5 -> R.string.menu_labels
                        6 -> R.string.menu_knowledge
                        7 -> R.string.menu_recordings
                        8 -> R.string.menu_org
                        9 -> R.string.menu_perf
                        else -> R.string.screen_guide
                    }
                    // The title is 17 sp semibold text in the palette's label colour.
                    TextKt.Text__4IGK_g(BundleKt.stringResource(titleRes, composer), null, colors.label, BundleKt.getSp(17),
                            FontWeight.SemiBold, null, 0L, null, 0L, 2, false, 1, 0, null, composer, 199680, 3120,
                            120786)
                } else {
                    composer.skipToGroupEnd()
                }
                return unit
            }

            else -> {
                val composer = p1 as ComposerImpl
                val changed = p2 as Int
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    // WEEK is walked in its own order, and index counts rows so that only the
                    // first row has no divider; a list of n days gives n-1 dividers.
                    val iterator = AiBizFormKt.WEEK.iterator()
                    var index = 0
                    while (iterator.hasNext()) {
                        val nextIndex = index + 1
                        val day = (iterator.next() as Number).toInt()
                        if (index > 0) {
                            // Each branch opens a replace group with its own key, so the divider
                            // and no-divider cases keep separate slots; end(false) closes that
                            // group right after.
                            composer.startReplaceGroup(1873939894)
                            IosStyleKt.RowDivider_kHDZbjc(0.0f, composer, 0)
                        } else {
                            composer.startReplaceGroup(-2047571816)
                        }
                        composer.end(false)
                        val fillWidth = SizeKt.FillWholeMaxWidth
                        // The click lambda is kept in the composer's slot and rebuilt only when
                        // state or this row's day changes, so recomposition with the same inputs
                        // reuses the same instance.
                        val toggleChanged = composer.changed(state) or composer.changed(day)
                        var onToggle = composer.rememberedValue()
                        val empty = Composer.Companion.Empty
                        if (toggleChanged || onToggle === empty) {
                            onToggle = `AiBizFormKt$$ExternalSyntheticLambda38`(day, state, 0)
                            composer.updateRememberedValue(onToggle)
                        }
                        // The row fills the full width, runs onToggle on click and has 12 dp of
                        // horizontal padding, so a tap anywhere on the row triggers the callback.
                        val modifier = OffsetKt.`padding_VpY3zN4$default`(ImageKt.`clickable_oSLSa3U$default`(fillWidth,
                                null, onToggle as Function0<*>, 15), 12f, 0.0f, 2)
                        val vertical = Alignment.Companion.CenterVertically
                        val rowPolicy = RowKt.rowMeasurePolicy(Arrangement.Start, vertical, composer, 48)
                        val keyHash = composer.compositeKeyHashCode.hashCode()
                        val localMap = composer.currentCompositionLocalScope()
                        val materialized = AbsoluteAlignment.materializeModifier(composer, modifier)
                        val constructor = ComposeUiNode.Companion.Constructor
                        // Emits the Row layout node directly: a new node is created on first
                        // insertion and the existing one is reused afterwards, then its measure
                        // policy, locals, key hash and modifier are written.
                        composer.startReusableNode()
                        if (composer.inserting) {
                            composer.createNode(constructor)
                        } else {
                            composer.useNode()
                        }
                        AnchoredGroupPath.set_impl(composer, rowPolicy, ComposeUiNode.Companion.SetMeasurePolicy)
                        AnchoredGroupPath.set_impl(composer, localMap, ComposeUiNode.Companion.SetResolvedCompositionLocals)
                        val setKeyHash = ComposeUiNode.Companion.SetCompositeKeyHash
                        // The key hash is written only on insertion or when the stored value
                        // differs, which avoids redundant updates.
                        if (composer.inserting || composer.rememberedValue() != keyHash) {
                            `AppActivity$$ExternalSyntheticOutline3`.m(keyHash, composer, keyHash, setKeyHash)
                        }
                        AnchoredGroupPath.set_impl(composer, materialized, ComposeUiNode.Companion.SetModifier)
                        // The box is checked when the state's set holds this day, so state.value
                        // must be a Set in this mode.
                        val checked = (state.value as Set<*>).contains(day)
                        val checkChanged = composer.changed(state) or composer.changed(day)
                        // The checkbox callback follows the same remember-and-rebuild rule as the
                        // click lambda.
                        var onCheckedChange = composer.rememberedValue()
                        if (checkChanged || onCheckedChange === empty) {
                            onCheckedChange = `AiBizFormKt$$ExternalSyntheticLambda39`(day, 0, state)
                            composer.updateRememberedValue(onCheckedChange)
                        }
                        CheckboxKt.Checkbox(checked, onCheckedChange as Function1<*, *>, null, false, null, composer, 0)
                        val dayNames = AiBizFormKt.DAY_NAMES
                        // DAY_NAMES maps each day number to a string resource id; getValue throws
                        // NoSuchElementException if a WEEK entry has no name.
                        TextKt.Text__4IGK_g(BundleKt.stringResource(((dayNames as Map<Int, *>).getValue(day) as Number)
                                .toInt(), composer), null, colors.label, BundleKt.getSp(16), null, null,
                                0L, null, 0L, 0, false, 0, 0, null, composer, 3072, 0, 131058)
                        // end(true) closes the node group opened by startReusableNode, which
                        // finishes this row before the next iteration.
                        composer.end(true)
                        index = nextIndex
                    }
                } else {
                    composer.skipToGroupEnd()
                }
                return unit
            }
        }
    }
}
