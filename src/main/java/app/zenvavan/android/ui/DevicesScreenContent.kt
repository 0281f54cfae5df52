/*
 * Renders the scrollable detail body for one linked device: an optional secondary name, a relink
 * action for replaced devices and, when the caller manages permissions, editors for the device
 * name, manager flag, per-permission switches and an AI hourly limit, ending with a revoke button.
 * All editable values live in MutableState holders the caller owns, so this code only reads and
 * writes them and commits nothing itself. Actions leave by two routes: relink calls onAction,
 * while revoke only writes busy. The aiLimit argument is the caller's reading of limitText and
 * picks the error and hint text.
 */
package app.zenvavan.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import app.zenvavan.android.BridgeService
import app.zenvavan.android.Devices
import app.zenvavan.android.global.R

/**
 * Parameters split into read-only inputs (row, deviceId, fp, managesPermissions, aiLimit) and
 * caller-owned state; every edit is written straight into a holder, so the caller sees changes on
 * its next read.
 */
@Composable
internal fun DevicesScreenContent(
    row: BridgeService.DeviceRow,
    onAction: (Triple<BridgeService.DeviceRow, String, String>) -> Unit,
    deviceId: String,
    fp: String,
    managesPermissions: Boolean,
    aiLimit: Int?,
    ownName: MutableState<String>,
    limitText: MutableState<String>,
    permOn: MutableState<Boolean>,
    perms: MutableState<Set<String>>,
    busy: MutableState<String?>
) {
    // Capping the height at 480dp and scrolling keeps the long permission list inside a bounded
    // area instead of growing with its content.
    Column(
        modifier = Modifier
            .heightIn(max = 480.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The secondary name is shown only when it adds something; a missing or blank value, or one
        // equal to row.name, would just repeat the title.
        if (!row.ownName.isNullOrBlank() && row.ownName != row.name) {
            Text(
                row.ownName,
                style = MaterialTheme.typography.bodySmall
            )
        }
        // Only REPLACED rows get the relink button, and onAction receives row, deviceId and fp
        // exactly as they were passed in.
        if (row.status == Devices.Status.REPLACED) {
            Text(stringResource(R.string.devices_set_aside_detail))
            Button(
                onClick = { onAction(Triple(row, deviceId, fp)) }
            ) { Text(stringResource(R.string.devices_relink)) }
        }
        // Everything in this block edits caller state only: typing a name, flipping the manager
        // switch or toggling a permission sends nothing by itself.
        if (managesPermissions) {
            OutlinedTextField(
                value = ownName.value,
                onValueChange = { ownName.value = it },
                singleLine = true,
                label = { Text(stringResource(R.string.devices_name_field)) },
                modifier = Modifier.fillMaxWidth()
            )
            HorizontalDivider()
            Text(
                stringResource(R.string.devices_permissions),
                style = MaterialTheme.typography.titleSmall
            )
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp)
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        stringResource(R.string.devices_manager),
                        style = MaterialTheme.typography.bodyLarge
                    )
                    Text(
                        stringResource(R.string.devices_manager_detail),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                // The manager switch is held apart from perms, so turning it on or off leaves the
                // permission set unchanged.
                Switch(checked = permOn.value, onCheckedChange = { permOn.value = it })
            }
            HorizontalDivider()
            // Rows appear in the order of Devices.PERMISSIONS, one switch per key.
            for (p in Devices.PERMISSIONS) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp)
                ) {
                    // Any key without its own branch falls to the perm_status label, so an added
                    // permission key shows that text until it gets a branch here.
                    Text(
                        stringResource(
                            when (p) {
                                "sms_read" -> R.string.perm_sms_read
                                "sms_send" -> R.string.perm_sms_send
                                "sms_delete" -> R.string.perm_sms_delete
                                "contacts" -> R.string.perm_contacts
                                "contacts_edit" -> R.string.perm_contacts_edit
                                "calllog" -> R.string.perm_calllog
                                "dial" -> R.string.perm_dial
                                "files" -> R.string.perm_files
                                "transfer" -> R.string.perm_transfer
                                "filters" -> R.string.perm_filters
                                "ai_settings" -> R.string.perm_ai_settings
                                "ai_use" -> R.string.perm_ai_use
                                "ai_reports" -> R.string.perm_ai_reports
                                "ai_bulk" -> R.string.perm_ai_bulk
                                "colleagues" -> R.string.perm_colleagues
                                "find" -> R.string.perm_find
                                "number" -> R.string.perm_number
                                "ussd" -> R.string.perm_ussd
                                "calls" -> R.string.perm_calls
                                "intercom" -> R.string.perm_intercom
                                else -> R.string.perm_status
                            }
                        ),
                        modifier = Modifier.weight(1f)
                    )
                    // Toggling builds a new Set with plus or minus rather than mutating, so the
                    // state holder receives a new value; for example {"sms_read"} with "dial"
                    // switched on becomes {"sms_read", "dial"}, and switching it off returns
                    // {"sms_read"}.
                    Switch(
                        checked = p in perms.value,
                        onCheckedChange = { on ->
                            perms.value = if (on) perms.value + p else perms.value - p
                        }
                    )
                }
            }
            // The hourly limit only matters once any AI permission is granted.
            if (perms.value.any { it in setOf("ai_use", "ai_settings", "ai_reports", "ai_bulk") }) {
                Text(
                    stringResource(R.string.devices_ai_per_hour),
                    style = MaterialTheme.typography.titleSmall
                )
                // The field always shows the raw limitText, even when aiLimit is null and the
                // field is marked as an error, so the user can keep editing an entry that was not
                // accepted.
                OutlinedTextField(
                    value = limitText.value,
                    onValueChange = { limitText.value = it },
                    singleLine = true,
                    isError = aiLimit == null,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    modifier = Modifier.fillMaxWidth()
                )
                // Three cases: null shows the bad-number message with 0 and 1000 filled into the
                // string, 0 shows the no-limit text, and any other value, such as 25, shows the
                // per-hour detail.
                Text(
                    when (aiLimit) {
                        null -> stringResource(R.string.ai_number_bad, 0, 1000)
                        0 -> stringResource(R.string.devices_ai_no_limit)
                        else -> stringResource(R.string.devices_ai_per_hour_detail)
                    },
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
        HorizontalDivider()
        // Revoke is shown for every row whatever its status or managesPermissions, and it does not
        // call onAction; it only sets busy to ACT_REVOKE for the caller to handle.
        TextButton(onClick = { busy.value = Devices.ACT_REVOKE }) {
            Text(stringResource(R.string.devices_revoke))
        }
    }
}
