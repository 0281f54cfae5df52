/*
 * The organisation page (OrgSettings, read from the store's business data): working hours; calls
 * (routing and recording every call); the do-not-send numbers and words; the customer survey (its switch, the
 * SIM it is sent from, its text and the shortest call it follows); how long activity is kept; the
 * personal performance score; the customer statuses; and, while the service runs, the web
 * dashboard: its switch, letting a browser in by its code (scanned or typed) and its password. Every change is one
 * AiChange through orgSettingsFormSend; the dashboard goes through DashActions, the do-not-send
 * numbers through the service's list (BridgeService.dndPhoneTask).
 */
package app.zenvavan.android.ui

import android.os.Handler
import android.os.Looper
import androidx.activity.compose.rememberLauncherForActivityResult
import kotlinx.coroutines.launch
import app.zenvavan.android.DoNotSend
import androidx.compose.material3.AlertDialog
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zenvavan.android.BridgeService
import app.zenvavan.android.ai.AiChange
import app.zenvavan.android.ai.AiHours
import app.zenvavan.android.ai.AiStore
import app.zenvavan.android.ai.DashInfo
import app.zenvavan.android.ai.OrgRules
import app.zenvavan.android.ai.OrgSettings
import app.zenvavan.android.client.IosColors
import app.zenvavan.android.client.RowDivider
import app.zenvavan.android.client.ios
import app.zenvavan.android.dashboard.DashAuth
import app.zenvavan.android.global.R
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Calendar
import java.util.Locale

/** The history lengths offered, in days. */
val HISTORY_DAYS = listOf(30, 90, 180, 365, 730, 1095)

/** The survey's shortest call, in seconds. */
private val SURVEY_MINS = listOf(0, 15, 30, 60)

/** The week in display order (Calendar numbering, Saturday first) and each day's name. */
private val WEEK = listOf(7, 1, 2, 3, 4, 5, 6)
private val DAY_NAMES = mapOf(
    1 to R.string.day_sunday, 2 to R.string.day_monday, 3 to R.string.day_tuesday, 4 to R.string.day_wednesday,
    5 to R.string.day_thursday, 6 to R.string.day_friday, 7 to R.string.day_saturday,
)

/**
 * What the screen can do with the web dashboard: [set] turns it on or off or sets its password,
 * [approve] lets in the browser that shows [approve]'s code. Each answers with null or an error code.
 */
class DashActions(
    val set: (on: Boolean?, password: String?, done: (String?) -> Unit) -> Unit,
    val approve: (code: String, done: (String?) -> Unit) -> Unit,
)

@Composable
fun OrgSettingsScreen(padding: PaddingValues) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val store = remember { AiStore(context) }
    val loader = remember { LocalAiSettingsLoader(store) }
    val ver by AiStore.changes.collectAsState()
    val org = remember { mutableStateOf<OrgSettings?>(null) }
    LaunchedEffect(ver) { loader.loadOrgSettings(org) }
    // The dashboard exists only in a running service.
    var dash by remember { mutableStateOf<DashInfo?>(null) }
    val dashVer = remember { mutableStateOf(0) }
    LaunchedEffect(dashVer.value) {
        dash = withContext(Dispatchers.IO) {
            BridgeService.instance?.dashboard?.info()?.let { j ->
                val urls = j.optJSONArray("urls")
                DashInfo(j.optBoolean("on"), j.optBoolean("password"), j.optBoolean("running"),
                    (0 until (urls?.length() ?: 0)).mapTo(ArrayList()) { urls!!.optString(it) },
                    j.optString("error").ifEmpty { null })
            }
        }
    }
    // The do-not-send numbers the service keeps for the devices, read again on each change; null
    // while the service does not run.
    val dndVer by BridgeService.dndChanges.collectAsState()
    var dnd by remember { mutableStateOf<List<DoNotSend.Entry>?>(null) }
    LaunchedEffect(dndVer) { dnd = withContext(Dispatchers.IO) { BridgeService.instance?.doNotSend?.all() } }
    val actions = remember { dashActions { dashVer.value++ } }
    val texts = aiErrorTexts(true) + ("password" to stringResource(R.string.dash_password_long))
    // A change is applied off the main thread; its answer (null or an error code) comes back on it.
    val onSave: (AiChange, (String?) -> Unit) -> Unit = { change, done ->
        scope.launch {
            var error: String? = null
            withContext(Dispatchers.IO) { AiChangeHandler(store, 1)(change) { error = it } }
            done(error)
        }
    }
    val s = org.value ?: return
    OrgSettingsFormContent(s, padding, dnd, texts, dash, actions, onSave)()
}

/**
 * The page's rows for [s]. Each change goes through [onSave] (orgSettingsFormSend), and its answer
 * shows under the row that made it; the do-not-send numbers [dnd] change through the service.
 */
@Composable
fun OrgSettingsForm(
    s: OrgSettings,
    padding: PaddingValues,
    dnd: List<DoNotSend.Entry>?,
    texts: Map<String, Any?>,
    dash: DashInfo?,
    actions: DashActions,
    onSave: (AiChange, (String?) -> Unit) -> Unit,
) {
    val colors = ios()
    val said = remember { mutableStateOf<Pair<String, String>?>(null) }
    fun change(key: String, change: AiChange) = orgSettingsFormSend(onSave, said, texts, key, change)

    LazyColumn(
        contentPadding = PaddingValues(16.dp, padding.calculateTopPadding() + 8.dp, 16.dp, padding.calculateBottomPadding() + 24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item { Note(stringResource(R.string.org_detail)) }

        item { Header(stringResource(R.string.ai_hours_title)) }
        item {
            HoursForm(s.hours, colors) { change("hours", AiChange(hours = it)) }
            AiSettingsFormSaid(said, colors, "hours")
        }

        item { Header(stringResource(R.string.org_calls_title)) }
        item {
            Group {
                SwitchRow(stringResource(R.string.ai_routing_switch), stringResource(R.string.ai_routing_detail), s.routing) {
                    change("calls", AiChange(routing = it))
                }
                // Recording every call is offered while recording itself is on.
                if (s.record) {
                    RowDivider()
                    SwitchRow(stringResource(R.string.ai_record_all_switch), stringResource(R.string.ai_record_all_detail), s.recordAll) {
                        change("calls", AiChange(recordAll = it, acceptRecordAll = it))
                    }
                }
            }
            AiSettingsFormSaid(said, colors, "calls")
        }

        item { Header(stringResource(R.string.dnd_title)) }
        // The numbers on the list and their count; a tap opens the list to change it.
        if (dnd != null) item {
            var open by remember { mutableStateOf(false) }
            Group {
                Row(Modifier.fillMaxWidth().clickable { open = true }.padding(16.dp, 14.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.dnd_numbers), Modifier.weight(1f), color = colors.label, fontSize = 16.sp)
                    Text(dnd.size.toString(), color = colors.secondary, fontSize = 16.sp)
                }
            }
            if (open) DndDialog(dnd, { number, on ->
                BridgeService.instance?.let { it.bridge.execute(BridgeService.dndPhoneTask(it, number, on)) }
            }) { open = false }
        }
        item {
            ListForm(s.dndWords, stringResource(R.string.dnd_detail), colors) { change("dnd", AiChange(dndWords = it)) }
            AiSettingsFormSaid(said, colors, "dnd")
        }

        item { Header(stringResource(R.string.survey_title)) }
        item {
            Group {
                SwitchRow(stringResource(R.string.survey_switch), stringResource(R.string.survey_detail), s.survey) {
                    change("survey", AiChange(survey = it))
                }
                if (s.survey) {
                    // -1 sends from the SIM of the call, 0 and 1 from that SIM.
                    for (sim in -1..1) {
                        RowDivider()
                        RadioRow(
                            if (sim == -1) stringResource(R.string.survey_sim_call) else stringResource(R.string.survey_sim_n, sim + 1),
                            sim == s.surveySim, colors,
                            OrgSettingsScreenLambda2(sim, s, onSave, said, texts, 3),
                        )
                    }
                    for (min in SURVEY_MINS) {
                        RowDivider()
                        RadioRow(stringResource(R.string.survey_seconds, min), min == s.surveyMin, colors, OrgSettingsScreenLambda2(min, s, onSave, said, texts, 2))
                    }
                }
            }
            if (s.survey) {
                var text by remember(s.surveyText) { mutableStateOf(s.surveyText) }
                Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(text, { text = it.take(160) }, Modifier.weight(1f), label = { Text(stringResource(R.string.survey_text_field)) })
                    TextButton(enabled = text.isNotBlank() && text != s.surveyText, onClick = { change("survey", AiChange(surveyText = text.trim())) }) {
                        Text(stringResource(R.string.save))
                    }
                }
            }
            AiSettingsFormSaid(said, colors, "survey")
        }

        item { Header(stringResource(R.string.org_history_title)) }
        item {
            Group {
                HISTORY_DAYS.forEachIndexed { i, days ->
                    if (i > 0) RowDivider()
                    RadioRow(
                        if (days < 365) stringResource(R.string.org_history_months, days / 30)
                        else stringResource(R.string.org_history_years, days / 365),
                        days == s.activityDays, colors,
                        OrgSettingsScreenLambda2(days, s, onSave, said, texts, 0),
                    )
                }
            }
            AiSettingsFormSaid(said, colors, "history")
        }

        item {
            Group {
                SwitchRow(stringResource(R.string.org_perf_self), stringResource(R.string.org_perf_self_detail), s.perfSelf) {
                    change("perf", AiChange(perfSelf = it))
                }
            }
            AiSettingsFormSaid(said, colors, "perf")
        }

        item { Header(stringResource(R.string.org_statuses_title)) }
        item {
            ListForm(s.statuses, stringResource(R.string.org_statuses_detail), colors) { change("statuses", AiChange(statuses = it)) }
            AiSettingsFormSaid(said, colors, "statuses")
        }

        dash?.let { info ->
            item { Header(stringResource(R.string.dash_title)) }
            item { DashCard(info, actions, texts, colors) }
        }
    }
}

/**
 * Sends [change] through [onSave]; when it answers with an error, [said] gets its text from
 * [texts] under [key], so it shows next to the row that made the change.
 */
@Suppress("UNCHECKED_CAST")
fun orgSettingsFormSend(onSave: Function2<*, *, *>, said: MutableState<*>, texts: Map<*, *>, key: String, change: AiChange) {
    said as MutableState<Pair<String, String>?>
    said.value = null
    (onSave as (AiChange, (String?) -> Unit) -> Unit)(change) { error ->
        said.value = error?.let { key to aiSettingsFormSaid(texts as Map<String, Any?>, it) }
    }
}

/** The dashboard's actions, run on the service's bridge executor; [changed] reloads its state. */
private fun dashActions(changed: () -> Unit): DashActions {
    val main = Handler(Looper.getMainLooper())
    fun run(work: (BridgeService) -> String?, done: (String?) -> Unit) {
        val service = BridgeService.instance ?: return done("off")
        service.bridge.execute {
            val error = runCatching { work(service) }.getOrElse { "failed" }
            main.post { done(error); changed() }
        }
    }
    return DashActions(
        set = { on, password, done -> run({ it.dashboard.set(on, password) }, done) },
        approve = { code, done -> run({ it.dashboard.approve(code, "phone") }, done) },
    )
}

/** The dashboard: its switch, the addresses it answers on, and letting a browser in. */
@Suppress("UNCHECKED_CAST")
@Composable
private fun DashCard(info: DashInfo, actions: DashActions, texts: Map<String, Any?>, colors: IosColors) {
    val errorState = remember { mutableStateOf<String?>(null) }
    val busyState = remember { mutableStateOf(false) }
    val codeState = remember { mutableStateOf("") }
    var error by errorState
    var busy by busyState
    var code by codeState
    val passwordState = remember { mutableStateOf("") }
    val passwordSaid = remember { mutableStateOf<String?>(null) }
    fun approve(value: String) {
        busy = true
        error = null
        actions.approve(value, AiScreenLambda1(null, busyState as MutableState<Any?>, texts, errorState as MutableState<Any?>, 1))
    }
    val scan = rememberLauncherForActivityResult(ScanContract()) { result -> result.contents?.let { approve(it) } }
    val scanPrompt = stringResource(R.string.dash_scan)
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Group {
            SwitchRow(stringResource(R.string.dash_switch), stringResource(R.string.dash_switch_detail), info.on) { on ->
                error = null
                actions.set(on, null, AiScreenLambda1(null, texts, errorState as MutableState<Any?>, codeState as MutableState<Any?>))
            }
            info.urls.forEach { url ->
                RowDivider()
                Text(url, color = colors.label, fontSize = 15.sp, modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp))
            }
            info.error?.let {
                RowDivider()
                Text(aiSettingsFormSaid(texts, it), color = colors.red, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp))
            }
        }
        if (info.on) {
            Text(stringResource(R.string.dash_let_in_detail), color = colors.secondary, fontSize = 14.sp)
            Button(onClick = { scan.launch(ScanOptions().setPrompt(scanPrompt)) }, Modifier.fillMaxWidth(), enabled = !busy) {
                Text(stringResource(R.string.dash_scan))
            }
            RowDivider()
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    code, { code = it.take(20) }, Modifier.weight(1f), singleLine = true,
                    label = { Text(stringResource(R.string.dash_code_field)) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                )
                TextButton(
                    enabled = !busy && DashAuth.cleanCode(code) != null,
                    onClick = { DashAuth.cleanCode(code)?.let { approve(it) } },
                ) { Text(stringResource(R.string.dash_let_in)) }
            }
            RowDivider()
            // The password a browser signs in with; an empty field removes it.
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    passwordState.value, { passwordState.value = it }, Modifier.weight(1f), singleLine = true,
                    label = { Text(stringResource(R.string.dash_password)) },
                    visualTransformation = PasswordVisualTransformation(),
                )
                val done = stringResource(if (passwordState.value.isEmpty()) R.string.dash_password_removed else R.string.dash_password_set)
                TextButton(onClick = AiScreenLambda8(actions, passwordState, done, texts, passwordSaid)) {
                    Text(stringResource(R.string.dash_password_save))
                }
            }
            passwordSaid.value?.let { Text(it, color = colors.label, fontSize = 14.sp) }
        }
        error?.let { Text(it, color = colors.red, fontSize = 14.sp) }
    }
}

/** A row with a radio button and its label. */
@Composable
private fun RadioRow(label: String, selected: Boolean, colors: IosColors, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected = selected, onClick = onClick)
        Text(label, color = colors.label, fontSize = 16.sp)
    }
}

/**
 * The do-not-send numbers: each with its remove button, and a field to add one. [onAction] puts a
 * number on the list (true) or takes it off (false).
 */
@Composable
private fun DndDialog(list: List<DoNotSend.Entry>, onAction: (String, Boolean) -> Unit, onDismiss: () -> Unit) {
    val colors = ios()
    var number by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.dnd_numbers)) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                list.forEach { entry ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(entry.number, Modifier.weight(1f), color = colors.label, fontSize = 16.sp)
                        TextButton(onClick = { onAction(entry.number, false) }) { Text(stringResource(R.string.dnd_remove)) }
                    }
                }
                OutlinedTextField(
                    number, { number = it.take(20) }, singleLine = true,
                    label = { Text(stringResource(R.string.dnd_number_field)) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                )
            }
        },
        confirmButton = {
            TextButton(enabled = number.isNotBlank(), onClick = { onAction(number.trim(), true); number = "" }) {
                Text(stringResource(R.string.dnd_add))
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.action_close)) } },
    )
}

/** The working days (checkboxes in week order) and the day's start and end as HH:MM. */
@Composable
private fun HoursForm(hours: AiHours, colors: IosColors, onSave: (AiHours) -> Unit) {
    val daysState = remember(hours) { mutableStateOf(hours.days) }
    val days by daysState
    var start by remember(hours) { mutableStateOf(minuteText(hours.startMinute)) }
    var end by remember(hours) { mutableStateOf(minuteText(hours.endMinute)) }
    val startMinute = minuteOf(start)
    val endMinute = minuteOf(end)
    Group {
        WEEK.forEachIndexed { i, day ->
            if (i > 0) RowDivider()
            val toggle = AiBizFormKtExternalSyntheticLambda39(day, 0, daysState)
            Row(Modifier.fillMaxWidth().clickable { toggle(day !in days) }.padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = day in days, onCheckedChange = { toggle(it) })
                Text(stringResource(DAY_NAMES.getValue(day)), color = colors.label, fontSize = 16.sp)
            }
        }
        RowDivider()
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(start, { start = it.take(5) }, Modifier.width(110.dp), singleLine = true, isError = startMinute == null,
                label = { Text(stringResource(R.string.hours_start)) })
            OutlinedTextField(end, { end = it.take(5) }, Modifier.width(110.dp), singleLine = true, isError = endMinute == null,
                label = { Text(stringResource(R.string.hours_end)) })
            TextButton(
                enabled = startMinute != null && endMinute != null && startMinute < endMinute &&
                    AiHours(days, startMinute, endMinute) != hours,
                onClick = { onSave(AiHours(days, startMinute!!, endMinute!!)) },
            ) { Text(stringResource(R.string.save)) }
        }
    }
}

private fun minuteText(minute: Int) = String.format(Locale.US, "%02d:%02d", minute / 60, minute % 60)

/** "9:30" or "09:30" as minutes since midnight; null when it is not a time of day. */
private fun minuteOf(text: String): Int? {
    val parts = text.trim().split(':')
    if (parts.size != 2) return null
    val h = parts[0].toIntOrNull() ?: return null
    val m = parts[1].toIntOrNull() ?: return null
    return if (h in 0..24 && m in 0..59 && h * 60 + m <= 24 * 60) h * 60 + m else null
}

/** A list of words or names edited as one per line, with its note and a save button. */
@Composable
private fun ListForm(items: List<String>, detail: String, colors: IosColors, onSave: (List<String>) -> Unit) {
    var text by remember(items) { mutableStateOf(items.joinToString("\n")) }
    val lines = text.lines().map { it.trim() }.filter { it.isNotEmpty() }
    Group {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(detail, color = colors.secondary, fontSize = 13.sp, lineHeight = 18.sp)
            OutlinedTextField(text, { text = it }, Modifier.fillMaxWidth(), minLines = 3)
            TextButton(enabled = lines != items, onClick = { onSave(lines) }) { Text(stringResource(R.string.save)) }
        }
    }
}
