/*
 * Builds the app's Compose screens: a performance list of time totals for a chosen date range with
 * optional exports, a proxy status screen, a voicemail greeting card and update prompts. Each
 * screen keeps its own state and loads data through BridgeService, either once per date range or
 * by polling every second. Stateless pieces then draw that data. PerformanceScreen loads rows
 * whenever its range changes and hands them to PerformanceView, which sends a picked range back
 * through onRange. ProxyScreen polls ProxyManager.view() in a loop, and its change() runs edits on
 * a thread, then restarts that loop. StackedRow, Note and Header are the row and caption parts
 * that the screens share.
 */
package app.zenvavan.android.ui

import android.Manifest
import android.text.format.DateUtils
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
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
import androidx.compose.material.icons.filled.TableView
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePickerDefaults
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DateRangePicker
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDateRangePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tracing.Trace
import app.zenvavan.android.AppUpdates
import app.zenvavan.android.BridgeService
import app.zenvavan.android.PerfRow
import app.zenvavan.android.Xlsx
import app.zenvavan.android.formatBytes
import app.zenvavan.android.ai.AiStore
import app.zenvavan.android.ai.RecSearch
import app.zenvavan.android.ai.VoicemailStore
import app.zenvavan.android.client.ios
import app.zenvavan.android.global.R
import app.zenvavan.android.proxy.ProxyManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.text.DateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Small secondary caption, indented 4 dp to line up with Header and Note.
 */
@Composable
fun Footer(text: String) {
    Text(
        text, color = ios().secondary, fontSize = 13.sp, lineHeight = 18.sp,
        modifier = Modifier.padding(horizontal = 4.dp)
    )
}

@Composable
fun Header(text: String) {
    Text(
        text, color = ios().secondary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(start = 4.dp, top = 8.dp)
    )
}

/** Runs [content] with the localized context and a left-to-right layout. */
@Composable
fun InEditionLanguage(content: @Composable () -> Unit) {
    // The localized context is remembered per incoming context, so AppUpdates.localized runs again
    // only when the context itself changes, not on every recomposition.
    val context = LocalContext.current
    val localized = remember(context) { AppUpdates.localized(context) }
    // stringResource calls inside content read from LocalContext, so they resolve through the
    // localized context. Layout stays left-to-right even under a right-to-left locale.
    CompositionLocalProvider(
        LocalContext provides localized,
        LocalLayoutDirection provides LayoutDirection.Ltr,
    ) {
        content()
    }
}

@Composable
fun Note(text: String, color: Color = ios().secondary) {
    Text(
        text, color = color, fontSize = 15.sp, lineHeight = 21.sp,
        modifier = Modifier.padding(horizontal = 4.dp)
    )
}

@Composable
fun PerformanceScreen(padding: PaddingValues) {
    // A to of 0 means no end date: PerformanceView then shows an empty end field. The third
    // argument is the inclusive day count, 1 for a single day, matching how the picker's confirm
    // handler computes it.
    val rangeState = remember {
        // Starts at today's local midnight.
        val start = Calendar.getInstance()
        start.set(Calendar.HOUR_OF_DAY, 0)
        start.set(Calendar.MINUTE, 0)
        start.set(Calendar.SECOND, 0)
        start.set(Calendar.MILLISECOND, 0)
        mutableStateOf(PerfRange(start.timeInMillis, 0L, 1))
    }
    var range by rangeState
    // Null until the first load finishes, and PerformanceView hides the rows while it is null.
    // An empty list shows the perf_none note.
    var rows by remember { mutableStateOf<List<PerfRow>?>(null) }
    var loading by remember { mutableStateOf(false) }
    // A plain remembered counter, not a key, so it keeps rising across effect restarts and each
    // load can compare its own ticket against the latest.
    val generation = remember { mutableIntStateOf(0) }
    val exporting = remember { mutableStateOf(false) }
    val context = LocalContext.current

    // Keyed on range, so every new range cancels the previous run and starts a fresh load.
    LaunchedEffect(range) {
        // Example: range A takes ticket 1, then the user picks B, which takes ticket 2. If A's
        // result still arrives, 2 ≠ 1, so it is dropped and loading stays true until B's result
        // lands.
        val request = generation.intValue + 1
        generation.intValue = request
        loading = true
        val result = withContext(Dispatchers.IO) { BridgeService.performance(range.from, range.to) }
        // Drops results of a range that was replaced meanwhile.
        if (generation.intValue == request) {
            rows = result
            loading = false
        }
    }

    // Export rows exist only when planLimit() is positive. With an empty list, PerformanceView
    // leaves out the export group entirely.
    val actions = if (Trace.planLimit() > 0) {
        listOf(
            ExportAction(R.string.export_excel, Icons.Filled.TableView, ExportStart(exporting, rangeState, context, 0)),
            ExportAction(R.string.export_history, Icons.Filled.TableView, ExportStart(exporting, rangeState, context, 3)),
        )
    } else {
        emptyList()
    }
    // Writing the picked range back into state restarts the LaunchedEffect above with that range.
    PerformanceView(rows, range, { range = it }, padding, loading, actions, exporting.value)
}

/**
 * Exports the Performance screen's [range] as [kind] (perf or activity). [exporting] makes
 * PerformanceView ignore further taps on export rows until the callback clears it and shows the
 * result toast. The device's language code is passed along with the range.
 */
@Suppress("UNCHECKED_CAST")
fun exportPerformanceScreen(exporting: MutableState<*>, range: MutableState<*>, context: Context, kind: String) {
    val r = range.value as PerfRange
    (exporting as MutableState<Boolean>).value = true
    BridgeService.exportHere(kind, r.from, r.to, null, Locale.getDefault().language, ExportDone(context, exporting, 0))
}

/**
 * Exports the recordings the [search] finds as [kind] (recordings or audio). The exporting flag
 * disables every export row until Trace calls back; the saved path or the error is then shown as a
 * toast. A null path lets the service choose where the file goes.
 */
@Suppress("UNCHECKED_CAST")
fun exportAiRecordingsScreen(exporting: MutableState<*>, search: MutableState<*>, context: Context, kind: String) {
    val s = search.value as RecSearch
    (exporting as MutableState<Boolean>).value = true
    Trace.exportHere(null, s.from, s.to, s, kind, ExportDone(context, exporting, 0))
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PerformanceView(
    rows: List<PerfRow>?,
    range: PerfRange,
    onRange: (PerfRange) -> Unit,
    padding: PaddingValues,
    loading: Boolean,
    actions: List<ExportAction>,
    exporting: Boolean,
) {
    val ios = ios()
    // Local flag: the date range dialog is open while it is true.
    var picking by remember { mutableStateOf(false) }
    LazyColumn(
        modifier = Modifier.fillMaxSize().background(ios.grouped),
        contentPadding = PaddingValues(16.dp, 12.dp, 16.dp, padding.calculateBottomPadding() + 24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            // The medium date style of the default locale, built again each time this item
            // composes.
            val format = DateFormat.getDateInstance(DateFormat.MEDIUM)
            Group {
                // Tapping the date row opens the range picker. The end text stays blank while to
                // is 0.
                StackedRow(
                    format.format(Date(range.from)),
                    if (range.to > 0L) format.format(Date(range.to)) else "",
                ) { picking = true }
            }
        }
        // rows is not cleared when a new load starts, so the previous results stay visible under
        // the spinner until the new ones replace them.
        if (loading) {
            item { CircularProgressIndicator(color = ios.brand) }
        }
        rows?.let { list ->
            item {
                // One card per employee row; an empty list says there is nothing in the range.
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    if (list.isEmpty()) Note(stringResource(R.string.perf_none))
                    list.forEach { row -> PerformanceItem(row) }
                }
            }
        }
        if (actions.isNotEmpty()) {
            item {
                Group {
                    actions.forEach { action ->
                        StackedRow(stringResource(action.label), "") { if (!exporting) action.run() }
                    }
                }
            }
        }
    }
    if (picking) {
        // Remembered inside the if, so the state is forgotten when the dialog closes, and each
        // opening starts with no selection.
        val pickerState = rememberDateRangePickerState()
        DatePickerDialog(
            onDismissRequest = { picking = false },
            confirmButton = {
                TextButton(onClick = {
                    // The picker reports UTC midnights; moves them to the same day's local midnight.
                    fun local(utc: Long): Long {
                        // day uses the device zone and picked uses UTC. The year, month and day
                        // are read in UTC and then rebuilt locally. In a zone five hours behind
                        // UTC, a UTC midnight read locally would fall at 19:00 of the day before.
                        // Rebuilding gives local midnight of the day that was tapped.
                        val day = Calendar.getInstance()
                        val picked = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
                        picked.timeInMillis = utc
                        // clear() zeroes hour, minute, second and millisecond. set(year, month,
                        // day) alone would keep the current time of day.
                        day.clear()
                        day.set(picked.get(Calendar.YEAR), picked.get(Calendar.MONTH), picked.get(Calendar.DAY_OF_MONTH))
                        return day.timeInMillis
                    }

                    val start = pickerState.selectedStartDateMillis
                    if (start != null) {
                        val from = local(start)
                        // With only a start date chosen, the end equals the start, so the count is
                        // 1.
                        val to = local(pickerState.selectedEndDateMillis ?: start)
                        // Rounding absorbs days of 23 or 25 hours. Example: a span of three days
                        // across a clock change is 71 hours. 71/24 ≈ 2.96 rounds to 3, plus 1
                        // gives 4 inclusive days.
                        onRange(PerfRange(from, to, Math.round((to - from) / 86_400_000.0).toInt() + 1))
                    }
                    picking = false
                }) { Text(stringResource(android.R.string.ok)) }
            },
            dismissButton = {
                TextButton(onClick = { picking = false }) { Text(stringResource(android.R.string.cancel)) }
            },
        ) {
            DateRangePicker(
                state = pickerState,
                colors = DatePickerDefaults.colors(
                    selectedDayContainerColor = ios.brand,
                    dayInSelectionRangeContainerColor = ios.brand.copy(alpha = 0.2f),
                ),
            )
        }
    }
}

@Composable
fun PortsDialog(
    ports: List<Pair<String, Int>>,
    hint: String? = null,
    onDismiss: () -> Unit,
    onSave: (List<Int>) -> Unit,
) {
    // One text entry per port, in the same order as ports. The remember has no key, so a new ports
    // list passed while the dialog is open does not reset the fields.
    var values by remember { mutableStateOf(ports.map { it.second.toString() }) }
    var invalid by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                val parsed = values.map { it.toIntOrNull() }
                if (parsed.any { it == null }) invalid = true else onSave(parsed.filterNotNull())
            }) { Text(stringResource(android.R.string.ok)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(android.R.string.cancel)) }
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                ports.forEachIndexed { i, (label, _) ->
                    OutlinedTextField(
                        value = values[i],
                        onValueChange = { text ->
                            values = values.toMutableList().also { it[i] = text }
                            invalid = false
                        },
                        label = { Text(label) },
                        isError = invalid,
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    )
                }
                if (hint != null) Note(hint)
            }
        },
    )
}

@Composable
fun ProxyScreen(padding: PaddingValues, onPlans: () -> Unit) {
    val ios = ios()
    val context = LocalContext.current
    // Null while the service is missing or the proxy is not ready. Each poll can switch between
    // null and a value.
    var view by remember { mutableStateOf<ProxyView?>(null) }
    var loaded by remember { mutableStateOf(false) }
    val reload = remember { mutableIntStateOf(0) }
    var editPorts by remember { mutableStateOf(false) }
    var editUpstream by remember { mutableStateOf(false) }

    // Keyed on reload: change() bumps it, which cancels this loop and reads again at once instead
    // of waiting up to a second.
    LaunchedEffect(reload.intValue) {
        while (true) {
            view = withContext(Dispatchers.IO) {
                BridgeService.instance?.takeIf { it.proxyReady() }?.proxy?.view()
            }
            // Marks that at least one poll has finished. This lets the list tell "not read yet"
            // (blank) apart from "read and unavailable".
            loaded = true
            delay(1000)
        }
    }

    // Applies a change on a worker thread, then reloads the screen.
    fun change(action: (ProxyManager) -> Unit) {
        // When the proxy is not ready, the change is dropped without any message.
        val manager = BridgeService.instance?.takeIf { it.proxyReady() }?.proxy
        if (manager != null) {
            // The action runs off the main thread. The reload bump from that thread restarts the
            // polling effect so the edit shows on the next read.
            Thread {
                action(manager)
                reload.intValue++
            }.start()
        }
    }

    val current = view
    LazyColumn(
        contentPadding = PaddingValues(
            16.dp, padding.calculateTopPadding() + 8.dp, 16.dp, padding.calculateBottomPadding() + 24.dp
        ),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Before the first poll nothing is drawn. After it, a null view shows a single row that
        // leads to onPlans.
        if (current == null) {
            if (loaded) {
                item {
                    Group {
                        StackedRow(stringResource(R.string.proxy_unavailable), stringResource(R.string.proxy_plans), onPlans)
                    }
                }
            }
            // Leaves the list builder early, so none of the proxy items below are added.
            return@LazyColumn
        }
        item { ProxyTraffic(current.samples, current.inRate, current.inPeak, current.outRate, current.outPeak, current.totalDown, current.totalUp) }
        item { VpnLine(current.vpn, current.upstream) }
        item { Header(stringResource(R.string.proxy_ports)) }
        item {
            Group {
                // The HTTP and SOCKS rows open the same two-field dialog. The upstream row opens
                // its own one-field dialog with a hint.
                StackedRow(stringResource(R.string.proxy_http_port), current.httpPort.toString()) { editPorts = true }
                StackedRow(stringResource(R.string.proxy_socks_port), current.socksPort.toString()) { editPorts = true }
                StackedRow(stringResource(R.string.proxy_upstream_port), current.upstreamPort.toString()) {
                    editUpstream = true
                }
            }
        }
        current.failedPorts.forEach { port -> item { Note(stringResource(R.string.proxy_port_busy, port.toString()), ios.red) } }
        item {
            Group {
                StackedRow(stringResource(R.string.proxy_address), current.address, CopyClick(context, current.address, 0))
                StackedRow(stringResource(R.string.proxy_user), current.user, ProxyFieldCopy(context, current, 2))
                StackedRow(stringResource(R.string.proxy_password), current.password, ProxyFieldCopy(context, current, 3))
            }
        }
        item { Note(stringResource(R.string.proxy_copy_hint), ios.secondary) }
    }
    // The current != null check closes the dialog if a poll turns the view null while it is open.
    if (editPorts && current != null) {
        PortsDialog(
            listOf(
                stringResource(R.string.proxy_http_port) to current.httpPort,
                stringResource(R.string.proxy_socks_port) to current.socksPort,
            ),
            onDismiss = { editPorts = false },
            onSave = { ports ->
                editPorts = false
                change { it.setPorts(ports[0], ports[1]) }
            },
        )
    }
    if (editUpstream && current != null) {
        PortsDialog(
            listOf(stringResource(R.string.proxy_upstream_port) to current.upstreamPort),
            stringResource(R.string.proxy_upstream_hint),
            { editUpstream = false },
            { ports ->
                editUpstream = false
                // The single-field dialog returns one value, at index 0.
                change { it.setUpstreamPort(ports[0]) }
            },
        )
    }
}

@Composable
fun ProxyTraffic(samples: List<Pair<Long, Long>>, inRate: Long, inPeak: Long, outRate: Long, outPeak: Long, downTotal: Long, upTotal: Long) {
    val ios = ios()
    val blue = ios.brand
    val amber = ios.orange
    Group {
        Column(Modifier.padding(16.dp)) {
            Row {
                Rate(stringResource(R.string.proxy_in), inRate, inPeak, blue, Modifier.weight(1f))
                Rate(stringResource(R.string.proxy_out), outRate, outPeak, amber, Modifier.weight(1f))
            }
            // Each sample is a (received, sent) pair. It is split into two series so each gets its
            // own line.
            val ins = ArrayList<Long>()
            val outs = ArrayList<Long>()
            samples.forEach { (received, sent) ->
                ins.add(received)
                outs.add(sent)
            }
            // Both lines share one scale, so their heights can be compared. The floor of 1 keeps
            // an all-zero history from dividing by zero.
            val max = maxOf(1L, ins.maxOrNull() ?: 0L, outs.maxOrNull() ?: 0L).toFloat()
            Canvas(Modifier.fillMaxWidth().height(80.dp).padding(top = 12.dp)) {
                // Right-aligned line over a window of 60 samples.
                fun line(values: ArrayList<Long>, color: Color) {
                    // One point cannot form a segment, so a series with fewer than two samples
                    // draws nothing.
                    if (values.size < 2) return
                    // width/59 spaces 60 points from edge to edge.
                    val step = size.width / 59
                    // Fewer samples start further right. For example, 10 samples begin at width −
                    // 9·step and the newest sits at the right edge. With more than 60, leftEdge is
                    // negative and the oldest points fall off the left side.
                    val leftEdge = size.width - (values.size - 1) * step
                    val path = Path()
                    values.forEachIndexed { i, v ->
                        val x = i * step + leftEdge
                        // Canvas y grows downward, so 0 maps to the bottom edge and max to the
                        // top.
                        val y = size.height - size.height * (v / max)
                        if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
                    }
                    drawPath(path, color, style = Stroke(2.5.dp.toPx()))
                }

                line(ins, blue)
                line(outs, amber)
            }
            // The proxy_total_value format receives the download total first and the upload total
            // second.
            Text(
                "${stringResource(R.string.proxy_total)}: ${
                    stringResource(R.string.proxy_total_value, Xlsx.formatBytes(downTotal), Xlsx.formatBytes(upTotal))
                }",
                color = ios.secondary, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp),
            )
        }
    }
}

@Composable
fun Rate(label: String, perSecond: Long, peak: Long, color: Color, modifier: Modifier) {
    val ios = ios()
    Column(modifier = modifier) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(8.dp).clip(CircleShape).background(color))
            Spacer(Modifier.width(6.dp))
            Text(label, color = ios.secondary, fontSize = 13.sp)
        }
        // The current rate is formatted through Xlsx.formatBytes and then put into the per-second
        // wording.
        Text(
            stringResource(R.string.proxy_per_second, Xlsx.formatBytes(perSecond)),
            color = ios.label,
            fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold
        )
        // The peak reuses the per-second wording, nested inside the peak string.
        Text(
            stringResource(R.string.proxy_peak, stringResource(R.string.proxy_per_second, Xlsx.formatBytes(peak))),
            color = ios.secondary,
            fontSize = 12.sp
        )
    }
}

@Composable
fun RestrictedGuide(label: String, onOpen: () -> Unit, onClose: () -> Unit) {
    // Steps are shown numbered from 1 in this list order, with label put into the step that names
    // it.
    val steps = listOf(
        stringResource(R.string.restricted_step_open),
        stringResource(R.string.restricted_step_menu),
        stringResource(R.string.restricted_step_allow, label),
        stringResource(R.string.restricted_step_back)
    )
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            TextButton(onClick = onOpen) { Text(stringResource(R.string.restricted_open_settings)) }
        },
        dismissButton = {
            TextButton(onClick = onClose) { Text(stringResource(R.string.restricted_notnow)) }
        },
        title = {
            Text(stringResource(R.string.restricted_dialog_title, label), fontSize = 18.sp)
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                steps.forEachIndexed { i, step ->
                    Text("${i + 1}. $step", fontSize = 15.sp)
                }
            }
        }
    )
}

@Composable
fun StackedRow(title: String, subtitle: String, onClick: () -> Unit) {
    val ios = ios()
    // The whole row is the click target, even when the subtitle is empty.
    Column(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 20.dp, vertical = 12.dp)
    ) {
        Text(title, color = ios.label, fontSize = 17.sp)
        Text(subtitle, color = ios.secondary, fontSize = 15.sp, modifier = Modifier.padding(top = 2.dp))
    }
}

/** The update card's text: the new version, its notes, and the download. */
@Composable
fun UpdateCardBody(info: AppUpdates.Info, context: Context) {
    InEditionLanguage {
        Column(Modifier.padding(16.dp)) {
            Text(
                stringResource(R.string.update_available, info.latest ?: ""),
                color = ios().label, fontSize = 17.sp, fontWeight = FontWeight.SemiBold
            )
            info.message?.let { Note(it) }
            TextButton(onClick = { context.startActivity(AppUpdates.downloadIntent(context, info)) }) { UpdateButtonLabel() }
        }
    }
}

@Composable
fun UpdateButtonLabel() = Text(stringResource(R.string.update_download))

@Composable
fun VoicemailCard(engineOn: Boolean) {
    val context = LocalContext.current
    val store = remember { VoicemailStore(context) }
    val aiChanges by AiStore.changes.collectAsState()
    val scope = rememberCoroutineScope()
    val version = remember { mutableIntStateOf(0) }
    // Both values are read again when AiStore.changes emits or when this card bumps version after
    // its own edits.
    val on = remember(aiChanges, version.intValue) { store.on }
    // Greeting length in seconds at 16 kHz.
    val greetingSeconds = remember(aiChanges, version.intValue) { store.greeting()?.let { it.size / 16000 } }
    // Read straight from preferences on each composition and not observed, so a change appears
    // only after something else recomposes the card.
    val uplink = context.getSharedPreferences("bridge", Context.MODE_PRIVATE).getString("uplink", null)
    // An engine that is off takes priority over a missing uplink, so only one reason is ever
    // shown.
    val blocked = if (!engineOn) {
        "engine"
    } else if (uplink == "none" || uplink == "unlikely") {
        "no_uplink"
    } else {
        null
    }
    var error by remember { mutableStateOf<String?>(null) }
    var recording by remember { mutableStateOf(false) }
    val elapsed = remember { mutableIntStateOf(0) }
    val failed = stringResource(R.string.vm_greeting_failed)
    val silent = stringResource(R.string.vm_greeting_silent)
    val micDenied = stringResource(R.string.vm_mic_denied)

    // Bumps this card's version, signals every AiStore.changes collector, and asks a running
    // service to reload voicemail on its bridge executor.
    fun changed() {
        version.intValue++
        AiStore.changes.value = AiStore.changes.value + 1
        BridgeService.instance?.let { service -> service.bridge.execute { service.reloadVoicemail() } }
    }

    // GetContent returns null when the user backs out, which leaves everything unchanged.
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            scope.launch {
                // The import runs on the IO dispatcher. A false result shows the failure note
                // instead of saving.
                val ok = withContext(Dispatchers.IO) { store.importGreeting(context, uri) }
                if (ok) changed() else error = failed
            }
        }
    }
    // A granted permission sets recording, which starts the LaunchedEffect below. A denial shows
    // the mic note.
    val micLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) recording = true else error = micDenied
    }
    // Keyed on recording. Stop sets it to false, which cancels the running recording and restarts
    // this effect, which then returns at once.
    LaunchedEffect(recording) {
        if (!recording) return@LaunchedEffect
        elapsed.intValue = 0
        val greeting = try {
            // The callback updates elapsed, so the note shows the running seconds.
            store.record { seconds -> elapsed.intValue = seconds }
        } catch (e: SecurityException) {
            error = micDenied
            null
        }
        // Reset after record returns, whether it returned normally or through the
        // SecurityException path.
        recording = false
        if (greeting == null) return@LaunchedEffect
        // A take whose samples are all zero counts as silence. It is reported and not saved.
        if (greeting.all { it == 0.toShort() }) {
            error = silent
        } else {
            store.saveGreeting(greeting)
            changed()
        }
    }
    Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.vm_title), Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                // The switch shows off and is disabled while blocked, even if the stored setting
                // is on. A toggle writes the store and then runs changed().
                Switch(
                    checked = on && blocked == null,
                    onCheckedChange = {
                        store.on = it
                        changed()
                    },
                    enabled = blocked == null,
                )
            }
            when (blocked) {
                "engine" -> Note(stringResource(R.string.vm_needs_engine))
                "no_uplink" -> Note(stringResource(R.string.vm_no_uplink))
            }
            // Recording progress takes priority over the saved greeting length, which takes
            // priority over the no-greeting text.
            Note(
                if (recording) {
                    stringResource(R.string.vm_recording, elapsed.intValue)
                } else if (greetingSeconds != null) {
                    stringResource(R.string.vm_greeting_length, greetingSeconds)
                } else {
                    stringResource(R.string.vm_greeting_none)
                }
            )
            error?.let { Note(it, MaterialTheme.colorScheme.error) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The same button starts and stops. Starting always goes through the permission
                // request, and the granted callback is what begins recording.
                TextButton(onClick = {
                    if (recording) {
                        recording = false
                    } else {
                        error = null
                        micLauncher.launch(Manifest.permission.RECORD_AUDIO)
                    }
                }) { Text(stringResource(if (recording) R.string.vm_stop else R.string.vm_record)) }
                // Clears any old error and opens a picker limited to audio types.
                TextButton(onClick = {
                    error = null
                    importLauncher.launch("audio/*")
                }) { Text(stringResource(R.string.vm_import)) }
            }
        }
    }
}

@Composable
fun VpnLine(vpn: ProxyManager.Vpn, overThisApp: Boolean) {
    val ios = ios()
    // Traffic through this app's upstream wins over any VPN state, then THROUGH, SKIPS and the
    // default in that order.
    val (color, text) = when {
        overThisApp -> ios.green to stringResource(R.string.proxy_upstream_switch)
        vpn == ProxyManager.Vpn.THROUGH -> ios.green to stringResource(R.string.proxy_vpn_through)
        vpn == ProxyManager.Vpn.SKIPS -> ios.orange to stringResource(R.string.proxy_vpn_skips)
        else -> ios.secondary to stringResource(R.string.proxy_vpn_none)
    }
    Column(modifier = Modifier.padding(horizontal = 4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(10.dp).clip(CircleShape).background(color))
            Spacer(Modifier.width(8.dp))
            Text(text, color = ios.label, fontSize = 15.sp, fontWeight = FontWeight.Medium)
        }
        // The extra detail appears only for SKIPS, and only when the upstream case has not already
        // taken over.
        if (vpn == ProxyManager.Vpn.SKIPS && !overThisApp) {
            Text(
                stringResource(R.string.proxy_vpn_skips_detail), color = ios.secondary, fontSize = 13.sp,
                lineHeight = 18.sp, modifier = Modifier.padding(top = 4.dp)
            )
        }
    }
}

/**
 * Below 90 s the value is shown in rounded seconds: 89.6 gives 90 seconds. From 90 up it is
 * rounded minutes: 90 gives 1.5, which rounds to 2, and 150 gives 2.5, which rounds to 3.
 */
@Composable
private fun seconds(value: Double): String =
    if (value < 90.0) {
        stringResource(R.string.perf_seconds, Math.round(value).toInt())
    } else {
        stringResource(R.string.perf_minutes, Math.round(value / 60).toInt())
    }

/**
 * Puts the text on the clipboard as plain text with the label "proxy", then confirms with a short
 * toast.
 */
fun copy(context: Context, text: String) {
    context.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText("proxy", text))
    Toast.makeText(context, R.string.proxy_copied, Toast.LENGTH_SHORT).show()
}

/**
 * A path means success and takes priority over error. Known error codes map to their own messages,
 * and any other code, including null, falls back to the generic failure text.
 */
fun exportToast(context: Context, path: String?, error: String?) {
    val text = if (path != null) {
        context.getString(R.string.export_saved, path)
    } else {
        context.getString(
            when (error) {
                "too_big" -> R.string.export_too_big
                "permission" -> R.string.export_permission
                "empty" -> R.string.export_empty
                "space" -> R.string.export_space
                else -> R.string.export_failed
            }
        )
    }
    // The long duration leaves time to read the saved path.
    Toast.makeText(context, text, Toast.LENGTH_LONG).show()
}

/** One proxy snapshot for the screen: per-second (received, sent) samples, rates, totals, ports and login. */
data class ProxyView(
    val samples: List<Pair<Long, Long>>,
    val inRate: Long,
    val inPeak: Long,
    val outRate: Long,
    val outPeak: Long,
    val vpn: ProxyManager.Vpn,
    /** Traffic leaves through this app's upstream switch. */
    val upstream: Boolean,
    val httpPort: Int,
    val socksPort: Int,
    val upstreamPort: Int,
    val address: String,
    val user: String,
    val password: String,
    /** Bytes received and sent since the proxy started. */
    val totalDown: Long,
    val totalUp: Long,
    /** Ports another program holds, so the proxy could not open them. */
    val failedPorts: List<Int>,
)

/** A date range: local midnights [from] and [to] (0 = open end) and its inclusive day count. */
data class PerfRange(val from: Long, val to: Long, val days: Int)

/** One export row: its label, its icon and what it runs. */
class ExportAction(val label: Int, val icon: ImageVector, val run: () -> Unit)

/**
 * One employee's card: the device or name as title, then calls, missed calls (red), pick-up
 * average, texts with the reply average, transfers and the survey score.
 */
@Composable
fun PerformanceItem(row: PerfRow) {
    val ios = ios()
    @Composable
    fun line(text: String) = Text(text, color = ios.secondary, fontSize = 14.sp)
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(ios.card).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        val title = when (row.device) {
            "phone" -> stringResource(R.string.perf_phone)
            "voicemail" -> stringResource(R.string.perf_voicemail)
            else -> row.name.orEmpty().ifEmpty { row.device }
        }
        Text(title, color = ios.label, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        line(stringResource(R.string.perf_calls, row.answered, row.dialed, DateUtils.formatElapsedTime(row.talkSeconds)))
        if (row.missedRang > 0) Text(stringResource(R.string.perf_missed, row.missedRang), color = ios.red, fontSize = 14.sp)
        row.pickAvg?.let { line(stringResource(R.string.perf_pick, seconds(it))) }
        if (row.smsSent > 0) {
            val reply = row.replyAvg?.let { stringResource(R.string.perf_reply, seconds(it)) }
            line(stringResource(R.string.perf_sms, row.smsSent) + (reply ?: ""))
        }
        if (row.transfersOut + row.transfersIn > 0) line(stringResource(R.string.perf_transfers, row.transfersOut, row.transfersIn))
        row.surveyAvg?.let {
            line(stringResource(R.string.perf_survey, String.format(Locale.getDefault(), "%.1f", it), row.surveyN))
        }
    }
}
