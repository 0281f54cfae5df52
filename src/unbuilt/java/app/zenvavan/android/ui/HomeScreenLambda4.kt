/*
 * Draws a setup card from a list of SetupStep values. Variant 0 hands the whole list to SetupCard.
 * Any other variant builds the card body itself: a padded column with a heading, then one row per
 * step that holds the step's title and detail beside either a spinner or an action button. Every
 * layout node is opened with startReusableNode and closed with end(true), and every replace group
 * is closed with end(false), so the end calls must mirror the opens in reverse order.
 */
package app.zenvavan.android.ui

import androidx.activity.`BackEventCompat$$ExternalSyntheticOutline0`
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnKt
import androidx.compose.foundation.layout.RowKt
import androidx.compose.foundation.layout.RowScopeInstance
import androidx.compose.foundation.layout.SpacerKt
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CardKt
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.ColorSchemeKt
import androidx.compose.material3.ProgressIndicatorKt
import androidx.compose.material3.TextKt
import androidx.compose.material3.Typography
import androidx.compose.material3.TypographyKt
import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.internal.Expect_jvmKt
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.unit.DensityKt
import androidx.compose.ui.unit.dp
import app.zenvavan.android.BridgeServiceLambda4
import app.zenvavan.android.global.R

class HomeScreenLambda4(val variant: Int, val steps: List<SetupStep>) :
    Function3<Any?, Any?, Any?, Any?> {
    /**
     * In each branch p2 and p3 are cast to the composer and the changed flags, and any other types
     * throw ClassCastException.
     */
    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? =
        when (variant) {
            0x00000000 -> {
                val composer = p2 as ComposerImpl
                val changed = p3 as Int
                // When shouldExecute reports that no work is needed, skipToGroupEnd leaves the
                // previously composed SetupCard in place.
                if (composer.shouldExecute(changed and 0x00000001, (changed and 0x00000011) != 16)) {
                    SetupCard(steps, composer, 0)
                } else {
                    composer.skipToGroupEnd()
                }
                Unit
            }
            else -> {
                val composer = p2 as ComposerImpl
                val changed = p3 as Int
                // The outer column and each step's text column share this start alignment.
                val start = Alignment.Start
                if (composer.shouldExecute(changed and 0x00000001, (changed and 0x00000011) != 16)) {
                    // Outer column of the card, padded vertically
                    val columnPadding = Modifier.padding(vertical = 8.dp)
                    // Each layout node is set up in the same order: measure policy, then
                    // composition locals, then key hash, then modifier. The row and text column
                    // below repeat this order.
                    val columnPolicy = ColumnKt.columnMeasurePolicy(Arrangement.Top, start, composer, 0)
                    val columnHash = composer.compositeKeyHashCode.hashCode()
                    val columnLocals = composer.currentCompositionLocalScope()
                    val columnModifier = AbsoluteAlignment.materializeModifier(composer, columnPadding)
                    val columnConstructor = ComposeUiNode.Constructor
                    // Opens the outer column node. A new node is created only while inserting;
                    // otherwise the existing node is reused and its properties are updated.
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(columnConstructor)
                    } else {
                        composer.useNode()
                    }
                    AnchoredGroupPath.set_impl(composer, columnPolicy, ComposeUiNode.SetMeasurePolicy)
                    AnchoredGroupPath.set_impl(composer, columnLocals, ComposeUiNode.SetResolvedCompositionLocals)
                    val columnSetKeyHash = ComposeUiNode.SetCompositeKeyHash
                    // The key hash step runs only on insertion or when the remembered value
                    // differs from the current hash, so an unchanged node skips that update.
                    if (composer.inserting || composer.rememberedValue() != columnHash) {
                        `BackEventCompat$$ExternalSyntheticOutline0`.m(columnHash, composer, columnHash, columnSetKeyHash)
                    }
                    AnchoredGroupPath.set_impl(composer, columnModifier, ComposeUiNode.SetModifier)

                    // The card heading comes from R.string.setup_title in titleMedium, padded 20dp
                    // horizontally so it lines up with the step rows.
                    val setupTitle = DensityKt.stringResource(R.string.setup_title, composer)
                    val titleMedium = (composer.consume(TypographyKt.LocalTypography) as Typography).titleMedium
                    TextKt.Text__4IGK_g(
                        setupTitle,
                        Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
                        0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0,
                        titleMedium,
                        composer,
                        48,
                        65532,
                    )

                    // One replace group wraps all the step rows. It is closed by the end(false)
                    // right after the loop, before the outer column's end(true).
                    composer.startReplaceGroup(1392442221)
                    // With three steps, dividers go before the second and third steps, which gives
                    // two dividers. An empty list draws only the heading.
                    steps.forEachIndexed { i, step ->
                        if (i > 0) {
                            // Both branches open a replace group with a different key, and the
                            // shared end(false) closes either one. This keeps the group structure
                            // balanced whether or not a divider is drawn.
                            composer.startReplaceGroup(1818838044)
                            CardKt.HorizontalDivider_9IZ8Weo(
                                Modifier.padding(horizontal = 20.dp),
                                0.0f,
                                0L,
                                composer,
                                6,
                                6,
                            )
                        } else {
                            composer.startReplaceGroup(541367613)
                        }
                        composer.end(false)

                        // Row holding one step's texts and its action
                        val rowPadding = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp)
                        // Each step row fills the width and is padded 20dp horizontally and 12dp
                        // vertically. It is closed by the end(true) at the bottom of the loop
                        // body.
                        val rowPolicy = RowKt.rowMeasurePolicy(Arrangement.Start, composer, 48)
                        val rowHash = composer.compositeKeyHashCode.hashCode()
                        val rowLocals = composer.currentCompositionLocalScope()
                        val rowModifier = AbsoluteAlignment.materializeModifier(composer, rowPadding)
                        val constructor = ComposeUiNode.Constructor
                        composer.startReusableNode()
                        if (composer.inserting) {
                            composer.createNode(constructor)
                        } else {
                            composer.useNode()
                        }
                        val setMeasurePolicy = ComposeUiNode.SetMeasurePolicy
                        AnchoredGroupPath.set_impl(composer, rowPolicy, setMeasurePolicy)
                        val setLocals = ComposeUiNode.SetResolvedCompositionLocals
                        AnchoredGroupPath.set_impl(composer, rowLocals, setLocals)
                        val setKeyHash = ComposeUiNode.SetCompositeKeyHash
                        if (composer.inserting || composer.rememberedValue() != rowHash) {
                            `BackEventCompat$$ExternalSyntheticOutline0`.m(rowHash, composer, rowHash, setKeyHash)
                        }
                        val setModifier = ComposeUiNode.SetModifier
                        AnchoredGroupPath.set_impl(composer, rowModifier, setModifier)

                        // Weighted column with the step's title and detail
                        val textsWeight = with(RowScopeInstance) { Modifier.weight(1.0f) }
                        val textsPolicy = ColumnKt.columnMeasurePolicy(Arrangement.Top, start, composer, 0)
                        val textsHash = composer.compositeKeyHashCode.hashCode()
                        val textsLocals = composer.currentCompositionLocalScope()
                        // The weight modifier gives this column all the width left after the
                        // spacer and the action, which keeps the action at the row's end.
                        val textsModifier = AbsoluteAlignment.materializeModifier(composer, textsWeight)
                        composer.startReusableNode()
                        if (composer.inserting) {
                            composer.createNode(constructor)
                        } else {
                            composer.useNode()
                        }
                        AnchoredGroupPath.set_impl(composer, textsPolicy, setMeasurePolicy)
                        AnchoredGroupPath.set_impl(composer, textsLocals, setLocals)
                        if (composer.inserting || composer.rememberedValue() != textsHash) {
                            `BackEventCompat$$ExternalSyntheticOutline0`.m(textsHash, composer, textsHash, setKeyHash)
                        }
                        AnchoredGroupPath.set_impl(composer, textsModifier, setModifier)

                        // step.title and step.detail are string resource ids resolved through
                        // stringResource. The title is drawn in bodyLarge.
                        val stepTitle = DensityKt.stringResource(step.title, composer)
                        val typography = TypographyKt.LocalTypography
                        TextKt.Text__4IGK_g(
                            stepTitle,
                            null,
                            0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0,
                            (composer.consume(typography) as Typography).bodyLarge,
                            composer,
                            0,
                            65534,
                        )
                        val stepDetail = DensityKt.stringResource(step.detail, composer)
                        val bodySmall = (composer.consume(typography) as Typography).bodySmall
                        // The detail is drawn in bodySmall and tinted with onSurfaceVariant from
                        // the current color scheme.
                        TextKt.Text__4IGK_g(
                            stepDetail,
                            null,
                            (composer.consume(ColorSchemeKt.LocalColorScheme) as ColorScheme).onSurfaceVariant,
                            0L, null, null, 0L, null, 0L, 0, false, 0, 0,
                            bodySmall,
                            composer,
                            0,
                            65530,
                        )
                        // Closes the text column node before the spacer, so the spacer and the
                        // action become its siblings inside the row.
                        composer.end(true)

                        SpacerKt.Spacer(composer, Modifier.width(12.dp))
                        // While step.busy is true, a 26dp spinner takes the button's place, so the
                        // step's action cannot be triggered until busy is false again. Each branch
                        // opens its own replace group with a different key.
                        if (step.busy) {
                            composer.startReplaceGroup(-2090800679)
                            ProgressIndicatorKt.CircularProgressIndicator_LxG7B9w(
                                Modifier.padding(end = 12.dp).size(26.dp),
                                0L,
                                3f,
                                0L,
                                0,
                                composer,
                                390,
                            )
                            composer.end(false)
                        } else {
                            // The button calls step.onAction when clicked. Its content is a
                            // remembered composable lambda made from BridgeServiceLambda4 with
                            // variant 2 and this step.
                            composer.startReplaceGroup(-2090660063)
                            CardKt.FilledTonalButton(
                                step.onAction,
                                null,
                                false,
                                null,
                                null,
                                null,
                                null,
                                Expect_jvmKt.rememberComposableLambda(
                                    -1836411637,
                                    BridgeServiceLambda4(2, step),
                                    composer,
                                ),
                                composer,
                                805306368,
                            )
                            composer.end(false)
                        }
                        // Closes the step's row node. The text column's end(true) comes first and
                        // this one second, mirroring the nested opens.
                        composer.end(true)
                    }
                    composer.end(false)
                    // Closes the outer column node that was opened before the heading.
                    composer.end(true)
                } else {
                    // When no composing is needed, the whole card body is skipped and the nodes
                    // from the previous composition stay as they are.
                    composer.skipToGroupEnd()
                }
                Unit
            }
        }
}
