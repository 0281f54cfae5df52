/*
 * Lays out a row of action buttons for one label in the editor: an optional remove button followed
 * by a dismiss button. The row's layout node is created on first composition and reused
 * afterwards. Its measure policy, composition locals, key hash and modifier are written to it in
 * that order. The remove action clears the pending state and saves the precomputed mappedLabels
 * through AiLabelsViewSave. The dismiss action is a single remembered AppActivityStateAction on
 * the pending state.
 */
package app.zenvavan.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.RowKt
import androidx.compose.material3.CardKt
import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.Expect_jvmKt
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.ComposeUiNode

import app.zenvavan.android.AppActivityOutline
import app.zenvavan.android.AppActivityStateAction
import app.zenvavan.android.ai.AiLabel
import app.zenvavan.android.client.IosColors

internal class AiLabelRowContent(
    private val visible: Boolean,
    private val label: AiLabel,
    private val labels: List<AiLabel>,
    private val onSave: (String?, String) -> Unit,
    private val hints: Map<*, *>,
    private val name: String,
    private val saveAsDefault: Boolean,
    private val mappedLabels: ArrayList<AiLabel>,
    private val pendingState: MutableState<String?>,
    private val resultState: MutableState<Boolean?>,
    private val colors: IosColors,
) : (ComposerImpl, Int) -> Unit {
    override fun invoke(composer: ComposerImpl, changedFlags: Int) {
        // If the composer reports that nothing relevant changed, the whole row is skipped and no
        // node is touched.
        if (composer.shouldExecute(changedFlags and 1, (changedFlags and 3) != 2)) {
            val measurePolicy = RowKt.rowMeasurePolicy(Arrangement.Start, Alignment.Top, composer, 0)
            // This hash identifies the row's position in the composition and is written to the
            // node further down.
            val hashCode = composer.compositeKeyHashCode.hashCode()
            val localMap = composer.currentCompositionLocalScope()
            val modifier = AbsoluteAlignment.materializeModifier(composer, Modifier)
            val constructor = ComposeUiNode.Companion.Constructor
            composer.startReusableNode()
            // While inserting, a new layout node is built from the constructor; on recomposition
            // the existing node is used instead.
            if (composer.inserting) {
                composer.createNode(constructor)
            } else {
                composer.useNode()
            }
            AnchoredGroupPath.set_impl(composer, measurePolicy, ComposeUiNode.Companion.SetMeasurePolicy)
            AnchoredGroupPath.set_impl(composer, localMap, ComposeUiNode.Companion.SetResolvedCompositionLocals)
            val setKeyHash = ComposeUiNode.Companion.SetCompositeKeyHash
            // The key hash is written only on first insertion or when the remembered hash differs
            // from the current one.
            if (composer.inserting || composer.rememberedValue() != hashCode) {
                AppActivityOutline.setCompositeKeyHash(hashCode, composer, hashCode, setKeyHash)
            }
            AnchoredGroupPath.set_impl(composer, modifier, ComposeUiNode.Companion.SetModifier)
            val empty = Composer.Empty
            // The removal button is only offered for existing labels other than "other" while more than two remain
            if (visible && label.id != "other" && labels.size > 2) {
                composer.startReplaceGroup(321729520)
                // The remove action is rebuilt when any save input or the mappedLabels instance
                // changes; otherwise the remembered one is kept.
                val anyChanged = composer.changed(onSave) or
                    composer.changedInstance(hints) or
                    composer.changed(name) or
                    composer.changed(saveAsDefault) or
                    composer.changedInstance(mappedLabels)
                var onRemove = composer.rememberedValue()
                if (anyChanged || onRemove == empty) {
                    val action: () -> Unit = {
                        pendingState.value = null
                        AiLabelsViewSave(onSave, resultState, hints, name, saveAsDefault, mappedLabels)
                    }
                    composer.updateRememberedValue(action)
                    onRemove = action
                }
                CardKt.TextButton(onRemove as () -> Unit, null, false, null, null, null,
                    Expect_jvmKt.rememberComposableLambda(1384297820, AiScreenColorsSlot(colors, 3), composer),
                    composer, 805306368, 510)
            } else {
                // In the hidden case an empty group is opened, so the shared end call below always
                // has a group to close.
                composer.startReplaceGroup(1376097310)
            }
            composer.end(false)
            var onDismiss = composer.rememberedValue()
            // The dismiss action depends on no changing input, so it is created once and then
            // reused from the remembered slot.
            if (onDismiss == empty) {
                onDismiss = AppActivityStateAction(pendingState, 28)
                composer.updateRememberedValue(onDismiss)
            }
            CardKt.TextButton(onDismiss as () -> Unit, null, false, null, null, null, GuideKt.dismissButtonContent,
                composer, 805306374, 510)
            // end(true) closes the reusable layout node started above, after both buttons have
            // been emitted into it.
            composer.end(true)
        } else {
            composer.skipToGroupEnd()
        }
    }
}
