/*
 * The AI settings page. It reads AiSettings from the store (again whenever AiStore.changes moves)
 * and lists, in order: the enable, classify and relay switches; the AI service; the wallet of a
 * wallet service with its figures; the model; the key (kept or typed) and the provider test; the
 * backup switch with the device that keeps the backup, and the stored versions to restore; and the
 * footer. Every change is one AiChange (aiSettingsFormChange, AiScreenLambda8 or
 * AiScreenKtExternalSyntheticLambda2), whose answer shows under the row that made it.
 */
package app.zenvavan.android.ui

import android.text.format.DateUtils
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tracing.Trace
import app.zenvavan.android.ai.AiChange
import app.zenvavan.android.ai.AiSettings
import app.zenvavan.android.ai.AiStore
import app.zenvavan.android.client.IosColors
import app.zenvavan.android.client.RowDivider
import app.zenvavan.android.client.ios
import app.zenvavan.android.global.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The AI settings page. */
@Composable
fun AiScreen(padding: PaddingValues) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The store is created once and kept across recompositions, and the target pairs it with this
    // screen's coroutine scope, so aiSettingsFormChange can launch every change on that scope.
    val store = remember { AiStore(context) }
    val target = remember { LocalAiSettingsTarget(store, scope) }
    // Every new value of AiStore.changes restarts the LaunchedEffect below, so the page rereads
    // the settings after each change the store records.
    val ver by AiStore.changes.collectAsState()
    // Null until the first read finishes, and the page shows only a spinner until then.
    var settings by remember { mutableStateOf<AiSettings?>(null) }
    LaunchedEffect(ver) {
        // Reads on the IO dispatcher with the options Trace.aiBackupOptions() gives, and only then
        // replaces the state, so the old settings stay on screen during a reread.
        settings = withContext(Dispatchers.IO) { store.settings(Trace.aiBackupOptions()) }
    }
    val colors = ios()
    // The full table is used because this page changes settings, so the bad-value and consent
    // codes get their own text instead of the generic failure.
    val texts = aiErrorTexts(true)
    // Holds one (row key, text) pair at a time; each new change clears it first, so only the
    // latest answer shows, under the row whose key matches.
    val said = remember { mutableStateOf<Pair<String, String>?>(null) }
    // The key typed and whether a kept key is being replaced; switching the service clears both.
    val key = remember { mutableStateOf("") }
    val editing = remember { mutableStateOf(false) }
    // Copied to a local so the null check below smart-casts inside the list builder.
    val s = settings
    LazyColumn(
        contentPadding = PaddingValues(16.dp, padding.calculateTopPadding() + 8.dp, 16.dp, padding.calculateBottomPadding() + 24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Returning early from the builder leaves the spinner as the only item, so no row can send
        // a change built from missing settings.
        if (s == null) {
            item { CircularProgressIndicator(color = colors.brand) }
            return@LazyColumn
        }
        // Binds target, said and texts, so each row below passes only its key and its change.
        fun change(key: String, change: AiChange) = aiSettingsFormChange(target, said, texts, key, change)

        item {
            Group {
                // Enabling sets accept to the same value as enabled, so one change carries both;
                // turning off sends false for both.
                SwitchRow(stringResource(R.string.ai_enable_title), stringResource(R.string.ai_enable_detail), s.enabled) {
                    change("switches", AiChange(enabled = it, accept = it))
                }
                RowDivider()
                // The detail text is filled with today's classified count and the per-day
                // allowance from the settings.
                SwitchRow(
                    stringResource(R.string.ai_classify_title),
                    stringResource(R.string.ai_classify_detail, s.classifiedToday, s.classifyPerDay),
                    s.classify,
                ) { change("switches", AiChange(classify = it, acceptClassify = it)) }
                RowDivider()
                SwitchRow(stringResource(R.string.ai_relay_title), stringResource(R.string.ai_relay_detail), s.relay) {
                    change("switches", AiChange(relay = it, acceptRelay = it))
                }
            }
            // All three switches share the "switches" key, so an error from any of them shows once
            // under the group.
            AiSettingsFormSaid(said, colors, "switches")
        }

        item { AiListLabels(colors, 5)(this) }
        // The service item gets the typed key and the editing flag, so switching the service can
        // clear both.
        item(content = aiServiceItem(s, target, texts, key, editing, said, colors))

        // A service paid through the wallet offers the wallet switch, and its figures once on.
        if (s.services.firstOrNull { it.id == s.service }?.wallet == true) {
            item { AiListLabels(colors, 6)(this) }
            item {
                Group {
                    SwitchRow(stringResource(R.string.ai_wallet_switch), stringResource(R.string.ai_wallet_detail), s.wallet) {
                        change("wallet", AiChange(wallet = it, acceptWallet = it))
                    }
                }
                AiSettingsFormSaid(said, colors, "wallet")
            }
            // The figures appear only while the wallet is on; WalletInfo shows its unknown row
            // when walletInfo is null.
            if (s.wallet) item { WalletInfo(s.walletInfo) }
        }

        // With no models the whole section and its header are left out.
        if (s.models.isNotEmpty()) {
            item { Header(stringResource(R.string.ai_model)) }
            item {
                Group {
                    s.models.forEachIndexed { i, model ->
                        val id = model.id
                        // A divider goes before every row except the first, so dividers only ever
                        // sit between rows.
                        if (i > 0) RowDivider()
                        CheckRow(id, id == s.model, colors) {
                            // Tapping the model that is already checked sends nothing.
                            if (id != s.model) change("model", AiChange(model = id))
                        }
                    }
                }
                AiSettingsFormSaid(said, colors, "model")
            }
        }

        // The key is the user's own only without the wallet.
        if (!s.wallet) item { AiKeyItem(s, target, texts, said, colors, key, editing) }

        // The provider test is always listed, whether the key is the user's own or the wallet
        // pays.
        item { AiTestItem(target, texts, colors) }

        item { AiListLabels(colors, 0)(this) }
        item {
            // A null backup counts the same as an empty one, which means backup is off.
            val backup = s.backup.orEmpty()
            val options = s.backupOptions
            Group {
                // The switch reads on only while a backup device is set. If no device can keep the
                // backup, turning it on sends nothing, and the switch stays off at the next
                // recomposition.
                SwitchRow(stringResource(R.string.ai_backup_switch), stringResource(R.string.ai_backup_detail), backup.isNotEmpty()) { on ->
                    // Turning the backup on picks the first device that can keep it; off clears it.
                    if (!on) change("backup", AiChange(backup = ""))
                    else options.firstOrNull()?.let { change("backup", AiChange(backup = it.id)) }
                }
                // The device rows are listed only while a backup is set, with the current device
                // checked.
                if (backup.isNotEmpty()) {
                    options.forEach { device ->
                        RowDivider()
                        // AiScreenLambda8 handles the click, built from the device, the settings,
                        // the target, said and texts.
                        CheckRow(device.name, device.id == backup, colors, AiScreenLambda8(device, s, target, said, texts, 0))
                    }
                }
            }
            // Answers under the "backup" key show under this group.
            AiSettingsFormSaid(said, colors, "backup")
        }

        // Stored versions of the settings, newest first, at most 30, each restorable.
        val versions = s.versions.distinct().sortedDescending().take(30)
        // Times are deduplicated, then sorted newest first, then cut to 30. For example [5, 9, 5,
        // 1] becomes [9, 5, 1].
        if (versions.isNotEmpty()) item {
            Group {
                versions.forEachIndexed { i, time ->
                    if (i > 0) RowDivider()
                    Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                        // DateUtils reads each stored time as epoch milliseconds and shows it as a
                        // local date and time.
                        Text(
                            DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME),
                            color = colors.label, fontSize = 17.sp, modifier = Modifier.weight(1f),
                        )
                        // A restore bypasses aiSettingsFormChange. It clears the last answer and
                        // runs on the screen's scope, and its result is written back under the
                        // "restore" key.
                        TextButton(onClick = {
                            said.value = null
                            scope.launch {
                                // restoreVersion runs on the IO dispatcher and returns null on
                                // success, otherwise an error code.
                                val error = withContext(Dispatchers.IO) { store.restoreVersion(time) }
                                // Trace.aiChanged() is called only after a successful restore.
                                if (error == null) Trace.aiChanged()
                                // A null error clears the answer, and a code becomes its text
                                // through aiSettingsFormSaid.
                                said.value = error?.let { "restore" to aiSettingsFormSaid(texts, it) }
                            }
                        }) { Text(stringResource(R.string.ai_backup_restore), color = colors.brand) }
                    }
                }
            }
            AiSettingsFormSaid(said, colors, "restore")
        }

        // The footer text depends on whether AI is enabled.
        item { Footer(stringResource(if (s.enabled) R.string.ai_footer else R.string.ai_footer_regular)) }
    }
}

/** The AI services, the chosen one checked; picking another switches to it (AiScreenKtExternalSyntheticLambda2). */
@Suppress("UNCHECKED_CAST")
@Composable
fun AiServiceGroupContent(
    settings: AiSettings,
    target: LocalAiSettingsTarget,
    texts: Map<*, *>,
    key: MutableState<*>,
    editing: MutableState<*>,
    said: MutableState<Pair<String, String>?>,
    colors: IosColors,
) {
    // One checked row per service, with the chosen service's row checked and dividers only between
    // rows.
    settings.services.forEachIndexed { i, service ->
        if (i > 0) RowDivider()
        // The star-typed parameters are cast to the types AiScreenKtExternalSyntheticLambda2
        // takes. Generic casts are not checked at run time, hence the suppression above the
        // function.
        CheckRow(service.name, service.id == settings.service, colors, AiScreenKtExternalSyntheticLambda2(service, settings,
            key as MutableState<String?>, editing as MutableState<Boolean>, target, said as MutableState<Any?>, texts as Map<String, String>))
    }
}

/** A row with a name and, when [checked], a check mark. */
@Composable
fun CheckRow(name: String, checked: Boolean, colors: IosColors, onClick: () -> Unit) {
    // clickable comes before padding, so the padded area also takes the tap.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 20.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(name, color = colors.label, fontSize = 17.sp, modifier = Modifier.weight(1f))
        // The mark has no content description, so only the name is announced.
        if (checked) Icon(Icons.Filled.Check, contentDescription = null, tint = colors.brand)
    }
}

/**
 * The key: a kept key shows as one row with a button to type a new one; otherwise the field (8
 * characters at least), its note, save and, while replacing a kept key, cancel.
 */
@Composable
private fun AiKeyItem(
    settings: AiSettings,
    target: LocalAiSettingsTarget,
    texts: Map<String, Any?>,
    said: MutableState<Pair<String, String>?>,
    colors: IosColors,
    keyState: MutableState<String>,
    editingState: MutableState<Boolean>,
) {
    // The states belong to the caller, so the typed key and the flag outlive this item's
    // recompositions and can be cleared from outside it.
    var editing by editingState
    var key by keyState
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Header(stringResource(if (editing) R.string.ai_key_new else R.string.ai_key))
        // A kept key that is not being replaced shows as one row. Without a kept key the field
        // always shows and editing stays false, so there is no cancel button.
        if (settings.hasKey && !editing) {
            Group {
                Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.ai_key_saved), color = colors.label, fontSize = 17.sp, modifier = Modifier.weight(1f))
                    // Switches to the field, and the header and label change to the "new key"
                    // text.
                    TextButton(onClick = { editing = true }) { Text(stringResource(R.string.ai_key_change), color = colors.brand) }
                }
            }
        } else {
            // Every edit is trimmed, so spaces at either end of a pasted key never reach the
            // state; the key is masked and always laid out left to right.
            OutlinedTextField(
                value = key,
                onValueChange = { key = it.trim() },
                modifier = Modifier.fillMaxWidth(),
                textStyle = TextStyle(textDirection = TextDirection.Ltr),
                label = { Text(stringResource(if (editing) R.string.ai_key_new else R.string.ai_key)) },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Password),
                singleLine = true,
            )
            Text(stringResource(R.string.ai_key_detail), modifier = Modifier.padding(horizontal = 4.dp), color = colors.secondary, fontSize = 13.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Save is enabled only at 8 or more characters after trimming. For example "
                // abc1234 " leaves "abc1234", 7 characters, so save stays disabled.
                Button(onClick = AiScreenLambda8(keyState, editingState, target, said, texts), enabled = key.length >= 8) {
                    Text(stringResource(R.string.save))
                }
                // Cancel drops the typed text and goes back to the kept-key row.
                if (editing) OutlinedButton(onClick = { editing = false; key = "" }) { Text(stringResource(R.string.cancel)) }
            }
        }
        // Answers under the "key" key show here, below the field or the kept-key row.
        AiSettingsFormSaid(said, colors, "key")
    }
}

/** Tries the provider as it is set now and says whether it answered. */
@Composable
private fun AiTestItem(target: LocalAiSettingsTarget, texts: Map<String, Any?>, colors: IosColors) {
    // The answer comes as ("test", text).
    val busy = remember { mutableStateOf(false) }
    // The text part is null until a test has answered, and while it is null the detail text shows
    // instead.
    val result = remember { mutableStateOf<Pair<String, String?>?>(null) }
    // Read during composition because the click handler cannot call stringResource.
    val ok = stringResource(R.string.ai_test_ok)
    Group {
        Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(result.value?.second ?: stringResource(R.string.ai_test_detail), color = colors.secondary, fontSize = 15.sp, modifier = Modifier.weight(1f))
            // The spinner replaces the button while a test runs, so a second test cannot start
            // before the first answers.
            if (busy.value) {
                CircularProgressIndicator(color = colors.brand)
            } else {
                TextButton(onClick = AiScreenLambda8(target, busy, result, ok, texts)) { Text(stringResource(R.string.ai_test), color = colors.brand) }
            }
        }
    }
}
