/*
 * Composable body for the save button of the label editor. It remembers one click action keyed on
 * the save inputs and rebuilds that action whenever any input changes. It then renders a text
 * button whose enabled state comes from the enabled field. On click, the action clears the pending
 * state, builds the new label list and passes it with the result state to AiLabelsViewSave.
 */
package app.zenvavan.android.ui

import androidx.compose.material3.CardKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.MutableState

import app.zenvavan.android.ai.AiLabel

internal class AiLabelActionButton(
    private val onSave: (String?, String) -> Unit,
    private val hints: Map<*, *>,
    private val name: String,
    private val saveAsDefault: Boolean,
    private val replaceMatching: Boolean,
    private val labels: List<AiLabel>,
    private val selectedLabel: AiLabel,
    private val newLabel: AiLabel,
    private val enabled: Boolean,
    private val pendingState: MutableState<String?>,
    private val resultState: MutableState<Boolean?>,
) : (ComposerImpl, Int) -> Unit {
    override fun invoke(composer: ComposerImpl, changedFlags: Int) {
        if (composer.shouldExecute(changedFlags and 1, (changedFlags and 3) != 2)) {
            val anyChanged = composer.changed(onSave) or
                composer.changedInstance(hints) or
                composer.changed(name) or
                composer.changed(saveAsDefault) or
                composer.changed(replaceMatching) or
                composer.changedInstance(labels) or
                composer.changed(selectedLabel) or
                composer.changed(newLabel)
            var onClick = composer.rememberedValue()
            // The cached action is reused only when none of the eight inputs changed and a value
            // was already stored. The pendingState, resultState and enabled fields are not part of
            // this key.
            if (anyChanged || onClick == Composer.Empty) {
                val action: () -> Unit = {
                    pendingState.value = null
                    // Replace the edited label in place, or insert the new one before the "other" entries
                    val labelList: List<AiLabel> = if (replaceMatching) {
                        // When editing, every entry whose id matches the selected label is swapped
                        // for newLabel, keeping the list's order and size.
                        labels.map { if (it.id == selectedLabel.id) newLabel else it }
                    } else {
                        // When adding, ids [a, other] become [a, new, other], so "other" entries
                        // always stay at the end.
                        labels.filter { it.id != "other" } + newLabel + labels.filter { it.id == "other" }
                    }
                    AiLabelsViewSave(onSave, resultState, hints, name, saveAsDefault, labelList)
                }
                composer.updateRememberedValue(action)
                onClick = action
            }
            CardKt.TextButton(onClick as () -> Unit, null, enabled, null, null, null, GuideKt.saveButtonContent,
                composer, 805306368, 506)
        } else {
            composer.skipToGroupEnd()
        }
    }
}
