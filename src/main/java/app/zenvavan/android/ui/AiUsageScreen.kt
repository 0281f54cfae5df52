/*
 * The AI usage page, from the store's usage report (AiStore.usageReport): the period (today, 7 or
 * 30 days), the totals of that period summed from the per-day series (requests, tokens in and out,
 * cost and requests without a price), then the breakdowns by who, by kind and by model, and the
 * most recent uses. No report gives the empty card.
 */
package app.zenvavan.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.zenvavan.android.ai.AiStore
import app.zenvavan.android.client.GroupRow
import app.zenvavan.android.client.RowDivider
import app.zenvavan.android.client.ios
import app.zenvavan.android.global.R
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Loads the usage report again whenever AiStore.changes moves, and hands it, with whether a load
 * has finished, to AiUsageView.
 */
@Composable
fun AiUsageScreen(padding: PaddingValues) {
    val context = LocalContext.current
    val store = remember { AiStore(context) }
    // The loader writes the report into the usage state, and leaves it null when there is none.
    val loader = remember { LocalAiSettingsLoader(store) }
    val ver by AiStore.changes.collectAsState()
    val usage = remember { mutableStateOf<JSONObject?>(null) }
    // Set only after a load returns, so a null report before then draws nothing instead of the
    // empty card.
    var loaded by remember { mutableStateOf(false) }
    LaunchedEffect(ver) {
        loader.loadUsageReport(usage)
        loaded = true
    }
    AiUsageView(usage.value, loaded, padding)
}

/** The report itself; [loaded] tells a missing report from one not read yet. */
@Composable
fun AiUsageView(usage: JSONObject?, loaded: Boolean, padding: PaddingValues) {
    val colors = ios()
    // The selected period in days, starting at 1 for today; it lives only as long as this view.
    val days = remember { mutableIntStateOf(1) }
    // Formatted once, with US locale digits, so it can be compared with each entry's "day" string.
    val today = remember { SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date()) }
    LazyColumn(
        contentPadding = PaddingValues(16.dp, padding.calculateTopPadding() + 8.dp, 16.dp, padding.calculateBottomPadding() + 24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // With no report, the empty card shows only once a load has finished; before that the list
        // stays blank.
        if (usage == null) {
            if (loaded) item { EmptyCard() }
            return@LazyColumn
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each chip sets the period to its number of days, and the chip whose number
                // matches is the selected one.
                listOf(1 to R.string.ai_usage_today, 7 to R.string.ai_usage_week, 30 to R.string.ai_usage_month).forEach { (n, label) ->
                    FilterChip(selected = days.intValue == n, onClick = { days.intValue = n }, label = { Text(stringResource(label)) })
                }
            }
        }
        item {
            // The first N days of the series; for today only the entry dated today counts.
            val series = usage.optJSONArray("days") ?: JSONArray()
            // Entries that are not objects are dropped, and the first N that remain are kept. For
            // example with 7 days and 10 entries only the first 7 count.
            var entries = (0 until series.length()).mapNotNull { series.optJSONObject(it) }.take(days.intValue)
            // For today only the first entry can count, and only when it is dated today. If it is
            // dated yesterday, every total below shows 0.
            if (days.intValue == 1) entries = entries.filter { it.optString("day") == today }
            Group {
                // Missing fields count as 0 in every sum.
                GroupRow(stringResource(R.string.ai_usage_requests), entries.sumOf { it.optInt("n") }.toString())
                RowDivider()
                GroupRow(stringResource(R.string.ai_usage_tokens_in), entries.sumOf { it.optLong("in") }.toString())
                RowDivider()
                GroupRow(stringResource(R.string.ai_usage_tokens_out), entries.sumOf { it.optLong("out") }.toString())
                RowDivider()
                // Costs are summed with missing ones as 0.0 and shown with four decimals in the
                // device's locale.
                GroupRow(
                    stringResource(R.string.ai_usage_cost),
                    String.format(Locale.getDefault(), "%.4f", entries.sumOf { it.optDouble("cost", 0.0) }),
                )
                // The unpriced row appears, in orange, only when at least one request had no
                // price.
                val unpriced = entries.sumOf { it.optInt("unpriced") }
                if (unpriced > 0) {
                    RowDivider()
                    GroupRow(stringResource(R.string.ai_usage_unpriced), unpriced.toString(), color = colors.orange)
                }
            }
        }
        // Each breakdown names its title, the report array it reads and the field inside each row
        // that labels the row.
        for ((title, field, key) in listOf(
            Triple(R.string.ai_usage_by_who, "by_who", "who"),
            Triple(R.string.ai_usage_by_kind, "by_kind", "kind"),
            Triple(R.string.ai_usage_by_model, "by_model", "model"),
        )) {
            val rows = usage.optJSONArray(field) ?: JSONArray()
            // A missing or empty array drops that breakdown entirely, header included.
            if (rows.length() == 0) continue
            item { Header(stringResource(title)) }
            item {
                Group {
                    for (i in 0 until rows.length()) {
                        // Entries that are not objects are skipped.
                        val row = rows.optJSONObject(i) ?: continue
                        if (i > 0) RowDivider()
                        // The row's label comes from its key field; the value is its request count
                        // and its cost to four decimals.
                        GroupRow(
                            row.optString(key),
                            stringResource(R.string.ai_usage_row, row.optInt("n"), String.format(Locale.getDefault(), "%.4f", row.optDouble("cost", 0.0))),
                        )
                    }
                }
            }
        }
        // A missing "recent" array counts as empty, which hides the section.
        val recent = usage.optJSONArray("recent") ?: JSONArray()
        if (recent.length() > 0) {
            item { AiListLabels(colors, 7)(this) }
            item {
                Group {
                    for (i in 0 until recent.length()) {
                        val use = recent.optJSONObject(i) ?: continue
                        if (i > 0) RowDivider()
                        val time = use.optLong("time")
                        // The label joins who and kind with " · " and drops empty parts, so who
                        // "a" with an empty kind gives "a". The value is the time as MM-dd HH:mm
                        // when it is positive, else the model.
                        GroupRow(
                            listOf(use.optString("who"), use.optString("kind")).filter { it.isNotEmpty() }.joinToString(" · "),
                            if (time > 0) SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(Date(time)) else use.optString("model"),
                        )
                    }
                }
            }
        }
    }
}
