/*
 * Calls one composable chosen by classId, with its arguments held in four untyped slots and an
 * Int. The secondary constructors pack typed arguments into the slots and fix classId at 0, 4 or
 * 3. Branches 1 and 2 are reached only through the primary constructor. invoke casts each slot
 * back to the type its branch expects, so a slot of the wrong type fails with ClassCastException
 * at call time.
 */
package app.zenvavan.android.ui

import androidx.compose.foundation.layout.PaddingValuesImpl
import androidx.compose.material3.CardKt
import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.runtime.internal.Expect_jvmKt
import app.zenvavan.android.engine.FakeHeadphoneExternalSyntheticLambda1
import kotlin.ranges.IntRange

class AiBizFormKtExternalSyntheticLambda34(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val fourth: Any?,
    val number: Int,
    val classId: Int
) : Function2<Any?, Any?, Unit> {

    // The last argument only sets this constructor apart and is not stored.
    constructor(
        s: String,
        s1: String,
        number: Int,
        range: IntRange,
        function: Function1<*, *>,
        unused: Int
    ) : this(s, s1, range, function, number, 0)

    // The fifth argument only sets this constructor apart and is not stored.
    constructor(
        list: List<*>,
        s: String?,
        function: Function0<*>,
        function1: Function1<*, *>,
        unused: Int,
        number: Int
    ) : this(s, list, function, function1, number, 4)

    constructor(
        function: Function1<*, *>,
        number: Int,
        state: MutableState<*>,
        state1: MutableState<*>,
        state2: MutableState<*>
    ) : this(state, state1, state2, function, number, 3)

    override fun invoke(p1: Any?, p2: Any?) {
        when (classId) {
            0 -> {
                val composer = p1 as ComposerImpl
                p2 as Int
                val arg1 = first as String
                val arg2 = second as String
                val arg3 = number
                val arg4 = third as IntRange
                val arg5 = fourth as Function1<Float?, Unit>
                AiBizFormKt.NumberSetting(arg1, arg2, arg3, arg4, arg5, composer, AnchoredGroupPath.updateChangedFlags(1))
            }
            1 -> {
                val lambda = first as ComposableLambdaImpl
                val composer = p1 as ComposerImpl
                p2 as Int
                // The stored composable lambda gets the other three slots as its parameters, plus
                // updateChangedFlags(number) with the lowest bit set.
                lambda.invoke(second, third, fourth, composer, AnchoredGroupPath.updateChangedFlags(number) or 1)
            }
            2 -> {
                val composer = p1 as ComposerImpl
                p2 as Int
                val arg1 = first as List<String>
                val arg2 = second as List<String>
                val arg3 = third as PaddingValuesImpl
                val arg4 = fourth as Function2<*, *, *>
                // Here the bit is set before updateChangedFlags is applied: number 4 becomes
                // updateChangedFlags(5).
                GuideKt.AiLabelsView(arg1, arg2, arg3, arg4, composer, AnchoredGroupPath.updateChangedFlags(number or 1))
            }
            3 -> {
                val arg1 = fourth as Function1<*, *>
                val arg2 = first as MutableState<*>
                val arg3 = second as MutableState<*>
                val arg4 = third as MutableState<*>
                val composer = p1 as ComposerImpl
                val flag = p2 as Int
                if (composer.shouldExecute(flag and 1, (flag and 3) != 2)) {
                    // The button shows only when the first state holds a non-null, non-empty list
                    // and the second state is false. Otherwise an empty group with another key is
                    // opened, and the end call below closes either one.
                    val value = arg2.value as List<*>?
                    if (value != null && !value.isEmpty() && !(arg3.value as Boolean)) {
                        composer.startReplaceGroup(818418906)
                        // The button is enabled only while the set in the third state is
                        // non-empty.
                        val enabled = !(arg4.value as Set<*>).isEmpty()
                        // The non-short-circuit or runs all three changed checks on every pass, so
                        // each records its value even after an earlier one has reported a change.
                        val changed = composer.changed(arg1) or composer.changedInstance(value) or composer.changed(number)
                        var onClick = composer.rememberedValue()
                        // The handler is reused across passes. It is rebuilt only on first use,
                        // when rememberedValue is Empty, or when the callback, the list instance
                        // or number has changed.
                        if (changed || onClick === Composer.Companion.Empty) {
                            onClick = FakeHeadphoneExternalSyntheticLambda1(arg1, value, number, arg4)
                            composer.updateRememberedValue(onClick)
                        }
                        CardKt.TextButton(
                            onClick as Function0<*>, null, enabled, null, null, null,
                            Expect_jvmKt.rememberComposableLambda(2095851776, AiScreenKtExternalSyntheticLambda96(arg4, 2), composer),
                            composer, 805306368, 506
                        )
                    } else {
                        composer.startReplaceGroup(809931850)
                    }
                    composer.end(false)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            else -> {
                val composer = p1 as ComposerImpl
                p2 as Int
                val arg1 = second as List<Pair<String, String>>
                // The list constructor puts the string in first and the list in second, which is
                // why these reads cross over. number reaches PortsDialog as its last argument, not
                // through the flags.
                val arg2 = first as String?
                val arg3 = third as () -> Unit
                val arg4 = fourth as (String) -> Unit
                ProxyChartKt.PortsDialog(arg1, arg2, arg3, arg4, composer, AnchoredGroupPath.updateChangedFlags(3457), number)
            }
        }
    }
}
