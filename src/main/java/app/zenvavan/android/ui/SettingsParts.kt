/*
 * Pieces the settings screens use: the accent colour, the test tags, a tap-to-copy text and the
 * audio pipeline panel of the advanced page. The panel reads the engine's diagnostics reports
 * (BridgeService.DIAG as AppState copies it): the newest probe says what the phone offers for call
 * audio, and each test report says how one capture or inject method did.
 */
package app.zenvavan.android.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zenvavan.android.client.RowDivider
import app.zenvavan.android.client.ios
import app.zenvavan.android.global.R
import org.json.JSONObject

/** Test tags of the settings layout, so UI tests can find its controls. */
object SettingsLayoutTags {
    const val SetupGuideTestPairButton = "setup_guide_test_pair"
}

/** The brand colour of the current palette, used for the settings' accents. */
@Composable
fun accentColor(): Color = ios().brand

/** Monospaced text that puts itself on the clipboard when tapped. */
@Composable
fun CopyText(text: String, color: Color) {
    val context = LocalContext.current
    Text(
        text,
        color = color,
        fontSize = 17.sp,
        fontFamily = FontFamily.Monospace,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.clickable {
            context.getSystemService(ClipboardManager::class.java)
                ?.setPrimaryClip(ClipData.newPlainText("code", text))
            Toast.makeText(context, R.string.copied, Toast.LENGTH_SHORT).show()
        },
    )
}

/**
 * The audio pipeline: the newest engine probe, the newest result of every tested method, and the
 * test, report and command buttons. [onExtra] adds the audio research button when set.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun PipelinePanel(
    diag: List<JSONObject>,
    onTestCapture: () -> Unit,
    onTestInject: () -> Unit,
    onShareReport: () -> Unit,
    onCopyAdb: () -> Unit,
    onExtra: (() -> Unit)?,
) {
    val colors = ios()
    val probe = diag.lastOrNull { !it.has("test") }
    // A later result of the same test and method replaces an earlier one.
    val tests = diag.filter { it.has("test") && it.optString("test") != "research" }
        .associateBy { it.optString("test") + "/" + it.optString("method") }.values
    Group {
        Column(Modifier.padding(horizontal = 20.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            if (probe == null) {
                Text(stringResource(R.string.diag_no_probe), color = colors.secondary, fontSize = 15.sp)
            } else {
                Text(probe.optString("device"), color = colors.label, fontSize = 17.sp)
                Text(
                    stringResource(
                        R.string.diag_probe,
                        probe.optBoolean("telephonyOutput").toString(),
                        probe.opt("interceptable")?.toString() ?: "-",
                        probe.optBoolean("rootIncall").toString(),
                    ),
                    color = colors.secondary, fontSize = 13.sp, lineHeight = 18.sp,
                )
            }
        }
        tests.forEach { t ->
            RowDivider()
            val db = if (t.has("rmsDb")) " (${t.optDouble("rmsDb")} dB)" else ""
            Text(
                "${t.optString("test")} · ${t.optString("method")}: ${t.optString("result")}$db",
                color = colors.label, fontSize = 15.sp,
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 10.dp),
            )
        }
        RowDivider()
        FlowRow(
            Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            OutlinedButton(onClick = onTestCapture, content = SettingsTexts.lambda4)
            OutlinedButton(onClick = onTestInject, content = SettingsTexts.lambda5)
            OutlinedButton(onClick = onShareReport) { Text(stringResource(R.string.diag_share_report)) }
            OutlinedButton(onClick = onCopyAdb) { Text(stringResource(R.string.diag_copy_adb)) }
            if (onExtra != null) OutlinedButton(onClick = onExtra) { Text(stringResource(R.string.diag_research)) }
        }
    }
}
