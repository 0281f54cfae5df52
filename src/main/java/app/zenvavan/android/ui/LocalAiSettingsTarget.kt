/*
 * Holds the AI store and a coroutine scope for local AI settings.
 */
package app.zenvavan.android.ui

import app.zenvavan.android.ai.AiStore
import kotlinx.coroutines.CoroutineScope

class LocalAiSettingsTarget(
    val store: AiStore,
    val scope: CoroutineScope,
)
