/*
 * Each call turns one incoming value into an update of a single shared MutableState, with classId
 * choosing how the value is handled. Most cases cap text with take or trim it. Others store
 * coordinates, floats, lists, annotated text or a PerfRange directly. Cases 1 and 4 treat the
 * stored value as a function and call it, and case 15 builds an object from the state and a
 * DisposableEffectScope. Only case 3 checks for a null state, so every other case needs a non-null
 * state.
 */
package app.zenvavan.android.ui

import androidx.activity.compose.`BackHandlerKt$BackHandler$2$1$invoke$$inlined$onDispose$1`
import androidx.compose.foundation.text.modifiers.TextAnnotatedStringNode.TextSubstitutionValue
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.text.AnnotatedString

// One class serves several lambdas; classId selects which body runs.
class AiBizFormKtExternalSyntheticLambda9(
    @JvmField val state: MutableState<Any?>?,
    @JvmField val classId: Int
) : Function1<Any?, Any?> {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(obj: Any?): Any? {
        // All cases share this one reference. Except for case 3, and case 15, which passes it on
        // unchecked, a null state throws a NullPointerException at the !!.
        val rdMax = this.state
        when (this.classId) {
            0 -> {
                val input = obj as String
                // take(5) keeps at most the first five characters: "1234567" becomes "12345",
                // while shorter or empty strings pass through unchanged.
                rdMax!!.value = input.take(5)
                return Unit
            }
            1 -> {
                val frac = obj as Float
                // The state must hold a function from Float; its result is converted to Float and
                // returned, making this one of only two cases that return something other than
                // Unit.
                return ((rdMax!!.value as (Float) -> Any?).invoke(frac) as Number).toFloat()
            }
            2 -> {
                val substitutedText = obj as TextSubstitutionValue
                // The substitution is stored while it is showing; otherwise the original text is
                // stored.
                val string: AnnotatedString = if (substitutedText.isShowingSubstitution) substitutedText.substitution else substitutedText.original
                rdMax!!.value = string
                return Unit
            }
            3 -> {
                val list = obj as List<*>
                // A null state is skipped silently here instead of throwing.
                if (rdMax != null) {
                    rdMax.value = list
                }
                return Unit
            }
            4 -> {
                (rdMax!!.value as (Offset) -> Any?).invoke(obj as Offset)
                return Unit
            }
            5 -> {
                // Cases 5, 6 and 7 behave identically, each storing the coordinates as they are.
                rdMax!!.value = obj as LayoutCoordinates
                return Unit
            }
            6 -> {
                rdMax!!.value = obj as LayoutCoordinates
                return Unit
            }
            7 -> {
                rdMax!!.value = obj as LayoutCoordinates
                return Unit
            }
            8 -> {
                val it = obj as String
                rdMax!!.value = it.take(5)
                return Unit
            }
            9 -> {
                val it2 = obj as String
                rdMax!!.value = it2.take(320)
                return Unit
            }
            10 -> {
                val it3 = obj as String
                rdMax!!.value = it3.take(6)
                return Unit
            }
            11 -> {
                val it4 = obj as String
                rdMax!!.value = it4.take(80)
                return Unit
            }
            12 -> {
                val it5 = obj as String
                rdMax!!.value = it5.take(600)
                return Unit
            }
            13 -> {
                val typed = obj as String
                rdMax!!.value = typed.take(30)
                return Unit
            }
            14 -> {
                val it6 = obj as String
                rdMax!!.value = it6.take(150)
                return Unit
            }
            15 -> {
                val scope = obj as DisposableEffectScope
                // The caller receives this object rather than Unit; the state goes in without a
                // null check.
                return `BackHandlerKt$BackHandler$2$1$invoke$$inlined$onDispose$1`(rdMax, scope)
            }
            16 -> {
                rdMax!!.value = obj as Float
                return Unit
            }
            17 -> {
                rdMax!!.value = obj as String
                return Unit
            }
            18 -> {
                val it7 = obj as String
                // trim strips only leading and trailing whitespace, so "  ab c " becomes "ab c".
                rdMax!!.value = it7.trim()
                return Unit
            }
            19 -> {
                val it8 = obj as String
                rdMax!!.value = it8.trim()
                return Unit
            }
            20 -> {
                val it9 = obj as String
                rdMax!!.value = it9.take(12)
                return Unit
            }
            21 -> {
                val it10 = obj as String
                rdMax!!.value = it10.take(64)
                return Unit
            }
            22 -> {
                val it11 = obj as String
                rdMax!!.value = it11.take(40)
                return Unit
            }
            23 -> {
                val it12 = obj as String
                rdMax!!.value = it12.take(5)
                return Unit
            }
            24 -> {
                val it13 = obj as String
                rdMax!!.value = it13.take(40)
                return Unit
            }
            25 -> {
                // Keep only digits, at most six of them.
                val typed2 = obj as String
                val sb2 = StringBuilder()
                // For example, "12-34 5678" yields "12345678". Character.isDigit also accepts
                // digits from non-Latin scripts, not only 0–9.
                for (i2 in 0 until typed2.length) {
                    val keyDown3 = typed2[i2]
                    if (Character.isDigit(keyDown3)) {
                        sb2.append(keyDown3)
                    }
                }
                // Filtering happens before capping so that stripped characters never use up the
                // six places: the digits "12345678" become "123456".
                rdMax!!.value = sb2.toString().take(6)
                return Unit
            }
            26 -> {
                val it14 = obj as String
                rdMax!!.value = it14.take(500)
                return Unit
            }
            27 -> {
                val it15 = obj as String
                rdMax!!.value = it15.take(160)
                return Unit
            }
            28 -> {
                val it16 = obj as String
                rdMax!!.value = it16.take(400)
                return Unit
            }
            else -> {
                // Any classId above 28, or a negative one, ends up here, and the value must be a
                // PerfRange.
                rdMax!!.value = obj as PerfRange
                return Unit
            }
        }
    }
}
