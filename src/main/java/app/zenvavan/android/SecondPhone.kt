/*
 * The client role: the phone that is not the bridge. RoleChooser asks which role this phone takes;
 * App is the client's plain screen: the calls the in-call service (CompanionCalls) sees, the app
 * language and a way back to the bridge role. changed() is what CompanionCalls calls on every call
 * change: it bumps the screen's version and hands the change on to CompanionCalls.onChange.
 */
package app.zenvavan.android

import android.telecom.Call
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zenvavan.android.client.ios
import app.zenvavan.android.global.R
import app.zenvavan.android.ui.Group
import app.zenvavan.android.ui.ZenvavanTheme
import org.json.JSONArray

object SecondPhone {
    /** Bumped on every call change, so the client screen reads CompanionCalls again. */
    private var version by mutableIntStateOf(0)

    /** Called by CompanionCalls whenever a call is added, removed or changes state, or it unbinds. */
    fun changed() {
        version++
        CompanionCalls.onChange?.invoke()
    }

    /** The log lines about call audio and the engine, newest 100 at most, for a report. */
    fun callAudioLines(lines: List<String>): JSONArray =
        JSONArray(lines.filter { it.contains("audio", ignoreCase = true) || it.contains("engine", ignoreCase = true) }.takeLast(100))

    /** First start: this phone is the bridge (with the SIM), or a client of another bridge. */
    @Composable
    fun RoleChooser(onBridge: () -> Unit, onClient: () -> Unit) {
        ZenvavanTheme {
            val colors = ios()
            Column(
                Modifier.fillMaxSize().background(colors.grouped).safeDrawingPadding().padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(stringResource(R.string.role_title), color = colors.label, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
                Text(stringResource(R.string.role_bridge_detail), color = colors.secondary, fontSize = 15.sp)
                Button(onClick = onBridge, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.role_bridge)) }
                Text(stringResource(R.string.role_client_detail), color = colors.secondary, fontSize = 15.sp)
                OutlinedButton(onClick = onClient, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.role_client)) }
            }
        }
    }

    /** The client's screen: live calls, the language, and the switch back to the bridge role. */
    @Composable
    fun App(setLanguage: (String) -> Unit, useAsBridge: () -> Unit) {
        ZenvavanTheme {
            val colors = ios()
            val seen = version
            val calls = remember(seen) { CompanionCalls.live.toList() }
            Column(
                Modifier.fillMaxSize().background(colors.grouped).safeDrawingPadding()
                    .verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(stringResource(R.string.client_title), color = colors.label, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
                Text(
                    stringResource(if (CompanionCalls.bound) R.string.client_calls_on else R.string.client_calls_off),
                    color = colors.secondary, fontSize = 15.sp,
                )
                Group {
                    if (calls.isEmpty()) {
                        Text(stringResource(R.string.client_no_calls), color = colors.secondary, fontSize = 15.sp,
                            modifier = Modifier.padding(horizontal = 20.dp, vertical = 14.dp))
                    }
                    calls.forEach { call ->
                        Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 14.dp)) {
                            Text(call.details.handle?.schemeSpecificPart.orEmpty(), color = colors.label, fontSize = 17.sp,
                                modifier = Modifier.weight(1f))
                            @Suppress("DEPRECATION")
                            Text(stringResource(callStateText(call.state)), color = colors.secondary, fontSize = 15.sp)
                        }
                    }
                }
                Text(stringResource(R.string.client_language), color = colors.secondary, fontSize = 13.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextButton(onClick = { setLanguage("") }) { Text(stringResource(R.string.language_system)) }
                    TextButton(onClick = { setLanguage("en") }) { Text("English") }
                    TextButton(onClick = { setLanguage("fa") }) { Text("فارسی") }
                }
                OutlinedButton(onClick = useAsBridge, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.client_use_as_bridge)) }
            }
        }
    }

    private fun callStateText(state: Int): Int = when (state) {
        Call.STATE_RINGING -> R.string.call_ringing
        Call.STATE_DIALING, Call.STATE_CONNECTING -> R.string.call_dialing
        Call.STATE_ACTIVE -> R.string.call_active
        Call.STATE_HOLDING -> R.string.client_call_held
        else -> R.string.call_ended
    }
}
