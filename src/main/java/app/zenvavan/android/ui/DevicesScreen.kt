/*
 * The devices tab: every device linked to this bridge, as BridgeService reports it
 * (Trace.deviceList). A linked device is a card that opens its dialog; a removed one is a notice
 * card with an "allow again" button. The dialog (DeviceDialog) edits, under an enterprise plan,
 * the device's name, manager flag, permissions and AI limit, and offers relink and revoke
 * (DevicesScreenContent draws its body). Saving (AiBizFormKtExternalSyntheticLambda40) sends only
 * what differs from the row, through the service's bridge executor; the list then reloads.
 */
package app.zenvavan.android.ui

import android.os.Handler
import android.os.Looper
import android.text.format.DateUtils
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.PhoneIphone
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.tracing.Trace
import app.zenvavan.android.BridgeService
import app.zenvavan.android.BridgeService.DeviceRow
import app.zenvavan.android.Devices
import app.zenvavan.android.global.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The devices tab; [onBack] returns to home. */
@Composable
fun DevicesScreen(padding: PaddingValues, onBack: () -> Unit) {
    val context = LocalContext.current
    // Null until the first load, so "no devices" is told apart from not loaded yet.
    var rows by remember { mutableStateOf<ArrayList<DeviceRow>?>(null) }
    // Bumping this counter reruns the load below; the dialog and "allow again" both do it.
    val refresh = remember { mutableIntStateOf(0) }
    val open = remember { mutableStateOf<DeviceRow?>(null) }
    // The last message from a revoke or an "allow again", shown at the top of the list.
    val notice = remember { mutableStateOf<String?>(null) }
    // Any plan limit above zero counts as enterprise and turns on the manager label and the
    // permission editors.
    val enterprise = Trace.planLimit() > 0
    LaunchedEffect(refresh.intValue) {
        // The list is read on the IO dispatcher, and entries that are not DeviceRow are dropped.
        rows = withContext(Dispatchers.IO) { Trace.deviceList().filterIsInstance<DeviceRow>().toCollection(ArrayList()) }
    }
    val list = rows
    // The list is split by status: removed devices go to their own section, and every other status
    // counts as linked.
    val linked = list.orEmpty().filter { it.status != Devices.Status.REMOVED }.toCollection(ArrayList())
    val removed = list.orEmpty().filter { it.status == Devices.Status.REMOVED }.toCollection(ArrayList())
    LazyColumn(
        contentPadding = PaddingValues(16.dp, padding.calculateTopPadding() + 8.dp, 16.dp, padding.calculateBottomPadding() + 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        notice.value?.let { text -> item { Note(text) } }
        // The "none" note needs a finished load with no rows; while loading nothing shows.
        if (list != null && list.isEmpty()) item { Note(stringResource(R.string.devices_none)) }
        items(linked.size) { i -> DeviceCardItem(linked, i, enterprise, open) }
        if (removed.isNotEmpty()) item { Header(stringResource(R.string.devices_removed_header)) }
        items(removed.size) { i ->
            DeviceNoticeItem(removed, i, stringResource(R.string.devices_allow_again), notice, refresh)
        }
    }
    // When the dialog closes from inside, it shuts, a non-null message replaces the notice (a null
    // one keeps the old notice), and the list reloads.
    open.value?.let { row ->
        DeviceDialog(row, enterprise, onDismiss = { open.value = null }) { message ->
            open.value = null
            if (message != null) notice.value = message
            refresh.intValue++
        }
    }
}

/** One linked device: its kind's icon, its name and whether it is online, in a call or when last seen. */
@Composable
internal fun DeviceCardContent(enterprise: Boolean, row: DeviceRow, openDelegate: MutableState<*>) {
    @Suppress("UNCHECKED_CAST")
    val open = openDelegate as MutableState<DeviceRow?>
    // Tapping anywhere on the card sets the open row, and DevicesScreen then shows its dialog.
    Row(
        Modifier.fillMaxWidth().clickable { open.value = row }.padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(kindIcon(row), contentDescription = null, tint = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            // A non-blank alias is shown in place of the device name.
            Text(row.alias?.takeIf { it.isNotBlank() } ?: row.name, style = MaterialTheme.typography.titleMedium)
            Text(deviceState(row), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // The manager label shows only under an enterprise plan.
            if (enterprise && row.manager) {
                Text(stringResource(R.string.devices_manager), style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.primary)
            }
        }
    }
}

/** A removed device: its name, and the button that lets it pair again. */
@Composable
internal fun DeviceRefreshContent(row: DeviceRow, allowedAgain: String, noticeDelegate: MutableState<*>, refreshDelegate: MutableIntState) {
    @Suppress("UNCHECKED_CAST")
    val notice = noticeDelegate as MutableState<String?>
    // Resolved during composition, because it is used later from the bridge thread.
    val doneText = stringResource(R.string.devices_allowed_again, row.name)
    Column(Modifier.fillMaxWidth().padding(16.dp)) {
        Text(row.name, style = MaterialTheme.typography.titleMedium)
        Text(stringResource(R.string.devices_removed_detail), style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant)
        // With no id or no running service the tap does nothing. Otherwise the device is allowed
        // again on the bridge executor, and the notice and refresh are updated through a
        // main-thread Handler, because Compose state is set there.
        TextButton(onClick = {
            val id = row.id ?: return@TextButton
            val main = Handler(Looper.getMainLooper())
            BridgeService.instance?.let { service ->
                service.bridge.execute {
                    service.allowDeviceAgain(id)
                    main.post { notice.value = doneText; refreshDelegate.intValue++ }
                }
            }
        }) { Text(allowedAgain) }
    }
}

/**
 * One device's dialog. [managesPermissions] adds the manager, permission and AI limit editors.
 * [onSelect] gets null when the dialog closes, or the text to show after the device was revoked.
 */
@Composable
internal fun DeviceDialog(row: DeviceRow, managesPermissions: Boolean, onDismiss: () -> Unit, onSelect: (String?) -> Unit) {
    // Every editor state is keyed on the row, so opening another device starts from that device's
    // values.
    val ownName = remember(row) { mutableStateOf(row.alias.orEmpty()) }
    val limitText = remember(row) { mutableStateOf(row.aiPerHour.toString()) }
    val permOn = remember(row) { mutableStateOf(row.manager) }
    // A device with no stored permissions starts from Devices.DEFAULT_ON.
    val perms = remember(row) { mutableStateOf(row.perms ?: Devices.DEFAULT_ON) }
    // Holds the pending action; Devices.ACT_REVOKE opens the revoke confirmation below.
    val busy = remember(row) { mutableStateOf<String?>(null) }
    // Null unless the trimmed text is a whole number from 0 to 1000. For example " 20 " gives 20,
    // and "1500" or "abc" give null.
    val aiLimit = limitText.value.trim().toIntOrNull()?.takeIf { it in 0..1000 }
    // These texts are resolved now, because the revoke message is built later on the bridge
    // thread.
    val removedText = stringResource(R.string.devices_removed_text, row.name)
    val sharedFormat = stringResource(R.string.devices_removed_shared)
    val pairingHint = stringResource(R.string.devices_removed_pairing)

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(row.name) },
        text = {
            DevicesScreenContent(
                row,
                onAction = { (r, _, _) ->
                    val id = r.id ?: return@DevicesScreenContent
                    val service = BridgeService.instance
                    if (service == null) {
                        // Without a running service the dialog just closes and nothing is
                        // relinked.
                        onSelect(null)
                        return@DevicesScreenContent
                    }
                    val main = Handler(Looper.getMainLooper())
                    service.bridge.execute {
                        // The relink runs on the bridge executor, then the dialog closes on the
                        // main thread, and onSelect(null) makes the list reload.
                        service.relinkDevice(id)
                        main.post { onSelect(null) }
                    }
                },
                deviceId = row.id.orEmpty(),
                fp = "",
                managesPermissions = managesPermissions,
                aiLimit = aiLimit,
                ownName = ownName,
                limitText = limitText,
                permOn = permOn,
                perms = perms,
                busy = busy,
            )
        },
        confirmButton = {
            // Only what differs from the row is sent, and only where the editors show.
            TextButton(onClick = AiBizFormKtExternalSyntheticLambda40(managesPermissions, row, aiLimit, onSelect, ownName, permOn, perms)) {
                Text(stringResource(R.string.save))
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
    )

    // Revoke asks first; the answer says who still shares the removed device's place, or how it
    // can come back by pairing.
    if (busy.value == Devices.ACT_REVOKE) {
        // This confirmation is drawn over the device dialog; dismissing it or tapping cancel
        // clears busy and goes back to the dialog.
        AlertDialog(
            onDismissRequest = { busy.value = null },
            title = { Text(stringResource(R.string.devices_remove_title, row.name)) },
            confirmButton = {
                TextButton(onClick = {
                    busy.value = null
                    val id = row.id
                    val service = BridgeService.instance
                    if (id == null || service == null) {
                        // Without an id or a running service the dialog closes and nothing is
                        // removed.
                        onSelect(null)
                        return@TextButton
                    }
                    val main = Handler(Looper.getMainLooper())
                    service.bridge.execute {
                        // Runs on the bridge executor; the result says which devices still share
                        // the place and whether the device can come back by pairing.
                        val done = service.removeDevice(id)
                        val shared = done.stillShared.orEmpty()
                        // Devices that still share the place are listed by display name (any other
                        // entry by its toString) and joined with "، ". Otherwise the pairing hint
                        // is appended when the device can come back by pairing.
                        val message = when {
                            shared.isNotEmpty() -> String.format(
                                sharedFormat, shared.joinToString("، ") { (it as? Devices.Device)?.displayName ?: it.toString() },
                            )
                            done.backByPairing -> "$removedText $pairingHint"
                            else -> removedText
                        }
                        // The message goes to onSelect on the main thread, which closes the
                        // dialog, shows the notice and reloads the list.
                        main.post { onSelect(message) }
                    }
                }) { Text(stringResource(R.string.devices_revoke), color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = { TextButton(onClick = { busy.value = null }) { Text(stringResource(R.string.cancel)) } },
        )
    }
}

/**
 * WINDOWS gets the computer icon, any kind whose name contains ANDROID in any case gets the
 * Android phone, and every other kind, including none, gets the iPhone icon.
 */
private fun kindIcon(row: DeviceRow) = when {
    row.kind == Devices.Kind.WINDOWS -> Icons.Filled.Computer
    row.kind?.name.orEmpty().contains("ANDROID", ignoreCase = true) -> Icons.Filled.PhoneAndroid
    else -> Icons.Filled.PhoneIphone
}

/**
 * An ongoing call wins over online, and online wins over last seen.
 */
@Composable
private fun deviceState(row: DeviceRow): String = when {
    row.inCall -> stringResource(R.string.devices_in_call)
    row.online -> stringResource(R.string.devices_online)
    // lastSeen is read as epoch milliseconds for the relative time; zero or less counts as
    // offline.
    row.lastSeen > 0 -> stringResource(R.string.devices_last_seen, DateUtils.getRelativeTimeSpanString(row.lastSeen).toString())
    else -> stringResource(R.string.devices_offline)
}
