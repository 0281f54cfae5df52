/*
 * The setup guide for wireless debugging, in four pages that match the audio setup card's steps:
 * developer options (tap the build number seven times), Wi-Fi, the wireless debugging switch, and
 * pairing with a code. Each page pairs a short text with a mock of the settings screen it talks
 * about, drawn from MockRow, MockSwitch and MockToast; the developer options page follows the
 * phone maker's wording (GuideBrand). Next moves on, and the last page's Done calls onDone.
 */
package app.zenvavan.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zenvavan.android.client.RowDivider
import app.zenvavan.android.client.ios
import app.zenvavan.android.global.R

/** The guide, opened at page [step] (0 to 3). */
@Composable
fun GuideScreen(padding: PaddingValues, brand: GuideBrand, step: Int, onDone: () -> Unit) {
    val colors = ios()
    var page by rememberSaveable(step) { mutableIntStateOf(step.coerceIn(0, 3)) }
    val (title, text) = when (page) {
        0 -> R.string.guide_dev_title to when (brand) {
            GuideBrand.SAMSUNG -> R.string.guide_dev_text_samsung
            GuideBrand.XIAOMI -> R.string.guide_dev_text_xiaomi
            GuideBrand.DEFAULT -> R.string.guide_dev_text
        }
        1 -> R.string.guide_wifi_title to R.string.guide_wifi_text
        2 -> R.string.guide_debug_title to R.string.guide_debug_text
        else -> R.string.guide_pair_title to R.string.guide_pair_text
    }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(16.dp, padding.calculateTopPadding() + 8.dp, 16.dp, padding.calculateBottomPadding() + 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(stringResource(R.string.guide_page, page + 1, 4), color = colors.secondary, fontSize = 13.sp)
        Text(stringResource(title), color = colors.label, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        Note(stringResource(text))
        when (page) {
            0 -> DeveloperOptionsPicture(brand)
            1 -> WifiPicture()
            2 -> WirelessDebuggingPicture()
            else -> PairingCodePicture()
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            if (page > 0) TextButton(onClick = { page-- }) { Text(stringResource(R.string.action_back)) } else Box(Modifier)
            Button(onClick = { if (page < 3) page++ else onDone() }) {
                Text(stringResource(if (page < 3) R.string.guide_next else R.string.guide_done))
            }
        }
    }
}

/** A mock phone screen that the pictures draw into. */
@Composable
private fun MockScreen(content: @Composable BoxScope.() -> Unit) {
    val colors = ios()
    Box(
        Modifier.fillMaxWidth().heightIn(min = 220.dp).border(1.dp, colors.separator, RoundedCornerShape(24.dp))
            .background(colors.grouped, RoundedCornerShape(24.dp)).padding(12.dp),
        content = content,
    )
}

/** One row of a mock settings list: a title, its value, and a hint under it when given. */
@Composable
fun MockRow(title: String, value: String, highlight: Boolean = false, hint: String? = null) {
    val colors = ios()
    Column(
        Modifier.fillMaxWidth()
            .background(if (highlight) colors.brand.copy(alpha = 0.12f) else Color.Transparent, RoundedCornerShape(12.dp))
            .padding(horizontal = 14.dp, vertical = 10.dp),
    ) {
        Text(title, color = colors.label, fontSize = 15.sp)
        Text(value, color = colors.secondary, fontSize = 13.sp)
        if (hint != null) Text(hint, color = colors.brand, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** A switch as a mock settings row shows it; it does nothing. */
@Composable
fun MockSwitch(checked: Boolean) {
    Switch(checked = checked, onCheckedChange = null)
}

/** A toast at the bottom of a mock screen. */
@Composable
fun BoxScope.MockToast(text: String) {
    Text(
        text,
        color = Color.White, fontSize = 13.sp,
        modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 8.dp)
            .background(Color(0xE0303030), RoundedCornerShape(16.dp)).padding(horizontal = 14.dp, vertical = 8.dp),
    )
}

/** "About phone" with the build number (MIUI version on Xiaomi) to tap seven times. */
@Composable
fun DeveloperOptionsPicture(brand: GuideBrand) {
    MockScreen {
        Column {
            MockRow(stringResource(R.string.guide_m_device_name), "Phone")
            RowDivider()
            MockRow(stringResource(R.string.guide_m_model), "A1234")
            RowDivider()
            MockRow(stringResource(R.string.guide_m_android), "14")
            RowDivider()
            MockRow(
                stringResource(if (brand == GuideBrand.XIAOMI) R.string.guide_m_miui else R.string.guide_m_build),
                if (brand == GuideBrand.XIAOMI) "14.0.3" else "UP1A.231005.007",
                highlight = true,
                hint = stringResource(R.string.guide_m_tap7),
            )
        }
        MockToast(stringResource(R.string.guide_m_developer_toast))
    }
}

/** The Wi-Fi switch on, and a network connected. */
@Composable
fun WifiPicture() {
    MockScreen {
        Column {
            Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.guide_m_wifi), Modifier.weight(1f), color = ios().label, fontSize = 15.sp)
                MockSwitch(true)
            }
            RowDivider()
            MockRow("Office", stringResource(R.string.guide_m_connected), highlight = true)
        }
    }
}

/** Developer options with the wireless debugging switch on. */
@Composable
fun WirelessDebuggingPicture() {
    MockScreen {
        Column {
            MockRow(stringResource(R.string.guide_m_usb_debugging), stringResource(R.string.guide_m_off))
            RowDivider()
            Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.guide_m_wireless_debugging), Modifier.weight(1f), color = ios().label, fontSize = 15.sp)
                MockSwitch(true)
            }
        }
    }
}

/** Wireless debugging's "pair device with pairing code", and the code it shows. */
@Composable
fun PairingCodePicture() {
    MockScreen {
        Column {
            MockRow(stringResource(R.string.guide_m_pair_code), stringResource(R.string.guide_m_pair_code_detail), highlight = true)
            RowDivider()
            MockRow(stringResource(R.string.guide_m_code), "482 913")
        }
        MockToast(stringResource(R.string.guide_m_code_toast))
    }
}
