/*
 * Renders one lazy-list item for one of three settings forms, picked by a tag fixed at
 * construction. Each public constructor sets that tag and stores its own arguments in the shared
 * untyped `source` and `payload` slots. `invoke` passes the scope and composer to `content`, which
 * chooses a form by tag. Each form casts `source`, `payload` and `state.value` back to the types
 * its constructor was given, so those state objects must hold the matching value type. All three
 * forms end by showing `saidState` under their own key string.
 */
package app.zenvavan.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zenvavan.android.ai.OrgSettings
import app.zenvavan.android.client.IosColors
import app.zenvavan.android.global.R

/**
 * Lazy list item content shared by three settings screens; [switching_field] picks the one to show.
 */
class AiScreenKtExternalSyntheticLambda70 private constructor(
    private val switching_field: Int,
    private val source: Any?,
    private val payload: Any?,
    private val map: Map<*, *>,
    private val state: MutableState<*>,
    private val saidState: MutableState<*>,
    private val colors: IosColors,
) : Function3<LazyItemScope, Composer, Int, Unit> {

    /**
     * Sets tag 0, the test form; `text` goes into `payload`.
     */
    constructor(
        target: AiScreenKtLocalAiSettingsTarget11,
        text: String,
        map: Map<*, *>,
        state: MutableState<*>,
        saidState: MutableState<*>,
        colors: IosColors,
    ) : this(0, target, text, map, state, saidState, colors)

    /**
     * Sets tag 1, the statuses form; it has the same parameter types as the next constructor, and
     * only their order selects it.
     */
    constructor(
        settings: OrgSettings,
        function: Function2<*, *, *>,
        map: Map<*, *>,
        colors: IosColors,
        state: MutableState<*>,
        saidState: MutableState<*>,
    ) : this(1, settings, function, map, state, saidState, colors)

    /**
     * Sets tag 2, the words form.
     */
    constructor(
        state: MutableState<*>,
        settings: OrgSettings,
        function: Function2<*, *, *>,
        map: Map<*, *>,
        colors: IosColors,
        saidState: MutableState<*>,
    ) : this(2, settings, function, map, state, saidState, colors)

    /**
     * Any tag other than 0 or 1 falls through to `DndItem`.
     */
    private val content: @Composable LazyItemScope.() -> Unit = {
        when (switching_field) {
            0 -> TestItem()
            1 -> StatusesItem()
            else -> DndItem()
        }
    }

    override fun invoke(scope: LazyItemScope, composer: Composer, changed: Int) {
        // A composable lambda compiles to a function taking the composer and its change flags.
        @Suppress("UNCHECKED_CAST")
        (content as (LazyItemScope, Composer, Int) -> Unit)(scope, composer, changed)
    }

    @Composable
    private fun TestItem() {
        // These casts throw if the slots hold anything other than what the tag-0 constructor
        // stores.
        val target = source as AiScreenKtLocalAiSettingsTarget11
        val text = payload as String
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The handler is rebuilt only when `target`, `text` or `map` changes; `state` and
            // `saidState` are not keys.
            val onClick = remember(target, text, map) {
                AiScreenKtExternalSyntheticLambda8(target, state, saidState, text, map)
            }
            // Disabled while the state flag is set.
            OutlinedButton(onClick = onClick, enabled = !(state.value as Boolean)) {
                // The button label is drawn from the same `state`, so it can reflect the flag.
                AiScreenKtExternalSyntheticLambda96(state, 0).invoke(this, currentComposer, 0)
            }
            `AiSettingsForm$Said`(saidState, colors, "test")
        }
    }

    @Suppress("UNCHECKED_CAST")
    @Composable
    private fun StatusesItem() {
        val settings = source as OrgSettings
        val function = payload as Function2<*, *, *>
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            (state.value as List<String>).forEachIndexed { index, status ->
                val onValueChange = remember(state, index) { AiBizFormKtExternalSyntheticLambda39(state, index) }
                OutlinedTextField(status, onValueChange, Modifier.fillMaxWidth(), singleLine = true)
            }
            // Trimming before comparing means `["Open ", "Done"]` equals a stored `["Open",
            // "Done"]`, so padding alone never shows the save button.
            val statuses = (state.value as List<String>).map { it.trim() }
            // Offer saving only when the edited statuses differ from the stored ones.
            if (statuses != settings.statuses) {
                val onClick = remember(function, map, statuses) {
                    OrgSettingsScreenKtExternalSyntheticLambda46(statuses, function, saidState, map, 0)
                }
                // Saving is disabled while any status trims to empty, e.g. `["Open", "  "]`.
                Button(onClick = onClick, enabled = statuses.all { it.length > 0 }, content = statusesSaveContent)
            }
            Text(
                text = stringResource(R.string.org_statuses_detail),
                modifier = Modifier.padding(horizontal = 4.dp),
                color = colors.secondary,
                fontSize = 13.sp,
            )
            `OrgSettingsForm$said`(saidState, colors, "statuses")
        }
    }

    @Composable
    private fun DndItem() {
        val settings = source as OrgSettings
        val function = payload as Function2<*, *, *>
        // `state` must hold a String here, because the field reads it directly.
        val onValueChange = remember(state) { AiBizFormKtExternalSyntheticLambda9(state, 28) }
        OutlinedTextField(state.value as String, onValueChange, Modifier.fillMaxWidth(), label = dndLabel)
        // Words are separated by commas, Arabic commas or line breaks.
        val words = (state.value as String)
            .split(',', '\u060c', '\n')
            .map { it.trim() }
            .filter { it.length > 0 }
        // List equality depends on order, so reordering the same words still counts as a change.
        if (words != settings.dndWords) {
            val onClick = remember(function, map, words) {
                // It uses the same handler type as the statuses save, with last argument 1 in
                // place of 0.
                OrgSettingsScreenKtExternalSyntheticLambda46(words, function, saidState, map, 1)
            }
            // If every word is removed while words are stored, the button still appears but stays
            // disabled.
            Button(onClick = onClick, enabled = words.isNotEmpty(), content = dndSaveContent)
        }
        Text(
            text = stringResource(R.string.dnd_detail),
            modifier = Modifier.padding(horizontal = 4.dp),
            color = colors.secondary,
            fontSize = 13.sp,
        )
        `OrgSettingsForm$said`(saidState, colors, "dnd")
    }
}
