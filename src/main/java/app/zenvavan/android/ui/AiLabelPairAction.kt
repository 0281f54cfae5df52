/*
 * A no-argument callback that, when invoked, stores its fixed flag and label together as one pair
 * in the shared state.
 */
package app.zenvavan.android.ui

import androidx.compose.runtime.MutableState

import app.zenvavan.android.ai.AiLabel

internal class AiLabelPairAction(
    private val flag: Boolean,
    private val label: AiLabel,
    private val state: MutableState<Pair<Boolean, AiLabel>?>,
) : () -> Unit {
    override fun invoke() {
        state.value = flag to label
    }
}
