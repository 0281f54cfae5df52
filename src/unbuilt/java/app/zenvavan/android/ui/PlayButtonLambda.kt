/*
 * Renders a play button for one recording id, marking it active when the shared state's pair names
 * that id, and remembers a click action built from the id, the store and the state.
 */
package app.zenvavan.android.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.MutableState

import app.zenvavan.android.FrameServerAction
import app.zenvavan.android.ai.AiStore

class PlayButtonLambda(val store: AiStore, val state: MutableState<Pair<String, Float>?>) : (String, Int, ComposerImpl, Int) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(id: String, index: Int, composer: ComposerImpl, changedFlags: Int) {
        var dirty: Int
        // When the caller left the id bits unset, they are computed here: 4 means changed and 2
        // unchanged; bits 32 and 16 do the same for index below.
        if ((changedFlags and 6) == 0) {
            dirty = (if (composer.changed(id)) 4 else 2) or changedFlags
        } else {
            dirty = changedFlags
        }
        if ((changedFlags and 48) == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        if (composer.shouldExecute(dirty and 1, (dirty and 147) != 146)) {
            val pair = this.state.getValue()
            val areEqual = if (pair?.first == id) true else false
            val idFlags = dirty and 14
            var z = false
            // A changed id forces a new action; for example, changedFlags 0 with a new id and the
            // same index gives dirty 20 and idFlags 4.
            if (idFlags == 4) {
                z = true
            }
            val zChanged = composer.changedInstance(this.store) or z
            var rememberedValue = composer.rememberedValue()
            if (zChanged || rememberedValue === Composer.Empty) {
                rememberedValue = FrameServerAction(id, this.store, this.state, 9)
                composer.updateRememberedValue(rememberedValue)
            }
            PlayButton(id, index, areEqual, rememberedValue as () -> Unit, composer, idFlags or 27648 or (dirty and 112))
        } else {
            composer.skipToGroupEnd()
        }
    }
}
