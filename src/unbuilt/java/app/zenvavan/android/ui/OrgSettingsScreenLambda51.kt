/*
 * Builds one section of the organization settings screen as a composable body chosen by classId: a
 * list of history-length radio rows, or a survey switch followed by radio rows for the survey
 * choices. Each row is a clickable, full-width Row node holding a RadioButton and a Text label,
 * and the row and its radio each get their own remembered callback built from the same day or
 * choice value. Selection is read from settings, so a row shows as checked only while its value
 * equals the stored one. Slots are read and written in a fixed order, so reordering calls or
 * groups breaks recomposition.
 */
package app.zenvavan.android.ui

import androidx.compose.foundation.ImageKt
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.OffsetKt
import androidx.compose.foundation.layout.RowKt
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.material3.RadioButtonKt
import androidx.compose.material3.TextKt
import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.MutableState
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.node.ComposeUiNode
import androidx.core.os.BundleKt
import app.zenvavan.android.AppActivityOutline3
import app.zenvavan.android.BridgeServiceOutline0
import app.zenvavan.android.ai.OrgSettings
import app.zenvavan.android.client.IosColors
import app.zenvavan.android.client.IosStyleKt
import app.zenvavan.android.global.R

/**
 * Section content of the organization settings screen.
 * [classId] 0 lists the history lengths to choose from; any other value shows the survey switch
 * and, while the survey is on, its radio choices.
 */
class OrgSettingsScreenLambda51(
    @JvmField val settings: OrgSettings,
    @JvmField val onSave: Function2<*, *, *>,
    @JvmField val locale: Map<*, *>,
    @JvmField val state: MutableState<*>,
    @JvmField val colors: IosColors,
    @JvmField val classId: Int,
) : (Any?, Any?) -> Any? {

    /**
     * Runs as the composable content: composerArg must be a ComposerImpl and changedArg the Int
     * change flags, and the result is always Unit.
     */
    override fun invoke(composerArg: Any?, changedArg: Any?): Any? {
        val composer = composerArg as ComposerImpl
        when (classId) {
            0 -> {
                val changedFlags = changedArg as Int
                // The body runs only when shouldExecute allows it, judged from bit 0 of the flags
                // and whether the low two bits differ from 2; otherwise the whole group is
                // skipped.
                if (composer.shouldExecute(changedFlags and 1, (changedFlags and 3) != 2)) {
                    // Walks HISTORY_DAYS in order, keeping a position index only so the first row
                    // can be told apart from the rest.
                    val iterator = OrgSettingsScreenKt.HISTORY_DAYS.iterator()
                    var index = 0
                    while (iterator.hasNext()) {
                        val nextIndex = index + 1
                        val days = (iterator.next() as Number).toInt()
                        // A divider goes before every row except the first, and the two branches
                        // use different group keys so the slot table can tell a divider group from
                        // an empty one; both are closed right after.
                        if (index > 0) {
                            composer.startReplaceGroup(-545932048)
                            IosStyleKt.RowDivider_kHDZbjc(0.0f, composer, 0)
                        } else {
                            composer.startReplaceGroup(243847134)
                        }
                        composer.end(false)
                        val element = SizeKt.FillWholeMaxWidth
                        // Uses `or`, not `||`, so every changed check runs and records its value
                        // on each pass, keeping the slot positions stable.
                        val rowChanged = composer.changed(days) or composer.changedInstance(settings) or
                            composer.changed(onSave) or composer.changedInstance(locale)
                        var onRowClick = composer.rememberedValue()
                        val empty = Composer.Companion.Empty
                        // Rebuilds the click callback only when one of the inputs changed or
                        // nothing has been remembered yet; otherwise the stored instance is
                        // reused.
                        if (rowChanged || onRowClick === empty) {
                            val lambda = OrgSettingsScreenLambda2(days, settings, onSave, state, locale, 0)
                            composer.updateRememberedValue(lambda)
                            onRowClick = lambda
                        }
                        // The row fills the width, is clickable with the remembered callback and
                        // is padded by 12 and 2.
                        val modifier = OffsetKt.padding_VpY3zN4(
                            ImageKt.`clickable_oSLSa3U$default`(element, null, onRowClick as Function0<*>, 15), 12, 2
                        )
                        // Children are laid out from the start and centered vertically.
                        val measurePolicy = RowKt.rowMeasurePolicy(
                            Arrangement.Start, Alignment.Companion.CenterVertically, composer, 48
                        )
                        val hashCode = composer.compositeKeyHashCode.hashCode()
                        val localMap = composer.currentCompositionLocalScope()
                        val materializedModifier = AbsoluteAlignment.materializeModifier(composer, modifier)
                        val constructor = ComposeUiNode.Companion.Constructor
                        // Row node: create or reuse it, then set measure policy, locals, key hash and modifier
                        composer.startReusableNode()
                        // On first composition a new layout node is created; on later passes the
                        // existing one is reused.
                        if (composer.inserting) {
                            composer.createNode(constructor)
                        } else {
                            composer.useNode()
                        }
                        AnchoredGroupPath.set_impl(composer, measurePolicy, ComposeUiNode.Companion.SetMeasurePolicy)
                        AnchoredGroupPath.set_impl(composer, localMap, ComposeUiNode.Companion.SetResolvedCompositionLocals)
                        val setKeyHash = ComposeUiNode.Companion.SetCompositeKeyHash
                        // The key hash is rewritten only when inserting or when the stored value
                        // differs from the current one.
                        if (composer.inserting || composer.rememberedValue() != hashCode) {
                            AppActivityOutline3.updateCompositeKeyHash(hashCode, composer, hashCode, setKeyHash)
                        }
                        AnchoredGroupPath.set_impl(composer, materializedModifier, ComposeUiNode.Companion.SetModifier)
                        // A row is checked when its day count equals settings.activityDays, so at
                        // most one row matches unless HISTORY_DAYS repeats a value.
                        val selected = days == settings.activityDays
                        val radioChanged = composer.changed(days) or composer.changedInstance(settings) or
                            composer.changed(onSave) or composer.changedInstance(locale)
                        // This reads the slot after the row callback, so the radio keeps its own
                        // callback separate from the row's.
                        var onRadioClick = composer.rememberedValue()
                        if (radioChanged || onRadioClick === empty) {
                            val lambda = OrgSettingsScreenLambda2(days, settings, onSave, state, locale, 1)
                            composer.updateRememberedValue(lambda)
                            onRadioClick = lambda
                        }
                        RadioButtonKt.RadioButton(selected, onRadioClick as Function0<*>, null, false, null, composer, 0)
                        val label: String
                        // Values below 365 are shown in whole months and the rest in whole years,
                        // using integer division: 90 gives 3 months, 45 gives 1, 365 gives 1 year
                        // and 730 gives 2.
                        if (days < 365) {
                            composer.startReplaceGroup(-1151059128)
                            label = BundleKt.stringResource(
                                R.string.org_history_months, arrayOf<Any>(days / 30), composer
                            )
                            composer.end(false)
                        } else {
                            composer.startReplaceGroup(-1151056984)
                            label = BundleKt.stringResource(
                                R.string.org_history_years, arrayOf<Any>(days / 365), composer
                            )
                            composer.end(false)
                        }
                        // The label is drawn in colors.label at 16 sp; the other arguments leave
                        // the defaults in place.
                        TextKt.Text__4IGK_g(
                            label, null, colors.label, BundleKt.getSp(16), null, null, 0L, null, 0L, 0,
                            false, 0, 0, null, composer, 3072, 0, 131058
                        )
                        // Closes the row node opened by startReusableNode for this day value.
                        composer.end(true)
                        index = nextIndex
                    }
                } else {
                    // When nothing changed and skipping is allowed, the whole section keeps what
                    // was composed before.
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            else -> {
                val changedFlags = changedArg as Int
                if (composer.shouldExecute(changedFlags and 1, (changedFlags and 3) != 2)) {
                    // Both strings are resolved on every executed pass, whether the survey is on
                    // or off.
                    val switchLabel = BundleKt.stringResource(R.string.survey_switch, composer)
                    val switchDetail = BundleKt.stringResource(R.string.survey_detail, composer)
                    val survey = settings.survey
                    // The toggle callback depends only on onSave and locale, so it is kept across
                    // changes to settings.
                    val toggleChanged = composer.changed(onSave) or composer.changedInstance(locale)
                    var onToggle = composer.rememberedValue()
                    val empty = Composer.Companion.Empty
                    if (toggleChanged || onToggle === empty) {
                        onToggle = OrgSettingsScreenLambda0(onSave, state, locale, 3)
                        composer.updateRememberedValue(onToggle)
                    }
                    // The switch shows settings.survey and reports changes through the remembered
                    // toggle.
                    SettingsScreensKt.SwitchRow(switchLabel, switchDetail, survey, onToggle as Function1<*, *>, composer, 0)
                    // The choice rows exist only while settings.survey is true, and each branch
                    // opens a group with its own key so turning the switch on or off swaps the
                    // whole block.
                    if (settings.survey) {
                        composer.startReplaceGroup(26113875)
                        // The choices are the fixed values -1, 0 and 1, compared against
                        // settings.surveySim.
                        val iterator = arrayOf(-1, 0, 1).asList().iterator()
                        var index = 0
                        while (iterator.hasNext()) {
                            val nextIndex = index + 1
                            val sim = (iterator.next() as Number).toInt()
                            // Unlike the history list, a divider comes before every choice,
                            // including the first, which separates it from the switch row.
                            IosStyleKt.RowDivider_kHDZbjc(0.0f, composer, 0)
                            val element = SizeKt.FillWholeMaxWidth
                            val rowChanged = composer.changed(sim) or composer.changedInstance(settings) or
                                composer.changed(onSave) or composer.changedInstance(locale)
                            var onRowClick = composer.rememberedValue()
                            if (rowChanged || onRowClick === empty) {
                                val lambda = OrgSettingsScreenLambda2(sim, settings, onSave, state, locale, 3)
                                composer.updateRememberedValue(lambda)
                                onRowClick = lambda
                            }
                            val modifier = OffsetKt.padding_VpY3zN4(
                                ImageKt.`clickable_oSLSa3U$default`(element, null, onRowClick as Function0<*>, 15), 12, 2
                            )
                            val measurePolicy = RowKt.rowMeasurePolicy(
                                Arrangement.Start, Alignment.Companion.CenterVertically, composer, 48
                            )
                            val hashCode = composer.compositeKeyHashCode.hashCode()
                            val localMap = composer.currentCompositionLocalScope()
                            val materializedModifier = AbsoluteAlignment.materializeModifier(composer, modifier)
                            val constructor = ComposeUiNode.Companion.Constructor
                            composer.startReusableNode()
                            if (composer.inserting) {
                                composer.createNode(constructor)
                            } else {
                                composer.useNode()
                            }
                            AnchoredGroupPath.set_impl(composer, measurePolicy, ComposeUiNode.Companion.SetMeasurePolicy)
                            AnchoredGroupPath.set_impl(
                                composer, localMap, ComposeUiNode.Companion.SetResolvedCompositionLocals
                            )
                            val setKeyHash = ComposeUiNode.Companion.SetCompositeKeyHash
                            if (composer.inserting || composer.rememberedValue() != hashCode) {
                                AppActivityOutline3.updateCompositeKeyHash(hashCode, composer, hashCode, setKeyHash)
                            }
                            AnchoredGroupPath.set_impl(composer, materializedModifier, ComposeUiNode.Companion.SetModifier)
                            // A choice is checked when its value equals settings.surveySim.
                            val selected = sim == settings.surveySim
                            val radioChanged = composer.changed(sim) or composer.changedInstance(settings) or
                                composer.changed(onSave) or composer.changedInstance(locale)
                            var onRadioClick = composer.rememberedValue()
                            if (radioChanged || onRadioClick === empty) {
                                val lambda = OrgSettingsScreenLambda2(sim, settings, onSave, state, locale, 4)
                                composer.updateRememberedValue(lambda)
                                onRadioClick = lambda
                            }
                            RadioButtonKt.RadioButton(selected, onRadioClick as Function0<*>, null, false, null, composer, 0)
                            val label: String
                            // The first choice (-1) uses its own label; the others show sim + 1,
                            // so 0 reads as 1 and 1 reads as 2.
                            if (index == 0) {
                                label = BridgeServiceOutline0.groupedStringResource(
                                    composer, -44275997, R.string.survey_sim_call, composer, false
                                )
                            } else {
                                composer.startReplaceGroup(-44274519)
                                label = BundleKt.stringResource(
                                    R.string.survey_sim_n, arrayOf<Any>(sim + 1), composer
                                )
                                composer.end(false)
                            }
                            TextKt.Text__4IGK_g(
                                label, null, colors.label, BundleKt.getSp(16), null, null, 0L, null, 0L,
                                0, false, 0, 0, null, composer, 3072, 0, 131058
                            )
                            // Closes this choice's row node.
                            composer.end(true)
                            index = nextIndex
                        }
                    } else {
                        // When the survey is off, an empty group stands in for the choice list so
                        // that the composer.end(false) below still has a group to close.
                        composer.startReplaceGroup(26113874)
                    }
                    composer.end(false)
                } else {
                    // When skipped, the switch and any choices keep their previous composition.
                    composer.skipToGroupEnd()
                }
                return Unit
            }
        }
    }
}
