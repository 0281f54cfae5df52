/*
 * Renders one TextButton whose click handler is built from this object's fields and whose label is
 * a prepared GuideKt composable.
 */
package app.zenvavan.android.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class AiScreenKtExternalSyntheticLambda24(
    private val str: Long,
    private val adapters: MutableState<List<String>>,
    private val working: MutableState<Boolean>,
    private val detail: AiScreenKtLocalAiSettingsTarget11,
    private val list: List<String>,
    private val map: Map<String, String>
) {
    @Composable
    operator fun invoke() {
        // The handler is rebuilt only when map, detail, str or list changes, because adapters and
        // working are not keys.
        val onClick = remember(
            map,
            detail,
            str,
            list
        ) { AiScreenKtExternalSyntheticLambda48(str, adapters, working, detail, list, map) }
        TextButton(
            onClick = onClick,
            content = GuideKt.`lambda$2106604126`
        )
    }
}
