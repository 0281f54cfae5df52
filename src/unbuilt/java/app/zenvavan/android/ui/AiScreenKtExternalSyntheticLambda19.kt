/*
 * Renders one of several fixed UI pieces chosen by an integer classId, all sharing one boolean
 * MutableState. Calling invoke from a composition picks a branch: id 5 shows a Text whose label
 * follows the state. Every other id shows a TextButton whose click handler is another small
 * callable built from the same state plus a fixed selector number, with label content from a
 * prepared composable in GuideKt. Ids not listed fall through to a default button.
 */
package app.zenvavan.android.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

import app.zenvavan.android.AppActivityExternalSyntheticLambda25
import app.zenvavan.android.global.R

/**
 * Both fields are fixed at construction, and the state object is handed on to every click handler,
 * so all buttons act on the same value.
 */
class AiScreenKtExternalSyntheticLambda19(
    private val state: MutableState<Boolean>,
    private val classId: Int,
) {
    /**
     * Must be called from inside a composition, since it uses remember and stringResource.
     */
    @Composable
    operator fun invoke() {
        // Ids 0 to 17 have their own branches; any other value, including a negative one, takes
        // the default button at the end.
        when (classId) {
            // remember without keys builds the handler once for this call site and keeps it across
            // recompositions, so a later change to state or classId at the same position does not
            // rebuild it.
            3 -> TextButton(
                onClick = remember { AppActivityExternalSyntheticLambda25(state, 20) },
                content = GuideKt.`_lambda$_50545766`,
            )

            // Reading state.value here subscribes this composition to it, so the label switches
            // between the two strings whenever the value changes.
            5 -> Text(
                text = if (state.value) {
                    stringResource(R.string.ai_key_new)
                } else {
                    stringResource(R.string.ai_key)
                },
            )

            16 -> TextButton(
                onClick = remember { HomeScreenKtExternalSyntheticLambda51(state, 5) },
                content = GuideKt.`lambda$702359349`,
            )

            17 -> TextButton(
                onClick = remember { HomeScreenKtExternalSyntheticLambda51(state, 7) },
                content = GuideKt.`_lambda$_1922700956`,
            )

            11 -> TextButton(
                onClick = remember { TriStateSet(state, 20) },
                content = GuideKt.`lambda$1516778468`,
            )

            9 -> TextButton(
                onClick = remember { TriStateSet(state, 17) },
                content = GuideKt.`_lambda$_611118374`,
            )

            12 -> TextButton(
                onClick = remember { TriStateSet(state, 21) },
                content = GuideKt.`lambda$435580932`,
            )

            7 -> TextButton(
                onClick = remember { TriStateSet(state, 18) },
                content = GuideKt.`lambda$1232938524`,
            )

            0 -> TextButton(
                onClick = remember { TriStateSet(state, 14) },
                content = GuideKt.`_lambda$_425399997`,
            )

            6 -> TextButton(
                onClick = remember { TriStateSet(state, 15) },
                content = GuideKt.`lambda$1927388834`,
            )

            13 -> TextButton(
                onClick = remember { TriStateSet(state, 24) },
                content = GuideKt.`_lambda$_1654598019`,
            )

            10 -> TextButton(
                onClick = remember { TriStateSet(state, 16) },
                content = GuideKt.`_lambda$_836010363`,
            )

            4 -> TextButton(
                onClick = remember { TriStateSet(state, 4) },
                content = GuideKt.`lambda$1000614071`,
            )

            2 -> TextButton(
                onClick = remember { AppActivityExternalSyntheticLambda25(state, 23) },
                content = GuideKt.`_lambda$_524871662`,
            )

            1 -> TextButton(
                onClick = remember { AppActivityExternalSyntheticLambda25(state, 22) },
                content = GuideKt.`lambda$1298315601`,
            )

            14 -> TextButton(
                onClick = remember { HomeScreenKtExternalSyntheticLambda51(state, 1) },
                content = GuideKt.`_lambda$_724994739`,
            )

            15 -> TextButton(
                onClick = remember { HomeScreenKtExternalSyntheticLambda51(state, 0) },
                content = GuideKt.`lambda$118914420`,
            )

            8 -> TextButton(
                onClick = remember { TriStateSet(state, 19) },
                content = GuideKt.`_lambda$_14789631`,
            )

            else -> TextButton(
                onClick = remember { HomeScreenKtExternalSyntheticLambda51(state, 13) },
                content = GuideKt.`_lambda$_987477804`,
            )
        }
    }
}
