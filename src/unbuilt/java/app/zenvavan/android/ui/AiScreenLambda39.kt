/*
 * Draws a vertical list of tappable rows, one per element of list. For classId 0 each element is
 * Pair(label resource, click action) and every row shows the same AutoAwesome icon. For any other
 * classId each element is Triple(label resource, icon, click action) and every row shows its own
 * icon. Each row after the first is preceded by a divider. A row is a full-width clickable Row
 * node with padding, holding the icon tinted with colors.brand, a 14 spacer and a 17 sp label in
 * colors.label. The AutoAwesome vector is built on first use and kept in _autoAwesome for every
 * later row and pass.
 */
package app.zenvavan.android.ui

import androidx.compose.foundation.ImageKt
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FillWholeMaxWidth
import androidx.compose.foundation.layout.OffsetKt
import androidx.compose.foundation.layout.rowMeasurePolicy
import androidx.compose.foundation.layout.width_3ABfNKs
import androidx.compose.material.icons.filled._autoAwesome
import androidx.compose.material3.IconKt
import androidx.compose.material3.TextKt
import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.DrawResult
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.node.ComposeUiNode
import androidx.core.os.getSp
import androidx.core.os.stringResource

import app.zenvavan.android.AppActivityOutline3

/**
 * classId picks the element type expected in list; an element of the wrong shape fails with
 * ClassCastException at the Pair or Triple cast. list is iterated afresh on every invoke, so the
 * rows follow its contents at that moment.
 */
class AiScreenLambda39(
    val list: java.util.ArrayList<*>,
    val colors: app.zenvavan.android.client.IosColors,
    val classId: kotlin.Int
) : kotlin.jvm.functions.Function2<Any?, Any?, Unit> {


    /**
     * p1 must be the ComposerImpl and p2 the changed-flags Int. Both branches first test the low
     * two bits through shouldExecute and call skipToGroupEnd when the group may be skipped.
     */
    override fun invoke(p1: Any?, p2: Any?) {
        when (this.classId) {
            0 -> {
                val composer = p1 as androidx.compose.runtime.ComposerImpl
                val intValue = p2 as kotlin.Int
                if (!composer.shouldExecute(intValue and 1, (intValue and 3) != 2)) {
                    composer.skipToGroupEnd()
                } else {
                    // An empty list emits no rows and no dividers. Rows carry no keys, so on
                    // recomposition they are matched to earlier passes by their position in the
                    // list.
                    val iterator: Iterator<*> = this.list.iterator()
                    var i = 0
                    while (iterator.hasNext()) {
                        // i counts the rows already emitted; i2 is the next count and is assigned
                        // back at the end of the iteration.
                        val i2 = i + 1
                        val pair = iterator.next() as kotlin.Pair<*, *>
                        // The first component is read as any Number and converted with toInt, then
                        // used as a string resource id.
                        val labelRes = (pair.first as Number).toInt()
                        val onClick = pair.second as kotlin.jvm.functions.Function0<Unit>
                        // For a list [a, b, c] a divider goes before b and c only. At i = 0 an
                        // empty group with a different key is opened instead, so the slot
                        // structure stays stable, and end(false) closes either group.
                        if (i > 0) {
                            composer.startReplaceGroup(-1204419416)
                            app.zenvavan.android.client.RowDivider_kHDZbjc(0.0f, composer, 0)
                        } else {
                            composer.startReplaceGroup(1312870374)
                        }
                        composer.end(false)
                        // Modifier order: fill the full width, make that whole area clickable with
                        // onClick and default clickable settings, then pad by 20 and 16 inside the
                        // clickable area.
                        val modifier = androidx.compose.foundation.layout.OffsetKt.padding_VpY3zN4(
                            androidx.compose.foundation.ImageKt.`clickable_oSLSa3U$default`(androidx.compose.foundation.layout.FillWholeMaxWidth,
                                null,
                                onClick,
                                15), 20, 16)
                        val centerVertically = androidx.compose.ui.Alignment.Companion.CenterVertically
                        // Children are placed from the start edge and centered vertically.
                        val rowMeasurePolicy = androidx.compose.foundation.layout.rowMeasurePolicy(
                            androidx.compose.foundation.layout.Arrangement.Start,
                            centerVertically,
                            composer,
                            48,
                        )
                        val hashCode = composer.compositeKeyHashCode.hashCode()
                        val map: androidx.compose.runtime.PersistentCompositionLocalMap = composer.currentCompositionLocalScope()
                        val materializeModifier = androidx.compose.ui.AbsoluteAlignment.materializeModifier(composer,
                            modifier)
                        val nodeFactory =
                            androidx.compose.ui.node.ComposeUiNode.Companion.Constructor
                        // The row node is created only on the inserting pass and reused on later
                        // passes. Its group is closed by end(true) after the label.
                        composer.startReusableNode()
                        if (composer.inserting) {
                            composer.createNode(nodeFactory)
                        } else {
                            composer.useNode()
                        }
                        androidx.compose.runtime.AnchoredGroupPath.set_impl(composer,
                            rowMeasurePolicy,
                            androidx.compose.ui.node.ComposeUiNode.Companion.SetMeasurePolicy)
                        androidx.compose.runtime.AnchoredGroupPath.set_impl(composer,
                            map,
                            androidx.compose.ui.node.ComposeUiNode.Companion.SetResolvedCompositionLocals)
                        val setCompositeKeyHash = androidx.compose.ui.node.ComposeUiNode.Companion.SetCompositeKeyHash
                        // Runs when inserting or when the remembered value differs from hashCode;
                        // otherwise AppActivityOutline3.m is not called.
                        if (composer.inserting || composer.rememberedValue() != hashCode) {
                            app.zenvavan.android.AppActivityOutline3.m(hashCode, composer, hashCode, setCompositeKeyHash)
                        }
                        androidx.compose.runtime.AnchoredGroupPath.set_impl(composer,
                            materializeModifier,
                            androidx.compose.ui.node.ComposeUiNode.Companion.SetModifier)
                        // Lazily builds and caches the AutoAwesome icon.
                        var imageVector = _autoAwesome
                        // The build runs only while _autoAwesome is null, so the first row of the
                        // first pass pays for it and every later row reuses the cached vector.
                        if (imageVector == null) {
                            // Declares the vector named Filled.AutoAwesome with a 24 by 24 size
                            // and a 24 by 24 viewport.
                            val builder = androidx.compose.ui.graphics.vector.ImageVector.Builder(
                                "Filled.AutoAwesome",
                                24.0f,
                                24.0f,
                                24.0f,
                                24.0f,
                                0L,
                                0,
                                false,
                                96,
                            )
                            // Black is only the path's own fill; the Icon call below draws it
                            // tinted with colors.brand.
                            val color = androidx.compose.ui.graphics.SolidColor(
                                androidx.compose.ui.graphics.Color.Black)
                            val result = DrawResult(24)
                            // First of three four-pointed sparkles, centered at (19, 5) and
                            // spanning x 15 to 23 and y 1 to 9. For example, the relative step
                            // (1.25, -2.75) from (19, 9) lands on (20.25, 6.25).
                            result.moveTo(19.0f, 9.0f)
                            result.lineToRelative(1.25f, -2.75f)
                            result.lineTo(23.0f, 5.0f)
                            result.lineToRelative(-2.75f, -1.25f)
                            result.lineTo(19.0f, 1.0f)
                            result.lineToRelative(-1.25f, 2.75f)
                            result.lineTo(15.0f, 5.0f)
                            result.lineToRelative(2.75f, 1.25f)
                            result.lineTo(19.0f, 9.0f)
                            result.close()
                            // The large sparkle, centered at (9, 12) and spanning x 1 to 17 and y
                            // 4 to 20. Its points are joined through inner corners such as (11.5,
                            // 9.5) and (6.5, 14.5).
                            result.moveTo(11.5f, 9.5f)
                            result.lineTo(9.0f, 4.0f)
                            result.lineTo(6.5f, 9.5f)
                            result.lineTo(1.0f, 12.0f)
                            result.lineToRelative(5.5f, 2.5f)
                            result.lineTo(9.0f, 20.0f)
                            result.lineToRelative(2.5f, -5.5f)
                            result.lineTo(17.0f, 12.0f)
                            result.lineToRelative(-5.5f, -2.5f)
                            result.close()
                            // The lower small sparkle is the first one moved down by 14: it is
                            // centered at (19, 19) and spans y 15 to 23.
                            result.moveTo(19.0f, 15.0f)
                            result.lineToRelative(-1.25f, 2.75f)
                            result.lineTo(15.0f, 19.0f)
                            result.lineToRelative(2.75f, 1.25f)
                            result.lineTo(19.0f, 23.0f)
                            result.lineToRelative(1.25f, -2.75f)
                            result.lineTo(23.0f, 19.0f)
                            result.lineToRelative(-2.75f, -1.25f)
                            result.lineTo(19.0f, 15.0f)
                            result.close()
                            // All commands collected in result.block become one filled path of the
                            // builder, so the three sparkles share a single fill.
                            androidx.compose.ui.graphics.vector.ImageVector.Builder.`addPath_oIyEayM$default`(
                                builder, result.block as java.util.ArrayList<*>, color)
                            imageVector = builder.build()
                            _autoAwesome = imageVector
                        }
                        // No content description is given, so the icon carries no accessibility
                        // label of its own.
                        androidx.compose.material3.IconKt.Icon_ww6aTOc(imageVector,
                            null, null, this.colors.brand,
                            composer, 48, 4)
                        // A 14 wide gap between icon and label.
                        androidx.compose.foundation.layout.OffsetKt.Spacer(composer,
                            androidx.compose.foundation.layout.width_3ABfNKs(14))
                        // The label resolves the pair's resource id in the current composition, 17
                        // sp in colors.label.
                        androidx.compose.material3.TextKt.Text__4IGK_g(
                            androidx.core.os.stringResource(labelRes,
                                composer), null, this.colors.label,
                            androidx.core.os.getSp(17), null, null, 0L, null, 0L, 0,
                            false, 0, 0, null, composer, 3072, 0, 131058)
                        // Closes this row's node group opened by startReusableNode; the next
                        // iteration starts a sibling row.
                        composer.end(true)
                        i = i2
                    }
                }
            }

            else -> {
                // Same row layout as classId 0, but each Triple supplies its own ImageVector, so
                // _autoAwesome is neither read nor built here.
                val composer = p1 as androidx.compose.runtime.ComposerImpl
                val intValue = p2 as Int
                if (!composer.shouldExecute(intValue and 1, (intValue and 3) != 2)) {
                    composer.skipToGroupEnd()
                } else {
                    val iterator: Iterator<*> = this.list.iterator()
                    var i = 0
                    while (iterator.hasNext()) {
                        val i2 = i + 1
                        // Triple order is label resource, ImageVector, click action.
                        val triple = iterator.next() as Triple<*, *, *>
                        val labelRes = (triple.first as Number).toInt()
                        val icon = triple.second as ImageVector
                        val onClick = triple.third as Function0<Unit>
                        // Divider rule as in classId 0: none before the first row, under this
                        // branch's own pair of group keys.
                        if (i > 0) {
                            composer.startReplaceGroup(-1056842881)
                            app.zenvavan.android.client.RowDivider_kHDZbjc(0.0f, composer, 0)
                        } else {
                            composer.startReplaceGroup(1591877903)
                        }
                        composer.end(false)
                        // Same modifier chain: full width, clickable with onClick, then 20 and 16
                        // padding inside the click area.
                        val modifier = OffsetKt.padding_VpY3zN4(
                            ImageKt.`clickable_oSLSa3U$default`(FillWholeMaxWidth,
                                null,
                                onClick,
                                15), 20, 16)
                        val measurePolicy = rowMeasurePolicy(
                            Arrangement.Start,
                            Alignment.Companion.CenterVertically,
                            composer,
                            48,
                        )
                        val hashCode = composer.compositeKeyHashCode.hashCode()
                        val map = composer.currentCompositionLocalScope()
                        val materializeModifier = AbsoluteAlignment.materializeModifier(composer,
                            modifier)
                        val nodeFactory =
                            ComposeUiNode.Companion.Constructor
                        // As above, the node is created while inserting and reused afterward, then
                        // closed by end(true).
                        composer.startReusableNode()
                        if (composer.inserting) {
                            composer.createNode(nodeFactory)
                        } else {
                            composer.useNode()
                        }
                        AnchoredGroupPath.set_impl(composer,
                            measurePolicy,
                            ComposeUiNode.Companion.SetMeasurePolicy)
                        AnchoredGroupPath.set_impl(composer,
                            map,
                            ComposeUiNode.Companion.SetResolvedCompositionLocals)
                        val setCompositeKeyHash = ComposeUiNode.Companion.SetCompositeKeyHash
                        if (composer.inserting || composer.rememberedValue() != hashCode) {
                            AppActivityOutline3.m(hashCode, composer, hashCode, setCompositeKeyHash)
                        }
                        AnchoredGroupPath.set_impl(composer,
                            materializeModifier,
                            ComposeUiNode.Companion.SetModifier)
                        // The entry's own vector, drawn with the colors.brand tint and no content
                        // description.
                        IconKt.Icon_ww6aTOc(icon, null, null, this.colors.brand,
                            composer,
                            48, 4)
                        OffsetKt.Spacer(composer, width_3ABfNKs(14))
                        TextKt.Text__4IGK_g(
                            stringResource(labelRes, composer), null, this.colors.label,
                            getSp(17), null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 3072,
                            0, 131058)
                        // Closes this row's node group before i advances to the next entry.
                        composer.end(true)
                        i = i2
                    }
                }
            }
        }
    }
}
