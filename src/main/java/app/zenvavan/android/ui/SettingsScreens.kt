/*
 * Builds the settings tab and its advanced page in Compose from a shared AppState, along with the
 * rounded group and row pieces both screens use. SettingsScreen and AdvancedScreen each lay out a
 * LazyColumn of keyed items. Related rows are wrapped in Group, and every row is drawn by
 * DetailRow through LinkRow, SwitchRow or WarnSwitchRow. Most actions leave through callbacks the
 * caller supplies, but the advanced page's audio controls write AppState fields and save them to
 * state.prefs.prefs directly. Local UI flags, such as dropdown expansion and the new-code dialog,
 * live in remember blocks and reset when their composable leaves composition.
 */
package app.zenvavan.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.SettingsRemote
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.zenvavan.android.client.ios
import app.zenvavan.android.engine.CaptureContract
import app.zenvavan.android.engine.InjectContract
import app.zenvavan.android.global.R
import java.util.Locale

private val languages = listOf("", "en", "fa")

/* ---- Method picker: AUTO first, then the numbered methods. ---- */

@Composable
private fun MethodPicker(label: String, methods: List<String>, selected: Int, onSelect: (Int) -> Unit) {
    // Only the button opens the menu; dismissing it or picking an option closes it again.
    var expanded by remember { mutableStateOf(false) }
    // Index 0 is always the localized auto label, and methods[i] sits at index i + 1 labelled with
    // its 1-based number, so a selected value of 0 means auto and N means methods[N - 1]. For
    // example, methods ["A", "B"] give ["Auto", "1. A", "2. B"]. No stored choice (-1) is auto too.
    val options = listOf(stringResource(R.string.audio_method_auto)) +
        methods.mapIndexed { i, m -> "${i + 1}. $m" }
    Column {
        Text(label, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Box {
            OutlinedButton(onClick = { expanded = true }, modifier = Modifier.fillMaxWidth()) {
                // A stored index outside 0..methods.size (-1 when nothing is stored, or one that
                // outlives a shorter METHODS list) reads as auto.
                Text(options.getOrElse(selected) { options[0] })
            }
            // The Box makes the menu anchor to the button's position instead of the column's.
            DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                // onSelect gets the option index, not the method index, so picking "2. B" from the
                // example above calls onSelect(2).
                options.forEachIndexed { i, option ->
                    DropdownMenuItem(text = { Text(option) }, onClick = {
                        expanded = false
                        onSelect(i)
                    })
                }
            }
        }
    }
}

/* ---- Settings tab ----------------------- */

@Composable
fun SettingsScreen(
    state: AppState,
    padding: PaddingValues,
    onEnabled: (Boolean) -> Unit,
    onNewCode: () -> Unit,
    onAdvanced: () -> Unit,
    onLanguage: (String) -> Unit,
    onTestWake: () -> Unit,
) {
    // The get-code link only raises this flag, so onNewCode runs only after the user confirms in
    // the dialog below.
    val confirmNewState = remember { mutableStateOf(false) }
    var confirmNew by confirmNewState
    var confirmUnpair by remember { mutableStateOf(false) }

    // Fixed margins are added to the scaffold's top and bottom insets so the first and last items
    // clear the bars; a 64 dp top inset gives 72 dp of top padding.
    LazyColumn(
        contentPadding = PaddingValues(16.dp, 8.dp + padding.calculateTopPadding(),
            16.dp, 24.dp + padding.calculateBottomPadding()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Stable string keys let LazyColumn match items across recompositions instead of matching
        // by position.
        item("settings-header") {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The test-wake button is always shown, paired or not; the test tag lets UI tests
                // find it.
                Button(
                    onClick = onTestWake,
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag(SettingsLayoutTags.SetupGuideTestPairButton),
                    colors = ButtonDefaults.buttonColors(containerColor = accentColor()),
                ) {
                    // The icon is decorative because the text label beside it already names the
                    // button.
                    Icon(Icons.Filled.SettingsRemote, contentDescription = null)
                    Spacer(Modifier.width(8.dp))
                    Text(stringResource(R.string.setup_guide_test_pair))
                }
                // What the last wake test came to (AppState.wakeTest), once there was one.
                state.wakeTest?.let {
                    Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // The hint shows only while no device is allowed, and it disappears once
                // allowedDevices has any entry.
                if (state.allowedDevices.isEmpty()) {
                    Text(
                        stringResource(R.string.settings_not_paired_hint),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }

        // Pairing
        item("settings-pairing") {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(
                    text = stringResource(R.string.settings_section_pairing),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(start = 20.dp),
                )
                Group {
                    SwitchRow(
                        title = stringResource(R.string.settings_pairing_toggle),
                        detail = stringResource(R.string.settings_pairing_toggle_detail),
                        checked = state.enabled,
                        // Turning pairing on goes straight through; turning it off asks first in
                        // the unpair dialog below.
                        onChange = { if (it) onEnabled(true) else confirmUnpair = true },
                    )
                    // The code row needs both conditions: pairing must be on and no device may be
                    // allowed yet. Once a device is allowed the code is hidden even though pairing
                    // stays enabled.
                    // The code goes under its title and detail: beside them it would take the whole
                    // width.
                    if (state.enabled && state.allowedDevices.isEmpty()) {
                        DetailRow(
                            title = stringResource(R.string.settings_code_label),
                            detail = stringResource(R.string.settings_code_detail),
                            modifier = Modifier,
                        ) {}
                        Box(Modifier.padding(start = 20.dp, end = 20.dp, bottom = 12.dp)) {
                            CopyText(state.codeDisplay, color = accentColor())
                        }
                    }
                    // The get-code row only sets confirmNew; the actual rotation goes through the
                    // confirmation dialog. The Advanced row follows it.
                    NewCodeSettingsRows(onAdvanced, confirmNewState)()
                }
            }
        }

        // The app's language: the system's, or one of languages ("" is the system's).
        item("settings-language") {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(
                    text = stringResource(R.string.client_language),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(start = 20.dp),
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    for (tag in languages) {
                        TextButton(onClick = { onLanguage(tag) }) {
                            Text(if (tag.isEmpty()) stringResource(R.string.language_system) else Locale.forLanguageTag(tag).let { it.getDisplayLanguage(it) })
                        }
                    }
                }
            }
        }

        item("settings-about", content = SettingsTexts.lambda3)
    }

    // The dialog is emitted after the list in the same composable, so it overlays the screen.
    // Confirm calls onNewCode before clearing the flag, while dismissing or cancelling only clears
    // it.
    if (confirmNew) {
        AlertDialog(
            onDismissRequest = { confirmNew = false },
            title = { Text(stringResource(R.string.settings_confirm_new_code_title)) },
            icon = { Icon(Icons.Filled.Refresh, null, tint = accentColor()) },
            confirmButton = {
                TextButton(onClick = { onNewCode(); confirmNew = false }, content = SettingsTexts.lambda7)
            },
            dismissButton = { TextButton(onClick = { confirmNew = false }, content = SettingsTexts.lambda8) },
        )
    }
    if (confirmUnpair) {
        AlertDialog(
            onDismissRequest = { confirmUnpair = false },
            title = { Text(stringResource(R.string.settings_confirm_unpair_title)) },
            text = { Text(stringResource(R.string.settings_confirm_unpair_body)) },
            confirmButton = {
                FilledTonalButton(
                    onClick = { onEnabled(false); confirmUnpair = false },
                    colors = ButtonDefaults.filledTonalButtonColors(
                        containerColor = MaterialTheme.colorScheme.error,
                        contentColor = MaterialTheme.colorScheme.onError,
                    ),
                ) { Text(stringResource(R.string.settings_unpair)) }
            },
            dismissButton = { TextButton(onClick = { confirmUnpair = false }, content = SettingsTexts.lambda9) },
        )
    }
}

/* ---- Advanced ---------------------------- */

@Composable
fun AdvancedScreen(
    state: AppState,
    padding: PaddingValues,
    onTestCapture: () -> Unit,
    onTestInject: () -> Unit,
    onShareReport: () -> Unit,
    onCopyAdb: () -> Unit,
    onExtra: (() -> Unit)?,
) {
    // Padding follows the same inset-plus-margin scheme as SettingsScreen, so both screens line up
    // under the same scaffold.
    LazyColumn(
        contentPadding = PaddingValues(16.dp, 8.dp + padding.calculateTopPadding(),
            16.dp, 24.dp + padding.calculateBottomPadding()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // 1. Pipeline
        item("advanced-pipeline-header") {
            Text(
                text = stringResource(R.string.diag_pipeline_header),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(start = 20.dp),
            )
        }
        item("advanced-pipeline") {
            // The diagnostics state and all five callbacks go through unchanged, including a null
            // onExtra.
            PipelinePanel(state.diag, onTestCapture, onTestInject, onShareReport, onCopyAdb, onExtra)
        }

        // 2. Audio pipeline
        item("advanced-audio-header") {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(
                    text = stringResource(R.string.settings_section_audio),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(start = 20.dp),
                )
                Text(
                    text = stringResource(R.string.settings_audio_footer),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(start = 20.dp, end = 20.dp),
                )
            }
        }
        item("advanced-audio") {
            Group {
                // The in-memory field is set first so the switch moves at once; apply() then saves
                // to SharedPreferences asynchronously under "mute_mic".
                SwitchRow(
                    title = stringResource(R.string.settings_mute_mic),
                    detail = stringResource(R.string.settings_mute_mic_detail),
                    checked = state.muteMic,
                    onChange = { state.muteMic = it; state.prefs.prefs.edit().putBoolean("mute_mic", it).apply() },
                )
                // The stored value is the picker index, with 0 meaning auto, not an index into
                // CaptureContract.METHODS.
                MethodPicker(
                    label = stringResource(R.string.settings_capture_method),
                    methods = CaptureContract.METHODS,
                    selected = state.captureMethod,
                    onSelect = { state.captureMethod = it; state.prefs.prefs.edit().putInt("capture_method", it).apply() },
                )
                // This saves the same picker-index scheme under "inject_method". Unlike the
                // capture picker, it also resets state.prefs.heard to null on every selection.
                MethodPicker(
                    label = stringResource(R.string.settings_inject_method),
                    methods = InjectContract.METHODS,
                    selected = state.injectMethod,
                    onSelect = { state.injectMethod = it; state.prefs.prefs.edit().putInt("inject_method", it).apply(); state.prefs.heard = null },
                )
            }
        }

        // 3. What the app wrote to its log, newest first, one row each.
        item("advanced-events-header", content = SettingsTexts.lambda6)
        items(state.log.take(150)) { line ->
            Text(line, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/* ---- Rows and groups ---------------------------- */

@Composable
fun Group(content: @Composable () -> Unit) {
    // Clip comes before background, so the card colour is painted inside the 26 dp rounded shape;
    // in the reverse order the background would keep square corners.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(26.dp))
            .background(ios().card),
    ) {
        // Rows are stacked with no spacing or dividers, so any separation must come from the rows
        // themselves.
        content()
    }
}

/**
 * Draws the title and detail column on the left and the trailing slot on the right after a 12 dp
 * gap, keeping every row at least 60 dp tall. The caller's modifier is applied after fillMaxWidth
 * but before the height and padding, so a clickable passed in covers the whole row, including its
 * padding.
 */
@Composable
fun DetailRow(
    title: String,
    detail: String,
    modifier: Modifier,
    warn: Boolean = false,
    trailing: @Composable () -> Unit,
) {
    // The palette is read once and shared by both text lines.
    val colors = ios()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(modifier)
            .heightIn(min = 60.dp)
            .padding(horizontal = 20.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight gives the text all width left after the spacer and trailing content, so long
        // details wrap instead of pushing the trailing control off screen.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = colors.label, fontSize = 17.sp)
            // With warn set the detail uses warnText; otherwise it uses the secondary colour.
            Text(
                detail,
                modifier = Modifier.padding(top = 2.dp),
                color = if (warn) colors.warnText else colors.secondary,
                fontSize = 13.sp,
                lineHeight = 18.sp,
            )
        }
        Spacer(Modifier.width(12.dp))
        trailing()
    }
}

@Composable
fun LinkRow(title: String, detail: String, onClick: () -> Unit) {
    // The whole row is the click target; the chevron is decorative and has no description.
    DetailRow(title, detail, Modifier.clickable(onClick = onClick)) {
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = ios().secondary)
    }
}

@Composable
fun SwitchRow(title: String, detail: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // A tap on the row calls onChange(!checked), and the Switch reports the new value itself, so
    // both paths send the same value. The row keeps no state, so the switch only moves once the
    // caller updates checked.
    DetailRow(title, detail, Modifier.clickable { onChange(!checked) }) {
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

// Like SwitchRow, but the detail line uses the warning colour when warn is set.
@Composable
fun WarnSwitchRow(title: String, detail: String, checked: Boolean, warn: Boolean, onChange: (Boolean) -> Unit) {
    // warn goes to DetailRow for the detail colour and also tints the switch's checked track with
    // warnText. When warn is false the default switch colours are used, so the row looks exactly
    // like SwitchRow.
    DetailRow(title, detail, Modifier.clickable { onChange(!checked) }, warn) {
        Switch(
            checked = checked,
            onCheckedChange = onChange,
            colors = if (warn) SwitchDefaults.colors(checkedTrackColor = ios().warnText) else SwitchDefaults.colors(),
        )
    }
}
