/*
 * Packs the arguments for one of two deferred actions into a Function0, with classId telling
 * invoke how to cast the stored values back. Id 0 switches the AI service in stored settings and
 * reports the outcome through Compose state. Id 1 fetches notes from a provider, logs the outcome
 * and passes the result to a callback on a Handler's thread.
 */
package app.zenvavan.android.ui

import android.os.Handler

import androidx.compose.runtime.MutableState
import androidx.tracing.Trace

import app.zenvavan.android.BridgeService
import app.zenvavan.android.SerialRunnable
import app.zenvavan.android.ai.AiChange
import app.zenvavan.android.ai.AiError
import app.zenvavan.android.ai.AiProvider
import app.zenvavan.android.ai.AiServiceInfo
import app.zenvavan.android.ai.AiSettings

class AiScreenKtExternalSyntheticLambda2 private constructor(
    private val classId: Int,
    private val arg0: Any,
    private val arg1: Any,
    private val arg2: Any,
    private val arg3: Any,
    private val arg4: Any,
    private val arg5: Any,
    private val arg6: Any,
) : Function0<Unit> {

    constructor(
        handler: Handler,
        service: BridgeService,
        provider: AiProvider,
        s: String,
        s1: String,
        s2: String,
        function: Function2<*, *, *>,
    ) : this(1, handler, service, provider, s, s1, s2, function)

    constructor(
        info: AiServiceInfo,
        settings: AiSettings,
        state: MutableState<String?>,
        state1: MutableState<Boolean>,
        target: LocalAiSettingsTarget,
        state2: MutableState<Any?>,
        map: Map<String, String>,
    ) : this(0, info, settings, state, state1, target, state2, map)

    override fun invoke(): Unit {
        when (classId) {
            0 -> {
                val screeningCallback = arg0 as AiServiceInfo
                val callback = arg1 as AiSettings
                val serviceScreeningCallback = arg2 as MutableState<String?>
                val flagState = arg3 as MutableState<Boolean>
                val target = arg4 as LocalAiSettingsTarget
                val errorState = arg5 as MutableState<Any?>
                val ns = arg6 as Map<String, String>

                // Nothing happens when the chosen service is already the stored one.
                if (screeningCallback.id != callback.service) {
                    val change = AiChange(service = screeningCallback.id)
                    // The error is cleared before applying and then set again from the apply
                    // result, so an earlier message never outlives this attempt.
                    errorState.value = null

                    val error = target.store.apply(change, false)

                    if (error == null) {
                        Trace.aiChanged()
                    }

                    // On failure the error becomes a pair tagged service, with a message built
                    // from the map and the error; on success it stays null.
                    errorState.value = error?.let { "service" to aiSettingsFormSaid(ns, it) }

                    // Only a successful change resets the text state to empty and the flag to
                    // false.
                    if (error == null) {
                        serviceScreeningCallback.value = ""
                        flagState.value = false
                    }
                }
            }

            1 -> {
                val mainHandler = arg0 as Handler
                val service = arg1 as BridgeService
                val provider = arg2 as AiProvider
                val joined = arg3 as String
                val str = arg4 as String
                val apiKey = arg5 as String
                val callback = arg6 as Function2<*, *, *>

                // runCatching turns any thrown exception into a failed Result, so the logging and
                // callback below run for both outcomes.
                runCatching {
                    service.aiNotesFrom(provider, joined, str, apiKey)
                }.also { result ->
                    result.getOrNull()?.let { json ->
                        val length = json.optJSONArray("notes")?.length() ?: 0
                        // For example, a notes array of 3 entries with non-empty joined logs 3
                        // notes from a site; a missing array counts as 0.
                        val source = if (joined.isNotEmpty()) "a site" else "a file"
                        BridgeService.log("AI: $length notes on this phone from $source")
                    }
                    result.exceptionOrNull()?.let { throwable ->
                        val ai = throwable as? AiError
                        // Errors that are not AiError are logged with the fallback code provider.
                        val lo = ai?.code ?: "provider"
                        BridgeService.log("AI: no notes on this phone ($lo)")
                    }
                    // Posting happens after logging and on every outcome, so the callback always
                    // gets the result on the handler's thread.
                    mainHandler.post(SerialRunnable(10, result, callback))
                }.let { Unit }
            }
        }
    }
}
