/*
 * Supplies a dialog's action buttons as three composable lambdas that share one invoke. Each
 * branch shows a TextButton whose click handler is built from the stored action and state, and
 * whose label comes from a different GuideKt content lambda. switchId 0, switchId 1 and any other
 * value pass codes 3, 4 and 2 to DndDialogLambda5, so each button builds its handler with a
 * different code. The handler is cached in the composer slot and rebuilt only when the action
 * changes.
 */
package app.zenvavan.android.ui

import androidx.compose.material3.CardKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.MutableState

/** Text-button content lambdas for dialog actions; [switchId] selects which button is shown. */
@Suppress("UNCHECKED_CAST")
class AiBizFormLambda16 : Function2<Any?, Any?, Any?> {
    /**
     * 0 and 1 pick the first two buttons; every other value falls through to the third.
     */
    val switchId: Int
    /**
     * The action the click handler captures; a change to it is the only thing that rebuilds the
     * handler.
     */
    val f0: Function2<*, *, *>
    val f1: MutableState<*>

    constructor(action: Function2<*, *, *>, state: MutableState<*>, switchId: Int) {
        this.switchId = switchId
        f0 = action
        f1 = state
    }

    override fun invoke(p1: Any?, p2: Any?): Any? {
        if (switchId == 0) {
            val impl = p1 as ComposerImpl
            val intValue = p2 as Int
            // When the low two bits of the flags equal 2 and skipping is allowed, the prior output
            // is reused; otherwise the button is emitted.
            if (impl.shouldExecute(intValue and 1, (intValue and 3) != 2)) {
                val function = f0
                val changed = impl.changed(function)
                var o2 = impl.rememberedValue()
                // The handler is keyed on f0 only. f1 is captured when the handler is built, so a
                // new state object that comes without a new action keeps the earlier handler.
                if (changed || o2 === Composer.Companion.Empty) {
                    o2 = DndDialogLambda5(function, f1, 3)
                    impl.updateRememberedValue(o2)
                }
                CardKt.TextButton(
                    o2 as Function0<Unit>,
                    null,
                    false,
                    null,
                    null,
                    null,
                    GuideKt.lambda1084698515,
                    impl,
                    0x30000000,
                    0x1fe,
                )
            } else {
                impl.skipToGroupEnd()
            }
        } else {
            // Same frame as the first branch, but with code 4 and a different label lambda.
            if (switchId == 1) {
                val impl = p1 as ComposerImpl
                val intValue = p2 as Int
                if (impl.shouldExecute(intValue and 1, (intValue and 3) != 2)) {
                    val function = f0
                    val changed = impl.changed(function)
                    var o2 = impl.rememberedValue()
                    if (changed || o2 === Composer.Companion.Empty) {
                        o2 = DndDialogLambda5(function, f1, 4)
                        impl.updateRememberedValue(o2)
                    }
                    CardKt.TextButton(
                        o2 as Function0<Unit>,
                        null,
                        false,
                        null,
                        null,
                        null,
                        GuideKt.lambda_738488748,
                        impl,
                        0x30000000,
                        0x1fe,
                    )
                } else {
                    impl.skipToGroupEnd()
                }
            } else {
                val impl = p1 as ComposerImpl
                val intValue = p2 as Int
                if (impl.shouldExecute(intValue and 1, (intValue and 3) != 2)) {
                    val function = f0
                    val changed = impl.changed(function)
                    var o2 = impl.rememberedValue()
                    if (changed || o2 === Composer.Companion.Empty) {
                        o2 = DndDialogLambda5(function, f1, 2)
                        impl.updateRememberedValue(o2)
                    }
                    CardKt.TextButton(
                        o2 as Function0<Unit>,
                        null,
                        false,
                        null,
                        null,
                        null,
                        GuideKt.lambda1879956060,
                        impl,
                        0x30000000,
                        0x1fe,
                    )
                } else {
                    impl.skipToGroupEnd()
                }
            }
        }
        return Unit
    }
}
