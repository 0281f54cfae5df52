/*
 * Draws a text button in which classId picks both the id given to the click handler and the label
 * lambda. The handler, an AiScreenLambda45, is kept in the composer's remembered slot so that it
 * survives recomposition.
 */
package app.zenvavan.android.ui

import androidx.compose.material3.CardKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.MutableState

class AiScreenLambda18(
    val classId: Int,
    val state: MutableState<Any?>,
    val pending: MutableState<Any?>,
    val target: LocalAiSettingsTarget,
    val texts: Map<String, Any?>,
) : Function2<ComposerImpl, Int, Unit> {

    override fun invoke(p1: ComposerImpl, p2: Int) {
        val id = when (classId) {
            0 -> 3
            1 -> 1
            2 -> 2
            else -> 0
        }
        val lambda = when (classId) {
            0 -> lambda515460287
            1 -> lambda1837328544
            2 -> lambda104849921
            else -> lambda1426718178
        }
        // The low bits of p2 decide through shouldExecute whether to draw. When drawing is
        // declined, the composer skips the whole group.
        if (p1.shouldExecute(p2 and 1, (p2 and 3) != 2)) {
            val changed = p1.changedInstance(target) or p1.changedInstance(texts)
            var remembered = p1.rememberedValue()
            // rebuild the click handler only when the captured target or texts change
            if (changed || remembered === Composer.Empty) {
                val created = AiScreenLambda45(id, state, pending, target, texts)
                p1.updateRememberedValue(created)
                remembered = created
            }
            CardKt.TextButton(remembered as Function0<Unit>, null, false, null, null, null, lambda, p1, 805306368, 510)
        } else {
            p1.skipToGroupEnd()
        }
    }
}
