/*
 * Builds two composable content blocks for the AI settings screen: the key entry item for a lazy
 * list and the voicemail button row for a flow row. Every MutableState comes from the caller, so
 * the caller owns the state, and writing to it recomposes these blocks. The key item shows either
 * the saved-key card or the entry form, depending on settings.hasKey and editing. It always ends
 * with the "key" line from AiSettingsFormSaid. The voicemail row hides or disables buttons while
 * recording is true.
 */
package app.zenvavan.android.ui

import android.content.Context

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.zenvavan.android.AppActivityAction
import app.zenvavan.android.FrameServerAction
import app.zenvavan.android.SavedAiKeyContent
import app.zenvavan.android.ai.AiSettings
import app.zenvavan.android.ai.VoicemailStore
import app.zenvavan.android.client.IosColors
import app.zenvavan.android.global.R

import kotlin.text.`Regex$$ExternalSyntheticLambda0`

import kotlinx.coroutines.CoroutineScope

/**
 * 「密钥」这一项：已存过密钥且没在改时只显示已存的那张卡；
 * 否则给出密钥输入框、说明和保存按钮（改的时候还多一个按钮）。
 */
fun aiKeyItem(
    settings: AiSettings,
    editing: MutableState<Boolean>,
    key: MutableState<String>,
    keyState: MutableState<*>,
    colors: IosColors,
    target: AiSettingsTarget,
    values: Map<*, *>,
    said: MutableState<*>,
): @Composable LazyItemScope.() -> Unit = {
    if (settings.hasKey && !editing.value) {
        // This branch runs only when a key is saved and editing is false; the card receives
        // editing and key so it can hold the state that switches back to the form.
        Group { SavedAiKeyContent(editing, key, keyState) }
    } else {
        // Reached when no key is saved, or when editing is true even though one is.
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The input is masked, single-line and forced left-to-right whatever the locale, with
            // autocorrect off; its change handler is remembered without keys, so one instance
            // survives recompositions.
            OutlinedTextField(
                value = key.value,
                onValueChange = remember { AiBizFormLambda(key, 19) },
                modifier = Modifier.fillMaxWidth(),
                textStyle = TextStyle(textDirection = TextDirection.Ltr),
                label = { AiKeyFieldLabel(editing) },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Password),
                singleLine = true,
            )
            // Explanatory text under the field, indented 4dp and drawn in the secondary colour.
            Text(
                stringResource(R.string.ai_key_detail),
                modifier = Modifier.padding(horizontal = 4.dp),
                color = colors.secondary,
                fontSize = 13.sp,
            )
            // Save is enabled only from 8 characters up (7 disabled, 8 enabled); its handler is
            // rebuilt only when target or values change, so a different key, editing or said
            // object alone would not replace it.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // 密钥至少 8 位才能保存
                Button(
                    onClick = remember(target, values) { SaveAiKeyAction(key, editing, target, said, values) },
                    enabled = key.value.length >= 8,
                    content = aiKeySaveButtonContent,
                )
                // The outlined second button exists only while editing is true.
                if (editing.value) {
                    OutlinedButton(
                        onClick = remember { AppActivityAction(editing, key, 1) },
                        content = aiKeyCancelEditContent,
                    )
                }
            }
        }
    }
    AiSettingsFormSaid(said, colors, "key")
}

/**
 * 通话留言那排按钮；录着的时候不能另选文件，也不显示后两个按钮。
 */
fun voicemailButtons(
    context: Context,
    recordLauncher: ManagedActivityResultLauncher<*, *>,
    pickLauncher: ManagedActivityResultLauncher<*, *>,
    greetingId: Int?,
    scope: CoroutineScope,
    store: VoicemailStore,
    recording: MutableState<Boolean>,
    greetingState: MutableIntState,
): @Composable FlowRowScope.() -> Unit = {
    OutlinedButton(
        onClick = remember(context, recordLauncher) { FrameServerAction(context, recordLauncher, recording, 14) },
    ) { VoicemailRecordLabel(recording) }
    OutlinedButton(
        onClick = remember(pickLauncher) { VoicemailCardAction(pickLauncher, 0) },
        enabled = !recording.value,
        content = voicemailPickButtonContent,
    )
    if (greetingId != null && !recording.value) {
        // greetingId is only checked for null here and is not handed to either handler; this one
        // is rebuilt when scope or store changes.
        OutlinedButton(
            onClick = remember(scope, store) { `Regex$$ExternalSyntheticLambda0`(2, scope, store) },
            content = voicemailGreetingButtonContent,
        )
        // Keyed on store alone, so a new greetingState object by itself keeps the earlier handler.
        TextButton(
            onClick = remember(store) { `Regex$$ExternalSyntheticLambda0`(3, store, greetingState) },
            content = voicemailGreetingTextButtonContent,
        )
    }
}
