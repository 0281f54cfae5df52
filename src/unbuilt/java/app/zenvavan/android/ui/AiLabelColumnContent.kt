/*
 * Composes the label editor form as a vertical column holding a name field, a hint field and
 * conditional notes beneath them. Each text field reads its value from its own MutableState. Edits
 * are written back through a remembered AiBizFormStateUpdate, which is rebuilt only when that
 * state object changes. The hint field receives an AiLabelSlot that shows the label's stored hint.
 * A red message appears when nameValid is false, and a secondary-colored note appears for the
 * "other" label.
 */
package app.zenvavan.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnKt
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.material3.OutlinedTextFieldKt
import androidx.compose.material3.TextKt
import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.Expect_jvmKt
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.core.os.BundleKt

import app.zenvavan.android.AppActivityOutline
import app.zenvavan.android.ai.AiLabel
import app.zenvavan.android.client.IosColors
import app.zenvavan.android.global.R

internal class AiLabelColumnContent(
    private val nameState: MutableState<String>,
    private val labelState: MutableState<String>,
    private val nameValid: Boolean,
    private val colors: IosColors,
    private val label: AiLabel,
    private val title: String,
    private val showHint: Boolean,
    private val useTags: Boolean,
) : (ComposerImpl, Int) -> Unit {
    override fun invoke(composer: ComposerImpl, changedFlags: Int) {
        // When the composer allows skipping, the column and all its children are left untouched.
        if (composer.shouldExecute(changedFlags and 1, (changedFlags and 3) != 2)) {
            // Children are spaced 8 dp apart and aligned to the start edge.
            val measurePolicy = ColumnKt.columnMeasurePolicy(Arrangement.spacedBy_0680j_4(8f),
                Alignment.Start, composer, 6)
            val hashCode = composer.compositeKeyHashCode.hashCode()
            val localMap = composer.currentCompositionLocalScope()
            val modifier = AbsoluteAlignment.materializeModifier(composer, Modifier)
            val constructor = ComposeUiNode.Companion.Constructor
            composer.startReusableNode()
            // A new column node is created on first insertion; afterwards the existing node is
            // reused.
            if (composer.inserting) {
                composer.createNode(constructor)
            } else {
                composer.useNode()
            }
            AnchoredGroupPath.set_impl(composer, measurePolicy, ComposeUiNode.Companion.SetMeasurePolicy)
            AnchoredGroupPath.set_impl(composer, localMap, ComposeUiNode.Companion.SetResolvedCompositionLocals)
            val setKeyHash = ComposeUiNode.Companion.SetCompositeKeyHash
            // The key hash is written only on first insertion or when the remembered hash no
            // longer matches.
            if (composer.inserting || composer.rememberedValue() != hashCode) {
                AppActivityOutline.setCompositeKeyHash(hashCode, composer, hashCode, setKeyHash)
            }
            AnchoredGroupPath.set_impl(composer, modifier, ComposeUiNode.Companion.SetModifier)
            // Reading nameState.value here makes this body recompose whenever the name changes.
            val nameValue = nameState.value
            val fillWidth = SizeKt.FillWholeMaxWidth
            // The callback is keyed on the state object itself, so a new updater is made only when
            // a different nameState arrives or nothing is remembered yet.
            val nameChanged = composer.changed(nameState)
            var onNameChange = composer.rememberedValue()
            val empty = Composer.Empty
            if (nameChanged || onNameChange == empty) {
                onNameChange = AiBizFormStateUpdate(nameState, 13)
                composer.updateRememberedValue(onNameChange)
            }
            OutlinedTextFieldKt.OutlinedTextField(nameValue, onNameChange as (String) -> Unit, fillWidth, false, null,
                GuideKt.nameFieldLabel,
                Expect_jvmKt.rememberComposableLambda(1788776850, AiBizFormTextSlot(1, title), composer),
                null, false, null, null, null, true, 0, 0, null, null, composer, 14156160, 12582912, 8257336)
            val labelValue = labelState.value
            val labelChanged = composer.changed(labelState)
            var onLabelChange = composer.rememberedValue()
            // The hint field follows the same pattern as the name field, keyed on labelState.
            if (labelChanged || onLabelChange == empty) {
                onLabelChange = AiBizFormStateUpdate(labelState, 14)
                composer.updateRememberedValue(onLabelChange)
            }
            OutlinedTextFieldKt.OutlinedTextField(labelValue, onLabelChange as (String) -> Unit, fillWidth, false,
                null, GuideKt.hintFieldLabel,
                Expect_jvmKt.rememberComposableLambda(1619777673, AiLabelSlot(showHint, label, useTags), composer),
                null, false, null, null, null, false, 0, 2, null, null, composer, 14156160, 805306368, 7864120)
            // When nameValid is false, a 13 sp red text asks for a name. Otherwise an empty group
            // is opened and closed, so both outcomes have the same group shape.
            if (!nameValid) {
                composer.startReplaceGroup(2033376203)
                TextKt.Text__4IGK_g(BundleKt.stringResource(R.string.labels_name_needed, composer), null, colors.red,
                    BundleKt.getSp(13), null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 3072, 0, 131058)
                composer.end(false)
            } else {
                composer.startReplaceGroup(-1396630999)
                composer.end(false)
            }
            // Only the label with id "other" gets the extra note, drawn at 13 sp in the secondary
            // color.
            if (label.id == "other") {
                composer.startReplaceGroup(2033380592)
                TextKt.Text__4IGK_g(BundleKt.stringResource(R.string.labels_other_note, composer), null,
                    colors.secondary, BundleKt.getSp(13), null, null, 0L, null, 0L, 0, false, 0, 0, null, composer,
                    3072, 0, 131058)
            } else {
                composer.startReplaceGroup(-1396630999)
            }
            // This end closes whichever of the two groups above was opened.
            composer.end(false)
            // end(true) closes the column node, after all fields and notes have been emitted into
            // it.
            composer.end(true)
        } else {
            composer.skipToGroupEnd()
        }
    }
}
