/*
 * Handles a nullable string result for one of three callbacks picked by classId. Depending on the
 * branch, it clears busy and writes an outcome into result, or it hands the string to
 * dashCardResult. The first constructor always yields classId 2, and the second takes classId from
 * its caller.
 */
package app.zenvavan.android.ui

import androidx.compose.runtime.MutableState

class AiScreenLambda1 : Function1<String?, Unit> {
    val fallback: String?
    val busy: MutableState<Any?>
    val texts: Map<String, Any?>
    val result: MutableState<Any?>
    val classId: Int

    constructor(s: String?, texts: Map<String, Any?>, busy: MutableState<Any?>, result: MutableState<Any?>) {
        classId = 2
        fallback = s
        this.texts = texts
        this.busy = busy
        this.result = result
    }

    constructor(s: String?, busy: MutableState<Any?>, texts: Map<String, Any?>, result: MutableState<Any?>, classId: Int) {
        this.classId = classId
        fallback = s
        this.busy = busy
        this.texts = texts
        this.result = result
    }

    // classId selects which of the captured callbacks this instance stands for
    override fun invoke(p1: String?) {
        when (classId) {
            0 -> {
                busy.value = false
                val s1 = if (p1 == null) fallback else aiSettingsFormSaid(texts, p1)
                result.value = "test" to s1
            }
            1 -> {
                busy.value = false
                // The literal "cancel" skips dashCardResult and leaves result untouched, but busy
                // is cleared in either case.
                if (p1 != "cancel") dashCardResult(texts, result, p1, fallback)
            }
            else -> {
                // Here busy rather than result goes to dashCardResult, and a null string also
                // resets result to an empty string.
                dashCardResult(texts, busy, p1, fallback)
                if (p1 == null) result.value = ""
            }
        }
    }
}

/** Puts the dashboard's answer into [state]: the text for the error [result], or [fallback] when it went through. */
private fun dashCardResult(texts: Map<String, Any?>, state: MutableState<Any?>, result: String?, fallback: String?) {
    state.value = if (result == null) fallback else aiSettingsFormSaid(texts, result)
}
