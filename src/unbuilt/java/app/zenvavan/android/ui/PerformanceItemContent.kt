/*
 * Draws one performance row as a full-width rounded card holding a column of text lines. The title
 * comes from the device kind or the name. Beneath it, one remembered composable lambda styles each
 * secondary line: the call summary, pick average, SMS with reply average, transfers and survey
 * score. Missed calls use their own red Text instead. Each optional line sits in its own replace
 * group, opened whether or not the line appears, so showing or hiding a line keeps later groups
 * aligned. The column node is created on first insertion and reused afterwards.
 */
package app.zenvavan.android.ui

import android.text.format.DateUtils

import androidx.compose.foundation.ImageKt
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnKt
import androidx.compose.foundation.layout.OffsetKt
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.lazy.LazyItemScopeImpl
import androidx.compose.foundation.shape.RoundedCornerShapeKt
import androidx.compose.foundation.text.`TextFieldSizeKt$textFieldMinSize$1`
import androidx.compose.material3.TextKt
import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.internal.Expect_jvmKt
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.ClipKt
import androidx.compose.ui.graphics.ColorKt
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.text.font.FontWeight
import androidx.core.os.BundleKt

import app.zenvavan.android.AppActivityHelper
import app.zenvavan.android.BridgeStrings
import app.zenvavan.android.PerfRow
import app.zenvavan.android.client.IosColors
import app.zenvavan.android.global.R

import java.util.Arrays
import java.util.Locale

class PerformanceItemContent(
    private val items: List<PerfRow>,
    private val colors: IosColors,
) : Function4<LazyItemScopeImpl, Int, ComposerImpl, Int, Unit> {
    override fun invoke(
        itemScope: LazyItemScopeImpl,
        index: Int,
        composer: ComposerImpl,
        changed: Int
    ) {
        val i: Int
        // Bits 1-2 of the flags describe itemScope. If the caller left them 0, the composer is
        // asked and 4 (changed) or 2 (same) is merged in. Bits 4-5 do the same for index with 32
        // or 16.
        if (changed and 6 == 0) {
            i = (if (composer.changed(itemScope)) 4 else 2) or changed
        } else {
            i = changed
        }
        val flags = if (changed and 0x30 == 0) i or (if (composer.changed(index)) 32 else 16) else i
        // The body is skipped only when flags and 0x93 equal 146, that is, bit 0 clear and bits 1,
        // 4 and 7 set. For example, changed 0 with both arguments unchanged gives 2 or 16 = 18,
        // and 18 and 0x93 is 18, so the body still runs. A skip needs bit 7 from the caller.
        if (!composer.shouldExecute(flags and 1, flags and 0x93 != 146)) {
            composer.skipToGroupEnd()
            return
        }
        // index lies inside items because the list builder passes the size of this same list as
        // the item count.
        val row = items[index]
        composer.startReplaceGroup(1456491109)
        // Modifiers apply in order. The clip comes before the background, so the card color is
        // drawn with 12dp rounded corners. The 14dp padding comes last, so the text sits inside
        // the colored area rather than around it.
        val modifier = OffsetKt.padding_3ABfNKs(ImageKt.background_bw27NRU(ClipKt.clip(SizeKt.FillWholeMaxWidth, RoundedCornerShapeKt.RoundedCornerShape_0680j_4(12)), colors.card, ColorKt.RectangleShape), 14)
        // Lines in the column are spaced 3dp apart and aligned to the start edge.
        val columnMeasurePolicy = ColumnKt.columnMeasurePolicy(Arrangement.spacedBy_0680j_4(3), Alignment.Start, composer, 6)
        val compositeKeyHash = composer.compositeKeyHashCode.hashCode()
        val persistentCompositionLocalMap = composer.currentCompositionLocalScope()
        val materializeModifier = AbsoluteAlignment.materializeModifier(composer, modifier)
        val constructor = ComposeUiNode.Constructor
        composer.startReusableNode()
        // A new layout node is created only on first insertion. On recomposition the existing node
        // is reused, and only its properties are updated below.
        if (composer.inserting) {
            composer.createNode(constructor)
        } else {
            composer.useNode()
        }
        AnchoredGroupPath.set_impl(composer, columnMeasurePolicy, ComposeUiNode.SetMeasurePolicy)
        AnchoredGroupPath.set_impl(composer, persistentCompositionLocalMap, ComposeUiNode.SetResolvedCompositionLocals)
        val setKeyHash = ComposeUiNode.SetCompositeKeyHash
        // The key hash setter runs only on insertion or when the remembered hash differs, so an
        // unchanged hash is not written again on every recomposition.
        if (composer.inserting || composer.rememberedValue() != compositeKeyHash) {
            AppActivityHelper.setKeyHash(compositeKeyHash, composer, compositeKeyHash, setKeyHash)
        }
        AnchoredGroupPath.set_impl(composer, materializeModifier, ComposeUiNode.SetModifier)
        val transfersIn = row.transfersIn
        val transfersOut = row.transfersOut
        val smsSent = row.smsSent
        val missedRang = row.missedRang
        // Two device values map to fixed resource labels. Any other row shows its name, or the
        // device string when the name is empty; e.g. name "" and device "tablet" gives "tablet".
        val text =
            if (row.device == "phone") {
                BridgeStrings.getStringResource(composer, 910440258, R.string.perf_phone, composer, false)
            } else if (row.device ==
                "voicemail"
            ) {
                BridgeStrings.getStringResource(composer, 910442406, R.string.perf_voicemail, composer, false)
            } else {
                // The empty group with its own key marks this branch in the composition even
                // though it emits nothing.
                composer.startReplaceGroup(910444341)
                composer.end(false)
                row.name.ifEmpty { row.device }
            }
        // The title is 17sp semi-bold in the label color.
        TextKt.Text__4IGK_g(text, null, colors.label, BundleKt.getSp(17), FontWeight.SemiBold, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 199680, 0, 131026)
        // The lambda is remembered at this position and invoked for every secondary line below, so
        // all of them share the styling built with colors.
        val rememberComposableLambda =
            Expect_jvmKt.rememberComposableLambda(
                1695889709,
                `TextFieldSizeKt$textFieldMinSize$1`(6, colors),
                composer
            )
        // The call line combines the answered and dialed counts with talk time from
        // DateUtils.formatElapsedTime, e.g. 125 seconds becomes "02:05" and 3725 becomes
        // "1:02:05".
        rememberComposableLambda.invoke(
            BundleKt.stringResource(
                R.string.perf_calls,
                arrayOf(
                    row.answered,
                    row.dialed,
                    DateUtils.formatElapsedTime(row.talkSeconds),
                ),
                composer,
            ),
            composer,
            48,
        )
        // Missed calls appear only when above zero, in red at 14sp. The absent case opens a group
        // too, and the matching end follows the if.
        if (missedRang > 0) {
            composer.startReplaceGroup(-2051451385)
            TextKt.Text__4IGK_g(
                BundleKt.stringResource(
                    R.string.perf_missed,
                    arrayOf(missedRang),
                    composer,
                ),
                null,
                colors.red,
                BundleKt.getSp(14),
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
                3072,
                0,
                131058,
            )
        } else {
            composer.startReplaceGroup(822901076)
        }
        composer.end(false)
        val pickAvg = row.pickAvg
        // A null pick average leaves an empty group. Otherwise the value is converted to Double
        // and formatted by seconds before it goes into perf_pick.
        if (pickAvg == null) {
            composer.startReplaceGroup(829631702)
            composer.end(false)
        } else {
            composer.startReplaceGroup(829631703)
            rememberComposableLambda.invoke(
                BundleKt.stringResource(
                    R.string.perf_pick,
                    arrayOf(seconds(pickAvg.toDouble(), composer)),
                    composer,
                ),
                composer,
                48,
            )
            composer.end(false)
        }
        // The SMS line appends the reply text directly with no separator. With no reply average,
        // only the SMS count text is shown.
        if (smsSent > 0) {
            composer.startReplaceGroup(-2051444497)
            val smsText = BundleKt.stringResource(R.string.perf_sms, arrayOf(smsSent), composer)
            val replyAvg = row.replyAvg
            val replyText: String?
            if (replyAvg == null) {
                composer.startReplaceGroup(829792251)
                composer.end(false)
                replyText = null
            } else {
                composer.startReplaceGroup(829792252)
                replyText = BundleKt.stringResource(R.string.perf_reply, arrayOf(seconds(replyAvg.toDouble(), composer)), composer)
                composer.end(false)
            }
            rememberComposableLambda.invoke(
                smsText + (replyText ?: ""),
                composer,
                48,
            )
        } else {
            composer.startReplaceGroup(822901076)
        }
        composer.end(false)
        // Transfers show when either direction is non-zero; e.g. 0 out and 2 in still displays the
        // line with both numbers.
        if (transfersOut + transfersIn > 0) {
            composer.startReplaceGroup(-2051438598)
            rememberComposableLambda.invoke(
                BundleKt.stringResource(
                    R.string.perf_transfers,
                    arrayOf(transfersOut, transfersIn),
                    composer,
                ),
                composer,
                48,
            )
        } else {
            composer.startReplaceGroup(822901076)
        }
        composer.end(false)
        // The survey average is formatted to one decimal in the device locale, then followed by
        // the response count surveyN. For example, 4.25 gives "4.3", or "4,3" in a comma-decimal
        // locale.
        val surveyAvg = row.surveyAvg
        if (surveyAvg == null) {
            composer.startReplaceGroup(830019078)
            composer.end(false)
        } else {
            composer.startReplaceGroup(830019079)
            rememberComposableLambda.invoke(
                BundleKt.stringResource(
                    R.string.perf_survey,
                    arrayOf(
                        String.format(Locale.getDefault(), "%.1f", *Arrays.copyOf(arrayOf(surveyAvg.toDouble()), 1)),
                        row.surveyN,
                    ),
                    composer,
                ),
                composer,
                48,
            )
            composer.end(false)
        }
        // end(true) closes the column node opened by startReusableNode. The next end closes the
        // replace group begun before the modifier was built.
        composer.end(true)
        composer.end(false)
    }
}
