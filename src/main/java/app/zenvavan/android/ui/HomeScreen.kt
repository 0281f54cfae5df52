/*
 * The home tab: a column of cards built from AppState. An update card when a newer build is out;
 * the pairing card (QR, networks, connect a computer) until a device is allowed, then the status
 * card of the bridge; the call card during a call; notices (notifications off on the paired device,
 * mobile data cut, mixed clients); the setup card for missing grants; the audio setup card, which
 * walks through wireless debugging until the engine runs; the uplink notice; set-aside devices; the
 * BLE wake switch and the voicemail card. Every action goes through the activity (AppState.context)
 * and its holders: AppActivityAction for the numbered jobs, AppActivityMissingPermissions for the
 * permission request, HomeActions for BLE wake and the pairing code.
 */
package app.zenvavan.android.ui

import android.Manifest
import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.PhoneIphone
import androidx.compose.material.icons.filled.PhonelinkOff
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.tracing.Trace
import app.zenvavan.android.AppActivityAction
import app.zenvavan.android.HomeActions
import app.zenvavan.android.AppActivityMissingPermissions
import app.zenvavan.android.AppUpdates
import app.zenvavan.android.BridgeService
import app.zenvavan.android.BridgeServiceLambda244
import app.zenvavan.android.Devices
import app.zenvavan.android.client.ios
import app.zenvavan.android.global.R
import app.zenvavan.protocol.ComputerPairing
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import rikka.shizuku.Shizuku

/** A pairing code typed in the app for wireless debugging: [onCode] hands it to the service. */
class PairEntry(val onCode: (String) -> Unit)

/**
 * The home tab. [onGuide] opens the setup guide at a page; [onDevices] opens the devices tab.
 */
@Composable
fun HomeScreen(state: AppState, padding: PaddingValues, onGuide: (Int) -> Unit, onDevices: () -> Unit) {
    val activity = state.context
    val context = LocalContext.current
    val bridge = state.bridge
    // The permission request rereads the grants and tells the service when it returns.
    val permissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        state.refreshGrants()
        Trace.permissionsChanged()
    }
    val update = remember { AppUpdates.info(context)?.takeIf { AppUpdates.newer(it.latest) } }
    // Devices another device took the place of, read off the main thread.
    var setAside by remember { mutableStateOf(0) }
    var setAsideSeen by remember { mutableStateOf(false) }
    LaunchedEffect(bridge != null) {
        setAside = withContext(Dispatchers.IO) {
            Trace.deviceList().count { (it as? BridgeService.DeviceRow)?.status == Devices.Status.REPLACED }
        }
    }

    val steps = buildList {
        if (state.missingRequired.isNotEmpty()) add(
            SetupStep(R.string.setup_perms_title, R.string.setup_perms_detail, R.string.setup_allow,
                onAction = AppActivityMissingPermissions({ permissions.launch(it) }, activity, 0)),
        )
        else if (state.missingOptional.isNotEmpty()) add(
            SetupStep(R.string.setup_optional_title, R.string.setup_optional_detail, R.string.setup_allow,
                onAction = AppActivityMissingPermissions({ permissions.launch(it) }, activity, 1)),
        )
        if (!state.batteryUnrestricted) add(
            SetupStep(R.string.setup_battery_title, R.string.setup_battery_detail, R.string.setup_allow,
                onAction = { AppActivityAction(activity, 16).invoke() }),
        )
        if (!state.filesAccess) add(
            SetupStep(R.string.setup_files_title, R.string.setup_files_detail, R.string.setup_allow,
                onAction = { AppActivityAction(activity, 15).invoke() }),
        )
    }
    val audio = audioSetup(state)

    LazyColumn(
        contentPadding = PaddingValues(16.dp, padding.calculateTopPadding() + 8.dp, 16.dp, padding.calculateBottomPadding() + 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        if (update != null) item { UpdateCardContent(update) }
        item { if (state.allowedDevices.isEmpty()) PairingCard(state) else StatusCard(state) }
        if (bridge != null && bridge.call in setOf("dialing", "ringing", "active")) item {
            CallCard(bridge.call, bridge.number.orEmpty(), bridge.audio && !bridge.clientAndroid)
        }
        bridge?.notifOff?.let { name ->
            item { NoticeCard(stringResource(R.string.notif_off_title), stringResource(R.string.notif_off_text, name)) }
        }
        if (bridge?.dataCut == true) item {
            NoticeCard(stringResource(R.string.data_cut_title), stringResource(R.string.data_cut_text))
        }
        if (bridge?.clientsMixed == true) item {
            NoticeCard(stringResource(R.string.clients_mixed_title), stringResource(R.string.clients_mixed_text))
        }
        if (steps.isNotEmpty()) item { SetupCard(steps) }
        if (audio != null && bridge != null) item {
            AudioSetupCard(audio, onGuide, bridge.pairing)
        }
        if (state.prefs.uplink == "none" || state.prefs.uplink == "unlikely") item { UplinkMissingCard() }
        if (setAside > 0 && !setAsideSeen) item {
            DevicesSetAsideCard(setAside, onDevices) { setAsideSeen = true }
        }
        item {
            Group {
                SwitchRow(
                    stringResource(R.string.ble_wake_title),
                    stringResource(R.string.ble_wake_detail),
                    activity.bleWake.value,
                ) { HomeActions(activity, 1).invoke(it) }
            }
        }
        if (bridge != null) item { VoicemailCard(bridge.engine) }
    }
}

/**
 * The audio setup still to do, as the current step of four (wireless debugging: developer options,
 * Wi-Fi, the wireless debugging switch, pairing), or a busy step while the engine starts. Null once
 * the engine runs. While Shizuku runs on the phone: allowing the app there, then the busy step.
 */
@Composable
private fun audioSetup(state: AppState): AudioSetup? {
    val activity = state.context
    val bridge = state.bridge ?: return null
    if (bridge.engine) return null
    if (state.shizuku == app.zenvavan.android.ShizukuEngine.State.READY) {
        return AudioSetup(SetupStep(R.string.audio_step_start_title, R.string.audio_step_start_detail, R.string.setup_allow, busy = true) {}, null, null)
    }
    // Shizuku runs but hasn't allowed the app: ask it (the answer starts the engine, ShizukuEngine).
    if (state.shizuku == app.zenvavan.android.ShizukuEngine.State.NO_PERMISSION) {
        return AudioSetup(SetupStep(R.string.audio_step_shizuku_title, R.string.audio_step_shizuku_detail, R.string.setup_allow) {
            if (Shizuku.pingBinder() && !Shizuku.isPreV11()) Shizuku.requestPermission(1)
        }, null, null)
    }
    fun act(id: Int): () -> Unit = { AppActivityAction(activity, id).invoke() }
    val developerOn = state.adbDevOptions || state.prefs.prefs.getBoolean("dev_options_confirmed", false)
    return when {
        !developerOn -> AudioSetup(
            SetupStep(R.string.audio_step_dev_title, R.string.audio_step_dev_detail, R.string.audio_step_open,
                secondary = R.string.audio_step_dev_on, onSecondary = act(10), onAction = act(11)),
            1, null,
        )
        !state.adbWifi -> AudioSetup(
            SetupStep(R.string.audio_step_wifi_title, R.string.audio_step_wifi_detail, R.string.audio_step_open, onAction = act(12)),
            2, null,
        )
        !state.adbOn && !state.adbPaired -> AudioSetup(
            SetupStep(R.string.audio_step_debug_title, R.string.audio_step_debug_detail, R.string.audio_step_open, onAction = act(9)),
            3, null,
        )
        !state.adbPaired -> AudioSetup(
            SetupStep(R.string.audio_step_pair_title, R.string.audio_step_pair_detail, R.string.audio_step_pair,
                busy = bridge.pairing == BridgeService.PairState.WORKING, onAction = act(13)),
            4, PairEntry { code -> HomeActions(activity, 2).invoke(code) },
        )
        else -> AudioSetup(
            SetupStep(R.string.audio_step_start_title, R.string.audio_step_start_detail, R.string.audio_step_open,
                busy = state.adbOn, secondary = null, onAction = act(14)),
            null, null,
        )
    }
}

/** The bridge's state: who is connected and how, or why nothing is. */
@Composable
fun StatusCard(state: AppState) {
    val colors = ios()
    val s = state.bridge
    val item = when {
        s == null -> Quad(colors.secondary, Icons.Filled.PowerSettingsNew,
            stringResource(R.string.status_off), stringResource(R.string.status_off_detail))
        s.client == null -> Quad(colors.orange, Icons.Filled.PhonelinkOff, stringResource(R.string.status_waiting),
            s.networks.joinToString(" · ").ifEmpty { stringResource(R.string.pairing_no_network) })
        else -> {
            val how = listOfNotNull(
                s.bleLink?.let { stringResource(R.string.status_bluetooth, it) },
                if (s.ble > 0) stringResource(R.string.status_ble, s.ble) else null,
                stringResource(if (s.engine) R.string.status_audio_ready else R.string.status_audio_off),
            ).joinToString(" · ")
            Quad(
                colors.green,
                when { s.clientComputer -> Icons.Filled.Computer; s.clientAndroid -> Icons.Filled.PhoneAndroid; else -> Icons.Filled.PhoneIphone },
                s.client,
                how,
            )
        }
    }
    Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer)) {
        DeviceCardBody(item.color, item.icon, item.title, item.detail, s).invoke(this, currentComposer, 0)
    }
}

/** Until a device is allowed: the QR a device scans to pair, the networks it can use, and a computer link. */
@Composable
fun PairingCard(state: AppState) {
    val address = state.pairLink
    // No link yet (no pairing key) draws no code.
    val bitmap = remember(address) { address.takeIf { it.isNotEmpty() }?.let { Pairing.qr(512, it) } }
    val hotspots = state.bridge?.networks.orEmpty()
    Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer)) {
        Column(Modifier.fillMaxWidth().padding(20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(stringResource(R.string.pairing_title), Modifier.fillMaxWidth(), style = MaterialTheme.typography.titleMedium)
            Text(stringResource(R.string.pairing_scan), Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.size(16.dp))
            if (bitmap != null) {
                Box(Modifier.clip(RoundedCornerShape(16.dp)).background(Color.White).padding(12.dp)) {
                    Image(bitmap, stringResource(R.string.pairing_qr_description), Modifier.size(220.dp))
                }
            }
            Spacer(Modifier.size(12.dp))
            // Hotspot names joined with a middle dot, then the first LAN address; neither gives
            // the no-network line.
            val line = listOfNotNull(
                hotspots.joinToString(" · ").ifEmpty { null }?.let { stringResource(R.string.pairing_hotspot, it) },
                state.hosts.firstOrNull(),
            ).joinToString("  ·  ").ifEmpty { stringResource(R.string.pairing_no_network) }
            Text(line, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall,
                textAlign = TextAlign.Center)
            Spacer(Modifier.size(12.dp))
            ConnectComputerButton(address)
        }
    }
}

/**
 * Pairs a computer: scans the QR the computer shows and offers it [address] over the network
 * (BridgeServiceLambda244 task 4); a failure shows under the button.
 */
@Composable
fun ConnectComputerButton(address: String) {
    val context = LocalContext.current
    val error = remember { mutableStateOf<String?>(null) }
    val scan = rememberLauncherForActivityResult(ScanContract()) { result ->
        val offer = result.contents?.let { ComputerPairing.parse(it) }
        if (offer == null) {
            if (result.contents != null) error.value = context.getString(R.string.pairing_computer_bad_code)
        } else {
            error.value = null
            Thread { BridgeServiceLambda244(offer, address, context, error, 4).invoke() }.start()
        }
    }
    FilledTonalButton(onClick = { scan.launch(ScanOptions().setPrompt(context.getString(R.string.pairing_computer_scan))) }) {
        Icon(Icons.Filled.Computer, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text(stringResource(R.string.pairing_computer))
    }
    error.value?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
}

/** The call going on: its state and the other side, and whether its audio is on the iPhone. */
@Composable
fun CallCard(status: String, name: String, audioOnIphone: Boolean) {
    Card(
        Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer),
    ) {
        CallCardBody(status, name, audioOnIphone).invoke(this, currentComposer, 0)
    }
}

/** The grants still missing, one row each with its button, or a spinner while a step is busy. */
@Composable
internal fun SetupCard(steps: List<SetupStep>) {
    Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer)) {
        Column(Modifier.padding(vertical = 8.dp)) {
            Text(stringResource(R.string.setup_title), Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
                style = MaterialTheme.typography.titleMedium)
            steps.forEachIndexed { i, step ->
                if (i > 0) HorizontalDivider(Modifier.padding(horizontal = 20.dp))
                StepRow(step, Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp))
            }
        }
    }
}

/** One step: its title and detail, then its button, or a spinner while it is busy. */
@Composable
private fun StepRow(step: SetupStep, modifier: Modifier) {
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(stringResource(step.title), style = MaterialTheme.typography.bodyLarge)
            Text(step.detailText ?: stringResource(step.detail), color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall)
        }
        Spacer(Modifier.width(12.dp))
        if (step.busy) {
            CircularProgressIndicator(Modifier.padding(end = 12.dp).size(26.dp), strokeWidth = 3.dp)
        } else {
            FilledTonalButton(onClick = step.onAction) { Text(stringResource(step.action)) }
        }
    }
}

/**
 * The audio setup card: the current step of four with its progress, its action (or a spinner),
 * the secondary action, the in-app pairing code entry at the pairing step, and a link to the guide
 * page of that step.
 */
@Composable
internal fun AudioSetupCard(setup: AudioSetup, onGuide: (Int) -> Unit, pairState: BridgeService.PairState) {
    val step = setup.step
    val index = setup.index
    Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer)) {
        Column(Modifier.padding(horizontal = 20.dp, vertical = 16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.AutoMirrored.Filled.VolumeUp, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
                Spacer(Modifier.width(10.dp))
                Text(stringResource(R.string.audio_card_title), Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                if (index != null) {
                    Text(stringResource(R.string.audio_card_step, index, 4), color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelMedium)
                }
            }
            Text(stringResource(R.string.audio_card_intro), Modifier.padding(top = 6.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            if (index != null) {
                LinearProgressIndicator(
                    progress = { index / 4f },
                    modifier = Modifier.fillMaxWidth().padding(top = 12.dp).clip(CircleShape),
                )
            }
            StepRow(step, Modifier.fillMaxWidth().padding(top = 12.dp))
            val secondary = step.secondary
            val onSecondary = step.onSecondary
            if (secondary != null && onSecondary != null && !step.busy) {
                TextButton(onClick = onSecondary, contentPadding = PaddingValues(0.dp)) { Text(stringResource(secondary)) }
            }
            setup.pairEntry?.let { PairCodeEntry(it, pairState) }
            if (index != null && !step.busy) {
                TextButton(onClick = { onGuide(index - 1) }, contentPadding = PaddingValues(0.dp)) {
                    Text(stringResource(R.string.audio_card_guide))
                }
            }
        }
    }
}

/** The wireless debugging pairing code typed here, with what the last attempt gave. */
@Composable
fun PairCodeEntry(entry: PairEntry, pairState: BridgeService.PairState) {
    var code by remember { mutableStateOf("") }
    Column(Modifier.padding(top = 8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = code,
                onValueChange = { text -> code = text.filter { it.isDigit() }.take(6) },
                label = { Text(stringResource(R.string.pair_code_field)) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                modifier = Modifier.weight(1f),
            )
            Spacer(Modifier.width(8.dp))
            Button(onClick = { entry.onCode(code) }, enabled = code.length == 6 && pairState != BridgeService.PairState.WORKING) {
                Text(stringResource(R.string.audio_step_pair))
            }
        }
        when (pairState) {
            BridgeService.PairState.WRONG_CODE -> Text(stringResource(R.string.pair_wrong_code), color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall)
            BridgeService.PairState.NO_DIALOG -> Text(stringResource(R.string.pair_no_dialog), color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall)
            BridgeService.PairState.FAILED -> Text(stringResource(R.string.pair_failed), color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall)
            else -> {}
        }
    }
}

/** A notice with a title and a text. */
@Composable
fun NoticeCard(title: String, text: String) {
    Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.tertiaryContainer)) {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(title, style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.onTertiaryContainer)
            Text(text, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onTertiaryContainer)
        }
    }
}

/** The engine found no way into calls here: the far end will not hear the paired device. */
@Composable
fun UplinkMissingCard() {
    NoticeCard(stringResource(R.string.uplink_missing_title), stringResource(R.string.uplink_missing_text))
}

/** Devices another device took the place of: open the devices tab, or hide the card. */
@Composable
fun DevicesSetAsideCard(count: Int, onOpen: () -> Unit, onDismiss: () -> Unit) {
    Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow)) {
        Column(Modifier.fillMaxWidth().padding(16.dp)) {
            Text(stringResource(R.string.devices_set_aside_title, count), style = MaterialTheme.typography.titleSmall)
            Text(stringResource(R.string.devices_set_aside_detail), style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                TextButton(onClick = onDismiss) { Text(stringResource(R.string.not_now)) }
                TextButton(onClick = onOpen) { Text(stringResource(R.string.devices_open)) }
            }
        }
    }
}
