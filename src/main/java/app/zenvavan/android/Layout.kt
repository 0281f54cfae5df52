/*
 * The bridge role's frame: the drawer panel with the AI and enterprise pages, and the tabbed layout
 * with its top bar, the page it routes to and the floating tab bar. A sub page (drawer entries,
 * Advanced, Guide) covers the tabs and trades the menu button for a back chevron; back and the
 * chevron both clear it. While the layout is shown it refreshes AppState once a second, so the
 * screens follow the running service. Actions leave through the activity's holders:
 * AppActivityAction for the numbered jobs, LogSink 6 for starting and stopping the service.
 */
package app.zenvavan.android

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Label
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.ArrowBackIosNew
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Insights
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Router
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tracing.Trace
import app.zenvavan.android.client.BarButton
import app.zenvavan.android.client.FloatingTabBar
import app.zenvavan.android.client.IosColors
import app.zenvavan.android.client.RowDivider
import app.zenvavan.android.client.TabItem
import app.zenvavan.android.global.R
import app.zenvavan.android.ui.AccountScreen
import app.zenvavan.android.ui.AdvancedScreen
import app.zenvavan.android.ui.AiKnowledgeScreen
import app.zenvavan.android.ui.AiLabelsScreen
import app.zenvavan.android.ui.AiRecordingsScreen
import app.zenvavan.android.ui.AiScreen
import app.zenvavan.android.ui.AiUsageScreen
import app.zenvavan.android.ui.AppState
import app.zenvavan.android.ui.DevicesScreen
import app.zenvavan.android.ui.Group
import app.zenvavan.android.ui.GuideScreen
import app.zenvavan.android.ui.HomeScreen
import app.zenvavan.android.ui.OrgSettingsScreen
import app.zenvavan.android.ui.PerformanceScreen
import app.zenvavan.android.ui.ProxyScreen
import app.zenvavan.android.ui.SettingsScreen
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions
import kotlinx.coroutines.delay

/** The drawer entries in their order (AppActivityDrawerAction ids 0-6) with their labels and icons. */
private val drawerEntries = listOf(
    Triple(AppActivitySub.AI, R.string.ai_title, Icons.Filled.AutoAwesome),
    Triple(AppActivitySub.USAGE, R.string.menu_usage, Icons.Filled.BarChart),
    Triple(AppActivitySub.LABELS, R.string.menu_labels, Icons.AutoMirrored.Filled.Label),
    Triple(AppActivitySub.KNOWLEDGE, R.string.menu_knowledge, Icons.AutoMirrored.Filled.MenuBook),
    Triple(AppActivitySub.RECORDINGS, R.string.menu_recordings, Icons.Filled.Mic),
    Triple(AppActivitySub.ORG, R.string.menu_org, Icons.Filled.Business),
    Triple(AppActivitySub.PERF, R.string.menu_perf, Icons.Filled.Insights),
)

/**
 * The drawer: a title (the AI menu, or the enterprise menu when the account entries are hidden), a
 * close button and one row per page; a row hands its page to [onSelect], which also closes the
 * drawer.
 */
@Composable
fun DrawerPanel(colors: IosColors, onSelect: (AppActivitySub) -> Unit, onClose: () -> Unit, showAccount: Boolean) {
    ModalDrawerSheet(drawerContainerColor = colors.grouped) {
        Row(
            Modifier.fillMaxWidth().padding(start = 20.dp, end = 8.dp, top = 16.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                stringResource(if (showAccount) R.string.ai_menu_title else R.string.enterprise_menu_title),
                color = colors.label, fontSize = 22.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f),
            )
            IconButton(onClick = onClose) {
                Icon(Icons.Filled.Close, contentDescription = stringResource(R.string.action_close), tint = colors.secondary)
            }
        }
        Column(Modifier.padding(16.dp)) {
            Group {
                drawerEntries.forEachIndexed { i, (page, label, icon) ->
                    if (i > 0) RowDivider(58.dp)
                    Row(
                        Modifier.fillMaxWidth().clickable { onSelect(page) }.padding(horizontal = 20.dp, vertical = 14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(icon, contentDescription = null, tint = colors.brand)
                        Spacer(Modifier.width(14.dp))
                        Text(stringResource(label), color = colors.label, fontSize = 17.sp)
                    }
                }
            }
        }
    }
}

/** The title a sub page shows in the top bar (GUIDE and NONE show the guide's). */
private fun subTitle(sub: AppActivitySub): Int = when (sub) {
    AppActivitySub.ADVANCED -> R.string.screen_advanced
    AppActivitySub.AI -> R.string.ai_title
    AppActivitySub.USAGE -> R.string.menu_usage
    AppActivitySub.LABELS -> R.string.menu_labels
    AppActivitySub.KNOWLEDGE -> R.string.menu_knowledge
    AppActivitySub.RECORDINGS -> R.string.menu_recordings
    AppActivitySub.ORG -> R.string.menu_org
    AppActivitySub.PERF -> R.string.menu_perf
    else -> R.string.screen_guide
}

private fun tabTitle(tab: AppActivityTab): Int = when (tab) {
    AppActivityTab.HOME -> R.string.tab_home
    AppActivityTab.DEVICES -> R.string.tab_devices
    AppActivityTab.PROXY -> R.string.tab_proxy
    AppActivityTab.ACCOUNT -> R.string.tab_account
    AppActivityTab.SETTINGS -> R.string.tab_settings
}

private fun tabIcon(tab: AppActivityTab): ImageVector = when (tab) {
    AppActivityTab.HOME -> Icons.Filled.Home
    AppActivityTab.DEVICES -> Icons.Filled.Devices
    AppActivityTab.PROXY -> Icons.Filled.Router
    AppActivityTab.ACCOUNT -> Icons.Filled.Person
    AppActivityTab.SETTINGS -> Icons.Filled.Settings
}

/**
 * The tabbed layout. [current] is the tab and [sub] the page over it; [showAccount] leaves the
 * account tab out (enterprise plans); [onOpenConversations] opens the drawer. [targetLabel],
 * [pairLauncher] and [onAction] belong to the activity's QR flow and are not used here.
 */
@Composable
fun Layout(
    colors: IosColors,
    statusTop: Dp,
    navBottom: Dp,
    state: AppState,
    current: MutableState<AppActivityTab>,
    sub: MutableState<AppActivitySub>,
    targetLabel: MutableState<String?>,
    isHome: Boolean,
    pairLauncher: ManagedActivityResultLauncher<ScanOptions, ScanIntentResult>,
    onAction: () -> Unit,
    onOpenConversations: () -> Unit,
    showAccount: Boolean,
) {
    val activity = state.context
    // The guide page the setup card asked for (AppActivityValueSetter 0 keeps it with Sub.GUIDE).
    var guideStep by rememberSaveable { mutableIntStateOf(0) }
    val tabs = AppActivityTab.entries.filter { showAccount || it != AppActivityTab.ACCOUNT }
    // An account tab that is hidden falls back to home.
    if (current.value !in tabs) current.value = AppActivityTab.HOME

    // The screens read AppState, which only changes when refreshed.
    LaunchedEffect(Unit) {
        while (true) {
            state.refresh()
            delay(1000)
        }
    }

    // The pages sit under the top bar; at the bottom they leave room for the tab bar.
    val bottom = navBottom + if (isHome) 88.dp else 16.dp
    val padding = PaddingValues(bottom = bottom)
    val back = { sub.value = AppActivitySub.NONE }

    Box(Modifier.fillMaxSize().background(colors.grouped)) {
        Column(Modifier.fillMaxSize()) {
            // Top bar: the menu button on the tabs, the back chevron on a sub page, and the title.
            Box(
                Modifier.fillMaxWidth().background(colors.grouped).padding(top = statusTop)
                    .padding(horizontal = 16.dp, vertical = 8.dp).height(48.dp),
            ) {
                Box(Modifier.align(Alignment.CenterStart)) {
                    if (isHome) {
                        BarButton(onClick = onOpenConversations) {
                            Icon(
                                Icons.Filled.Menu,
                                contentDescription = stringResource(
                                    if (showAccount) R.string.ai_menu_title else R.string.enterprise_menu_title,
                                ),
                                tint = colors.label,
                            )
                        }
                    } else {
                        // The chevron is mirrored in right-to-left layouts so it points to the start.
                        val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
                        BarButton(onClick = back) {
                            Icon(
                                Icons.Filled.ArrowBackIosNew,
                                contentDescription = stringResource(R.string.action_back),
                                tint = colors.label,
                                modifier = Modifier.size(22.dp).scale(if (rtl) -1f else 1f, 1f),
                            )
                        }
                    }
                }
                Text(
                    stringResource(if (isHome) tabTitle(current.value) else subTitle(sub.value)),
                    color = colors.label, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.align(Alignment.Center).padding(horizontal = 72.dp),
                    maxLines = 1,
                )
            }
            // The page takes the rest of the height, so it starts under the bar.
            Box(Modifier.weight(1f).fillMaxWidth()) {
                when (sub.value) {
                    AppActivitySub.NONE -> when (current.value) {
                        AppActivityTab.HOME -> HomeScreen(
                            state,
                            padding,
                            onGuide = { step -> guideStep = step; sub.value = AppActivitySub.GUIDE },
                            onDevices = { current.value = AppActivityTab.DEVICES },
                        )
                        AppActivityTab.DEVICES -> DevicesScreen(padding) { current.value = AppActivityTab.HOME }
                        // Without a proxy the screen points at the plans, which the account tab holds.
                        AppActivityTab.PROXY -> ProxyScreen(padding) {
                            current.value = if (showAccount) AppActivityTab.ACCOUNT else AppActivityTab.HOME
                        }
                        AppActivityTab.ACCOUNT -> AccountScreen(state, padding)
                        AppActivityTab.SETTINGS -> SettingsScreen(
                            state,
                            padding,
                            onEnabled = { on -> LogSink(1, activity, AppActivity::class.java, "setEnabled", "setEnabled(Z)V", 0, 6).invoke(on) },
                            onNewCode = { AppActivityAction(activity, 4).invoke() },
                            onAdvanced = { sub.value = AppActivitySub.ADVANCED },
                            onLanguage = { activity.setLanguage(it) },
                            onTestWake = { AppActivityAction(activity, 5).invoke() },
                        )
                    }
                    AppActivitySub.ADVANCED -> AdvancedScreen(
                        state,
                        padding,
                        onTestCapture = { AppActivityAction(activity, 6).invoke() },
                        onTestInject = { AppActivityAction(activity, 7).invoke() },
                        onShareReport = {
                            // The newest log lines go out as plain text through the share sheet.
                            val text = Trace.logLines().joinToString("\n")
                            val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
                            activity.startActivity(Intent.createChooser(send, null))
                        },
                        onCopyAdb = {
                            // The command that starts the engine from a computer over adb.
                            val command = "adb shell CLASSPATH=${activity.packageCodePath} app_process /system/bin " +
                                "app.zenvavan.android.engine.EngineMain"
                            activity.getSystemService(ClipboardManager::class.java)
                                ?.setPrimaryClip(ClipData.newPlainText("adb", command))
                            Toast.makeText(activity, R.string.copied, Toast.LENGTH_SHORT).show()
                        },
                        onExtra = { AppActivityAction(activity, 8).invoke() },
                    )
                    AppActivitySub.GUIDE -> GuideScreen(padding, activity.guideBrand(), guideStep, back)
                    AppActivitySub.AI -> AiScreen(padding)
                    AppActivitySub.USAGE -> AiUsageScreen(padding)
                    AppActivitySub.LABELS -> AiLabelsScreen(padding)
                    AppActivitySub.KNOWLEDGE -> AiKnowledgeScreen(padding)
                    AppActivitySub.RECORDINGS -> AiRecordingsScreen(padding)
                    AppActivitySub.ORG -> OrgSettingsScreen(padding)
                    AppActivitySub.PERF -> PerformanceScreen(padding)
                }
            }
        }

        if (isHome) {
            FloatingTabBar(
                tabs = tabs.map { TabItem(tabIcon(it), stringResource(tabTitle(it))) },
                selected = tabs.indexOf(current.value),
                onSelect = { current.value = tabs[it] },
                modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = navBottom),
            )
        }
    }
}
