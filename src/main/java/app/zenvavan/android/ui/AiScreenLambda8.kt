/*
 * Bundles the AI screen's click and callback actions into one callable object. Its five untyped
 * slots are cast back to their real types according to classId. Each secondary constructor fixes a
 * classId (3, 4, 5 or 2) and reorders its arguments into the slot positions that branch reads, so
 * slot order differs from parameter order. Ids 0 and 1 come only from the primary constructor.
 * Branches write Compose MutableState values, call the settings store or hand results to passed-in
 * callbacks, and every branch returns Unit.
 */
package app.zenvavan.android.ui

import androidx.compose.runtime.MutableState
import androidx.tracing.Trace

import app.zenvavan.android.BridgeService
import app.zenvavan.android.BridgeServiceDashHost
import app.zenvavan.android.ai.AiChange
import app.zenvavan.android.ai.AiDevice
import app.zenvavan.android.ai.AiError
import app.zenvavan.android.ai.AiProvider
import app.zenvavan.android.ai.AiSettings
import app.zenvavan.android.ai.RecSearch

import kotlinx.coroutines.launch

/** Click and callback handlers of the AI screen; [classId] picks which one runs. */
class AiScreenLambda8(
    private val slot0: Any?,
    private val slot1: Any?,
    private val slot2: Any?,
    private val slot3: Any?,
    private val slot4: Any?,
    private val classId: Int,
) : () -> Unit {
    /**
     * Branch 3 slots: state1 becomes slot0, the flag cleared on success; state2 becomes slot1, the
     * error holder; state becomes slot3, the typed key field.
     */
    constructor(
        state: MutableState<*>,
        state1: MutableState<*>,
        target: LocalAiSettingsTarget,
        state2: MutableState<*>,
        map: Map<String, Any?>,
    ) : this(state1, state2, target, state, map, 3)

    /**
     * Branch 4 slots: state1 becomes slot0, the result holder; s becomes slot1; state becomes
     * slot3, the busy flag.
     */
    constructor(
        target: LocalAiSettingsTarget,
        state: MutableState<*>,
        state1: MutableState<*>,
        s: String,
        map: Map<String, Any?>,
    ) : this(state1, s, target, state, map, 4)

    /**
     * Branch 5 slots: s becomes slot1, state1 slot2 and state slot3, whose current value is what
     * gets sent.
     */
    constructor(
        actions: DashActions,
        state: MutableState<*>,
        s: String,
        map: Map<String, Any?>,
        state1: MutableState<*>,
    ) : this(actions, s, state1, state, map, 5)

    /**
     * Branch 2 slots: state moves to slot3 and s1 to slot4, so s is the prompt text and s1 the
     * tags.
     */
    constructor(
        function: (RecSearch) -> Unit,
        search: RecSearch,
        s: String,
        s1: String,
        state: MutableState<*>,
    ) : this(function, search, s, state, s1, 2)

    override fun invoke(): Unit = when (classId) {
        0 -> { // AI — picking a different device stores it as the backup
            val d = slot0 as AiDevice
            val b = slot2 as LocalAiSettingsTarget
            val pending = slot3 as androidx.compose.runtime.MutableState<Pair<String, String>?>
            // Tapping the device already stored as backup does nothing. Any other device sends a
            // change that sets only backup, under the field name "backup".
            if (d.id != (slot1 as AiSettings).backup)
                aiSettingsFormChange(
                    b, pending, slot4 as Map<String, Any?>,
                    "backup", AiChange(backup = d.id),
                )
            Unit
        }

        1 -> { // AI — the live dashboard's ask-AI send
            val host = slot0 as BridgeServiceDashHost
            val c = slot1 as BridgeService
            val p = slot2 as AiProvider
            val prompt = slot3 as String
            val cb = slot4 as (String?, String?) -> Unit
            // runCatching turns any exception from aiQuestion or optString into a failure, so the
            // caller always gets a callback.
            val result = runCatching { c.aiQuestion(p, prompt).optString("text") }
            // The same log text is written either way, with ", failed" appended only on failure.
            host.log("AI: a question for the live dashboard" + if (result.isFailure) ", failed" else "")
            result.onSuccess { cb(it, null) }
                .onFailure { cb(null, (it as? AiError)?.code ?: "provider") }
            Unit
        }

        2 -> { // AI — closes the dialog and hands on the edited search
            val search = slot1 as RecSearch
            val text = slot2 as String
            val tags = slot4 as String
            (slot3 as androidx.compose.runtime.MutableState<Boolean>).value = false
            (slot0 as (RecSearch) -> Unit)(
                search.copy(q = text.trim()),
            )
            Unit
        }

        3 -> { // AI — applies the typed key, clears the field and shows an error next to it
            val b = slot2 as LocalAiSettingsTarget
            val value = (slot3 as androidx.compose.runtime.MutableState<String>).value
            (slot3 as androidx.compose.runtime.MutableState<String>).value = ""
            val change = AiChange(
                key = value,
            )
            (slot1 as androidx.compose.runtime.MutableState<Any?>).value = null
            // A null result means success. A non-null result is turned into message text by
            // aiSettingsFormSaid and shown under the "key" field.
            val error = b.store.apply(change, false)
            if (error == null) {
                Trace.aiChanged()
            }
            (slot1 as androidx.compose.runtime.MutableState<Any?>).value =
                error?.let { "key" to aiSettingsFormSaid(slot4 as Map<String, Any?>, it) }
            // The flag is cleared only on success, so after a rejected key the flag stays set and
            // the error remains visible.
            if (error == null) (slot0 as androidx.compose.runtime.MutableState<Boolean>).value = false
            Unit
        }

        4 -> { // AI — checks the current provider in the background
            val b = slot2 as LocalAiSettingsTarget
            val t = slot3 as androidx.compose.runtime.MutableState<Boolean>
            val k = slot0 as androidx.compose.runtime.MutableState<Any?>
            val e = slot1 as String
            // The busy flag is set and any earlier result is cleared before the check starts. done
            // receives the outcome.
            t.value = true
            k.value = null
            val done = AiScreenLambda1(e, t as androidx.compose.runtime.MutableState<Any?>, slot4 as Map<String, Any?>, k, 0)
            val c = b.store.provider()
            // With no provider configured, "missing" is reported at once and no coroutine is
            // launched.
            if (c == null) {
                done.invoke("missing")
            } else {
                // checkAiProvider runs in the target's coroutine scope, so its result reaches done
                // later, not during this call.
                b.scope.launch {
                    done.invoke(checkAiProvider(c))
                }
            }
            Unit
        }

        else -> { // AI — hands the typed value to the dashboard's set action
            val actions = slot0 as DashActions
            val state = slot3 as androidx.compose.runtime.MutableState<String>
            val value = state.value
            // The first argument is null. The callback is built from the slot1 string, the map,
            // the slot2 state and the value state.
            actions.set.invoke(
                null,
                value,
                AiScreenLambda1(
                    slot1 as String,
                    slot4 as Map<String, Any?>,
                    slot2 as androidx.compose.runtime.MutableState<Any?>,
                    state as androidx.compose.runtime.MutableState<Any?>,
                ),
            )
            Unit
        }
    }
}
