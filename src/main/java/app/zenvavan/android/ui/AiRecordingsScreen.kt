/*
 * Builds the recordings screen: a list of stored recordings with one-at-a-time playback, delete
 * confirmation, report viewing and making and, when Trace reports a plan limit above zero, export actions and
 * search. AiRecordingsScreen owns all state and side effects: it loads pages from AiStore, keeps
 * the single MediaPlayer and starts exports. It hands data and callbacks down to RecordingsView,
 * which only renders them and holds dialog and text-field state. A reload happens whenever the
 * reload counter, the AiStore.changes version or the search value changes, and always starts again
 * from offset 0. roomText formats every size shown, taking megabyte counts.
 */
package app.zenvavan.android.ui

import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FolderZip
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.TableView
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tracing.Trace
import app.zenvavan.android.BridgeService
import app.zenvavan.android.BridgeServiceLambda122
import app.zenvavan.android.ReportAnswer
import app.zenvavan.android.ai.AiDevice
import app.zenvavan.android.ai.AiRecording
import app.zenvavan.android.ai.AiStore
import app.zenvavan.android.ai.RecSearch
import app.zenvavan.android.client.ios
import app.zenvavan.android.global.R
import java.util.Locale

/** Record segment sizes: 500 MB, then 1 GB to 10 GB in 512 MB steps. */
val RECORD_STEPS = listOf(500) + (2..20).map { it * 512 }

/**
 * Recordings screen: searchable list of recordings with playback, deletion and, when a plan is active,
 * export actions.
 */
@Composable
fun AiRecordingsScreen(padding: PaddingValues) {
    val ctx = LocalContext.current
    // The store is remembered once per composition so the paging and delete calls below all go
    // through the same instance.
    val store = remember { AiStore(ctx) }
    // Any change published on AiStore.changes bumps this version, which re-runs the load effect
    // and re-reads the segment size.
    val ver by AiStore.changes.collectAsState()

    // Null means no page is loaded yet, and nothing is listed; an empty list instead shows the
    // empty card.
    var recordings by remember { mutableStateOf<List<AiRecording>?>(null) }
    var loading by remember { mutableStateOf(false) }
    var totalMb by remember { mutableStateOf(0L) }
    // Bumped to force the list to reload
    var reload by remember { mutableIntStateOf(0) }
    var hasMore by remember { mutableStateOf(false) }
    val searchState = remember { mutableStateOf(RecSearch()) }
    var search by searchState

    // This is keyed on ver, so a store change refreshes the segment size without waiting for
    // another recomposition trigger.
    val recordMb = remember(ver) { store.getBiz().recordMb }
    // This is read on every recomposition, so the export, search and device options appear or
    // vanish as soon as the plan limit changes.
    val planActive = Trace.planLimit() > 0
    // Devices offered for export; empty without an active plan
    val devices = remember(planActive) {
        if (planActive) Trace.aiBackupOptions().filterIsInstance<AiDevice>().map { it.id to it.name } else emptyList()
    }

    // Any change in reload, ver or search restarts this, which replaces the whole list with the
    // first page at offset 0. Pages added through onMore are dropped at that point.
    LaunchedEffect(reload, ver, search) {
        loading = true
        val page = store.recordings(search, 0)
        recordings = page.items
        totalMb = page.totalMb
        hasMore = page.hasMore
        loading = false
    }

    // This holds the playing recording's name and its player. The player is null when creating or
    // starting it failed, yet the name is still set, so the button shows Stop until it is tapped.
    val playingState = remember { mutableStateOf<Pair<String, MediaPlayer?>?>(null) }
    var playing by playingState

    // Stop and release are wrapped so that a player in a bad state cannot throw here. The playing
    // state is cleared either way.
    fun stop() {
        playing?.second?.let { player ->
            runCatching {
                player.stop(); player.release()
            }
        }
        playing = null
    }

    // Release the player when leaving the screen
    DisposableEffect(Unit) {
        // Leaving the screen releases the player; without this the audio would keep playing after
        // navigation.
        onDispose { stop() }
    }

    val exporting = remember { mutableStateOf(false) }

    // This is null without a plan, which hides the search card. Clearing recordings first blanks
    // the list, so old results are not shown while the new search loads.
    val onSearch: ((RecSearch) -> Unit)? = if (planActive) remember {
        { s: RecSearch ->
            recordings = null
            search = s
        }
    } else null

    // Each action passes a kind string to export; the current search range and the device language
    // go along with it.
    val actions = if (planActive) listOf(
        ExportAction(R.string.export_excel, Icons.Filled.TableView, ExportStart(exporting, searchState, ctx, 1)),
        ExportAction(R.string.export_audio, Icons.Filled.FolderZip, ExportStart(exporting, searchState, ctx, 2)),
    ) else emptyList()

    // Nothing is added to the list here; it only receives values and callbacks.
    RecordingsView(
        recordings = recordings,
        loading = loading,
        totalMb = totalMb,
        recordMb = recordMb,
        padding = padding,
        showExport = planActive,
        hasMore = hasMore,
        search = search,
        onSearch = onSearch,
        devices = devices,
        actions = actions,
        exporting = exporting.value,
        onRoom = { room ->
            store.selectRoom(room); reload++
        },
        onMore = {
            loading = true
            val page = store.recordings(search, recordings?.size ?: 0)
            recordings = recordings.orEmpty() + page.items
            hasMore = page.hasMore
            loading = false
        },
        onDelete = { name ->
            if (playing?.first == name) stop()
            store.deleteRec(name); reload++
        },
        onReport = { _, _, _ -> reload++ },
        playSlot = { id, seconds ->
            val isPlaying = playing?.first == id
            PlayButton(id, seconds, isPlaying) {
                // Tapping the playing recording again stops it
                if (isPlaying) stop()
                else {
                    // The current player is stopped before a new one is created, so at most one
                    // MediaPlayer exists at a time.
                    stop()
                    // prepare runs synchronously on this thread before start. Any exception along
                    // the way yields a null player rather than a crash.
                    var created: MediaPlayer? = null
                    val player = runCatching {
                        MediaPlayer().also { created = it }.apply {
                            setDataSource(store.fileUri(id))
                            // A recording played to its end shows Play again.
                            setOnCompletionListener(MediaCompletionListener(id, playingState, ::stop))
                            prepare()
                            start()
                        }
                    }.onFailure { runCatching { created?.release() } }.getOrNull()
                    // The id is recorded even with a null player, which marks this row as the
                    // active one.
                    playing = id to player
                }
            }
        },
    )
}

/**
 * Shows the duration as minutes and zero-padded seconds, so 125 seconds becomes 2:05; while
 * playing it shows the stop label instead.
 */
@Composable
fun PlayButton(id: String, seconds: Int, playing: Boolean, onClick: () -> Unit) {
    val colors = ios()
    Row(
        Modifier
            .clip(CircleShape)
            .background(colors.fill)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            if (playing) Icons.Filled.Stop else Icons.Filled.PlayArrow,
            contentDescription = null,
            Modifier.size(20.dp),
            tint = colors.brand,
        )
        Spacer(Modifier.width(6.dp))
        Text(
            if (playing) stringResource(R.string.rec_stop)
            else stringResource(R.string.rec_play, String.format("%d:%02d", seconds / 60, seconds % 60)),
            color = colors.label,
            fontSize = 14.sp,
        )
    }
}

/**
 * This only shows the report text; RecordingsView clears pendingReport through onDismiss.
 */
@Composable
internal fun RecordingReportDialog(report: ShownReport, onDismiss: () -> Unit) {
    val colors = ios()
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.done)) } },
        title = { Text(stringResource(R.string.rec_report)) },
        text = {
            if (!report.done) LinearProgressIndicator()
            else Text(report.text ?: report.error.orEmpty(), color = colors.label, fontSize = 14.sp)
        },
    )
}

/**
 * The query text and the device index are hoisted to the caller, so they survive this item
 * scrolling out of the LazyColumn.
 */
@Composable
fun RecordingsSearch(
    search: RecSearch,
    onSearch: (RecSearch) -> Unit,
    devices: List<Pair<String, String>>,
    q: String,
    onQ: (String) -> Unit,
    deviceIndex: Int,
    onDevice: (Int) -> Unit,
) {
    val colors = ios()
    // The effect below reads the latest search through this state without restarting when search
    // changes. Only a change of q restarts it.
    val searchState = rememberUpdatedState(search)

    // Apply the typed query to the current search
    LaunchedEffect(q) {
        // The check prevents a redundant search when q already matches, for example right after
        // Cancel resets both to the defaults.
        if (q != searchState.value.q) onSearch(searchState.value.copy(q = q))
    }

    Group {
        OutlinedTextField(
            value = q,
            onValueChange = onQ,
            singleLine = true,
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
        )
        // Tapping another name reports its index through onDevice; the highlighted entry follows
        // deviceIndex.
        if (devices.isNotEmpty()) Row(Modifier.padding(horizontal = 12.dp)) {
            devices.forEachIndexed { index, (_, name) ->
                Text(
                    name,
                    color = if (index == deviceIndex) colors.brand else colors.label,
                    fontSize = 14.sp,
                    modifier = Modifier
                        .clickable(onClick = IntChangeAction(index, deviceIndex, onDevice))
                        .padding(8.dp),
                )
            }
        }
        // Cancel appears only when the search differs from a fresh RecSearch(). It clears the
        // typed text and restores the default search together, so the effect above sees matching
        // values and does not search again.
        if (search != RecSearch()) TextButton(onClick = {
            onQ(""); onSearch(RecSearch())
        }) { Text(stringResource(R.string.cancel), color = colors.brand) }
    }
}

/**
 * Keeps only UI state here: pending dialogs, the query text and the device index. Loading,
 * deleting and playback are all left to the callbacks.
 */
@Composable
internal fun RecordingsView(
    recordings: List<AiRecording>?,
    loading: Boolean,
    totalMb: Long,
    recordMb: Int,
    padding: PaddingValues,
    showExport: Boolean,
    hasMore: Boolean,
    search: RecSearch,
    onSearch: ((RecSearch) -> Unit)?,
    devices: List<Pair<String, String>>,
    actions: List<ExportAction>,
    exporting: Boolean,
    onRoom: (String) -> Unit,
    onMore: () -> Unit,
    onDelete: (String) -> Unit,
    onReport: (String, ShownReport, Boolean) -> Unit,
    playSlot: @Composable (String, Int) -> Unit,
    onItem: (String, Int, Long) -> Unit = { _, _, _ -> },
) {
    val colors = ios()
    var pendingDelete by remember { mutableStateOf<String?>(null) }
    val pendingReportState = remember { mutableStateOf<ShownReport?>(null) }
    var pendingReport by pendingReportState
    // This maps error codes to display text; an unknown code falls back to the raw code string.
    val errorTexts = aiErrorTexts(true)
    // The query text is seeded from search.q once and then tracks only typing or Cancel.
    var q by remember { mutableStateOf(search.q) }
    var deviceIndex by remember { mutableIntStateOf(0) }

    LazyColumn(
        Modifier
            .fillMaxSize()
            .background(colors.grouped),
        contentPadding = PaddingValues(16.dp, 12.dp, 16.dp, padding.calculateBottomPadding() + 24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Rows stay visible while an export runs but ignore taps until exporting is false.
        if (showExport && actions.isNotEmpty()) item {
            Group {
                actions.forEach { action ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable(enabled = !exporting, onClick = action.run)
                            .padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(action.icon, contentDescription = null, Modifier.size(20.dp), tint = colors.brand)
                        Spacer(Modifier.width(10.dp))
                        Text(stringResource(action.label), color = colors.label, fontSize = 15.sp)
                    }
                }
            }
        }
        if (onSearch != null) item {
            RecordingsSearchContent(search, onSearch, devices, q, TruncateToHundredListener { q = it }, deviceIndex, { deviceIndex = it })()
        }
        // Total recording size, segment size and destination folders
        item {
            // Both sizes go through roomText, so 500 reads as 500 MB and 1536 as 1.5 GB.
            Group {
                Row(Modifier.padding(12.dp)) {
                    Text(stringResource(R.string.sec_other_record), color = colors.label, fontSize = 15.sp)
                    Spacer(Modifier.weight(1f))
                    Text(roomText(totalMb), color = colors.secondary, fontSize = 15.sp)
                }
                Row(Modifier.padding(12.dp)) {
                    Text(stringResource(R.string.sec_record_slice), color = colors.label, fontSize = 15.sp)
                    Spacer(Modifier.weight(1f))
                    Text(roomText(recordMb.toLong()), color = colors.secondary, fontSize = 15.sp)
                }
                Row(Modifier.padding(horizontal = 12.dp)) {
                    // Tapping a folder hands its key to onRoom, and in this screen that also
                    // forces a reload.
                    aiBuiltinFolders().forEach { (key, label) ->
                        Text(
                            label,
                            color = colors.brand,
                            fontSize = 14.sp,
                            modifier = Modifier
                                .clickable { onRoom(key) }
                                .padding(8.dp),
                        )
                    }
                }
            }
        }
        val list = recordings
        // Null renders no rows, and an empty list renders the empty card.
        if (list != null && list.isEmpty()) item {
            EmptyCard()
        }
        else if (list != null) {
            // Rows are keyed by name, so names must be unique within the list, because Compose
            // rejects duplicate keys in a lazy list.
            items(list, key = { it.name }) { rec ->
                Column(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(16.dp))
                        .background(colors.card)
                        .clickable { onItem(rec.name, rec.seconds, rec.sizeMb) }
                        .padding(14.dp)) {
                    Text(rec.name, color = colors.label, fontSize = 15.sp, maxLines = 1)
                    Text(roomText(rec.sizeMb), color = colors.secondary, fontSize = 12.sp)
                    rec.error?.let { error ->
                        Text(errorTexts[error] ?: error, color = colors.red, fontSize = 12.sp)
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        playSlot(rec.name, rec.seconds)
                        Spacer(Modifier.weight(1f))
                        // A recording that carries a report opens it in the dialog and calls
                        // onReport with true, which in this screen triggers a reload; any other
                        // has its report made.
                        rec.report?.let { report ->
                            TextButton(onClick = {
                                pendingReport = report
                                onReport(rec.name, report, true)
                            }) { Text(stringResource(R.string.rec_report), color = colors.brand) }
                        } ?: TextButton(onClick = {
                            // The service's AI makes it (BridgeServiceLambda122); it fills the
                            // dialog when it comes (ReportAnswer).
                            pendingReport = ShownReport(rec.name, null, null, null, false, false)
                            val done = ReportAnswer(rec.name, pendingReportState, errorTexts, 2)
                            BridgeService.instance?.let { service ->
                                service.aiRuns.execute(BridgeServiceLambda122(service, rec.name, true, Handler(Looper.getMainLooper()), done))
                            } ?: done(null, null, "off")
                        }) { Text(stringResource(R.string.rec_make_report), color = colors.brand) }
                        // Deleting goes through a confirmation dialog; only the confirm button
                        // calls onDelete, which also stops playback of that recording.
                        TextButton(onClick = { pendingDelete = rec.name }) {
                            Text(stringResource(R.string.delete), color = colors.red)
                        }
                    }
                }
            }
        }
        if (hasMore) item {
            // The button is disabled while loading, so a second tap cannot request the same offset
            // twice.
            TextButton(onClick = onMore, enabled = !loading) {
                Text(stringResource(R.string.rec_more), color = colors.brand)
            }
        }
    }

    // The dialogs sit outside the LazyColumn, so they are not tied to any list item staying
    // composed.
    pendingReport?.let { report ->
        RecordingReportDialog(report, onDismiss = { pendingReport = null })
    }
    pendingDelete?.let { name ->
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            confirmButton = {
                TextButton(onClick = {
                    onDelete(name); pendingDelete = null
                }) { Text(stringResource(R.string.delete), color = colors.red) }
            },
            dismissButton = {
                TextButton(onClick = { pendingDelete = null }) {
                    Text(stringResource(R.string.cancel))
                }
            },
            title = { Text(stringResource(R.string.item_delete)) },
        )
    }
}

/**
 * The input is a megabyte count: below 1024 it prints as MB, otherwise it is divided by 1024 with
 * one decimal. For example, 2048 gives 2.0 GB, trimmed to 2 GB. Locale.US keeps the decimal point
 * a dot, so the trimming match works in every locale.
 */
fun roomText(bytes: Long): String = if (bytes < 1 shl 10) "$bytes MB"
else String.format(Locale.US, "%.1f GB", bytes / 1024.0).replace(".0 GB", " GB")
