/*
 * Wraps OrgSettingsForm in an object that is itself a composable function, so the form and all its
 * inputs can be passed as one value and invoked later. The seven constructor values are forwarded
 * unchanged and in order.
 */
package app.zenvavan.android.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable

import app.zenvavan.android.DoNotSend
import app.zenvavan.android.ai.AiChange
import app.zenvavan.android.ai.DashInfo
import app.zenvavan.android.ai.OrgSettings

internal class OrgSettingsFormContent(
    private val settings: OrgSettings,
    private val padding: PaddingValues,
    private val items: List<DoNotSend.Entry>?,
    private val t: Map<String, Any?>,
    private val info: DashInfo?,
    private val actions: DashActions,
    private val onChange: (AiChange, (String?) -> Unit) -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        OrgSettingsForm(settings, padding, items, t, info, actions, onChange)
    }
}
