package app.zenvavan.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import app.zenvavan.android.ai.AiSettings
import app.zenvavan.android.client.IosColors

/**
 * 「服务」这一项：先画服务分组卡片，下面再跟这一项的提示行。
 */
fun aiServiceItem(
    settings: AiSettings,
    target: LocalAiSettingsTarget,
    values: Map<*, *>,
    serviceState: MutableState<*>,
    serviceEditState: MutableState<*>,
    said: MutableState<Pair<String, String>?>,
    colors: IosColors,
): @Composable LazyItemScope.() -> Unit = {
    Group { AiServiceGroupContent(settings, target, values, serviceState, serviceEditState, said, colors) }
    AiSettingsFormSaid(said, colors, "service")
}
