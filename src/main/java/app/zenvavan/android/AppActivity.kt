/*
 * Hosts the app's Compose UI and picks what to show: an update screen when AppUpdates reports one,
 * otherwise a role chooser, the client UI, or the bridge UI with a drawer over a tabbed layout.
 * onCreate builds AppState, settles the stored role, reads any deep link, subscribes to update
 * changes and only then sets Root as content. Root reads the observable fields updateRequired and
 * role, so changing either one recomposes the right screen. A deep link sets openAccount, which a
 * LaunchedEffect in App consumes to jump to the account tab. Lifecycle callbacks pass visibility
 * and test requests to a running BridgeService through its bridge executor.
 */
package app.zenvavan.android

import android.Manifest
import android.app.LocaleManager
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.LocaleList
import android.provider.Settings
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.statusBars
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalDensity
import androidx.tracing.Trace
import app.zenvavan.android.client.ios
import app.zenvavan.android.global.R
import app.zenvavan.android.ui.AppState
import app.zenvavan.android.ui.GuideBrand
import app.zenvavan.android.ui.RestrictedGuide
import app.zenvavan.android.ui.UpdateRequiredContent
import app.zenvavan.android.ui.ZenvavanTheme
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions

class AppActivity : ComponentActivity() {
    /**
     * Created in onCreate; App, Root and onResume read it, so none of them may run before
     * onCreate.
     */
    lateinit var state: AppState

    /**
     * One-shot flag: handleLink sets it and App's LaunchedEffect resets it, so each link causes
     * exactly one tab switch.
     */
    private val openAccount = mutableStateOf(false)
    /**
     * Non-null while AppUpdates.required returns info; Root then shows nothing but the update
     * screen.
     */
    internal val updateRequired = mutableStateOf<AppUpdates.Info?>(null)
    private val updateListener: () -> Unit = { updateRequired.value = AppUpdates.required(this) }
    /**
     * Backed by Compose state so Root recomposes when chooseRole changes it; null shows the role
     * chooser.
     */
    var role by mutableStateOf<String?>(null)
        private set
    /**
     * Mirrors the ble_wake preference; onCreate, onResume and changeBleWake keep it in sync.
     */
    internal val bleWake = mutableStateOf(false)

    /**
     * Assigned on every composition of App, so it can only be used once App has composed.
     */
    lateinit var bluetoothLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>

    // Runtime Bluetooth permissions required on Android 12 and later
    val bluetoothPermissions: List<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) listOf(
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE
        )
        else emptyList()

    /**
     * Lowercases the manufacturer string and matches it; three listed names map to XIAOMI, and any
     * unlisted maker gives DEFAULT.
     */
    fun guideBrand(): GuideBrand = when (Build.MANUFACTURER.lowercase()) {
        "samsung" -> GuideBrand.SAMSUNG
        "xiaomi", "poco", "redmi" -> GuideBrand.XIAOMI
        else -> GuideBrand.DEFAULT
    }

    @Composable
    fun App() {
        // rememberSaveable keeps the tab, sub screen and targets across configuration changes and
        // state restoration.
        val t = rememberSaveable { mutableStateOf(AppActivityTab.HOME) }
        val sub = rememberSaveable { mutableStateOf(AppActivitySub.NONE) }
        val targetLabel = rememberSaveable { mutableStateOf<String?>(null) }
        val targetPkg = rememberSaveable { mutableStateOf<String?>(null) }
        val merge = ActivityResultContracts.RequestMultiplePermissions()
        // The grants are ignored; the callback only signals Trace.permissionsChanged once the
        // launcher returns.
        bluetoothLauncher = rememberLauncherForActivityResult(merge) { _: Map<String, Boolean> ->
            Trace.permissionsChanged()
        }
        val setNetwork = ScanContract()
        // On return, targetPkg becomes this app's own package name, which makes the
        // RestrictedGuide below appear.
        val pairQrLauncher = rememberLauncherForActivityResult(setNetwork) { _: ScanIntentResult ->
            targetPkg.value = packageName
        }
        val pairTarget = targetPkg.value
        // The guide is shown while targetPkg holds a package; its dismiss callback sets it back to
        // null.
        if (pairTarget != null) {
            RestrictedGuide(
                pairTarget,
                {
                    // Opens the details screen for that package; if that cannot start, it falls
                    // back to the general apps list, and a second failure is swallowed.
                    try {
                        startActivity(
                            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                .setData(Uri.fromParts("package", pairTarget, null))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        )
                    } catch (_: Throwable) {
                        try {
                            startActivity(
                                Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS)
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                            )
                        } catch (_: Throwable) {
                        }
                    }
                },
                { targetPkg.value = null },
            )
        }

        // Keyed on Unit, so it runs once each time App enters composition.
        LaunchedEffect(Unit) {
            state.refreshGrants()
        }

        // Back is intercepted only away from home; for example, on SCAM with a sub screen open,
        // the first back clears the sub, the second returns to HOME, and the third is left to the
        // system.
        val canGoBack = sub.value != AppActivitySub.NONE || t.value != AppActivityTab.HOME
        @Suppress("UNCHECKED_CAST")
        val handleBack = remember(t, sub) { AppActivityLambda26(sub as MutableState<Any?>, t as MutableState<Any?>, 0) }
        BackHandler(canGoBack, handleBack)

        // Keyed on the flag so it reruns when handleLink sets it; the reset to false triggers
        // another run, which returns early.
        LaunchedEffect(openAccount.value) {
            if (!openAccount.value) return@LaunchedEffect
            openAccount.value = false
            state.refreshAccount()
            sub.value = AppActivitySub.NONE
            t.value = AppActivityTab.ACCOUNT
        }

        val onAction = remember(t, sub) { {} }
        val colors = ios()
        val statusBars = WindowInsets.statusBars
        val statusTop =
            with(LocalDensity.current) { statusBars.getTop(this).toDp() }
        val navigationBars = WindowInsets.navigationBars
        val navBottom =
            with(LocalDensity.current) { navigationBars.getBottom(this).toDp() }
        val drawer = rememberDrawerState(DrawerValue.Closed)
        val scope = rememberCoroutineScope()
        // Drawer swipes work only with no sub screen, but stay on while the drawer is open so it
        // can still be swiped shut.
        val atHome = sub.value == AppActivitySub.NONE
        // Enterprise state hides the account entries in both the drawer and the layout.
        val showAccount = !state.enterprise

        // Back closes the drawer first while it is open
        BackHandler(drawer.isOpen, DrawerToggle(scope, drawer, 0))

        // Choosing a drawer item sets the sub screen and closes the drawer; Layout opens the
        // drawer through onOpenConversations.
        ModalNavigationDrawer(
            drawerContent = {
                DrawerPanel(
                    colors = colors,
                    onSelect = { sub.value = it; DrawerToggle(scope, drawer, 0)() },
                    onClose = DrawerToggle(scope, drawer, 0),
                    showAccount = showAccount,
                )
            },
            drawerState = drawer,
            gesturesEnabled = atHome || drawer.isOpen,
            content = {
                Layout(
                    colors = colors,
                    statusTop = statusTop,
                    navBottom = navBottom,
                    state = state,
                    current = t,
                    sub = sub,
                    targetLabel = targetLabel,
                    isHome = atHome,
                    pairLauncher = pairQrLauncher,
                    onAction = onAction,
                    onOpenConversations = DrawerToggle(scope, drawer, 1),
                    showAccount = showAccount,
                )
            },
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Content draws behind the system bars, which is why App measures the status and
        // navigation bar insets.
        enableEdgeToEdge()
        state = AppState(this)
        bleWake.value = state.prefs.bleWake
        val prefs = state.prefs.prefs
        // Store a role implied by existing pairing data when none is saved yet
        val stored = prefs.getString("role", null)
            ?: (if (prefs.contains("pairing_key") || prefs.contains("engine_token")) "bridge" else null)
                ?.also { prefs.edit().putString("role", it).apply() }

        // The activity always runs in the bridge role
        if (stored != "bridge") {
            // Any other stored value, including "client", is overwritten on every launch.
            state.prefs.prefs.edit().putString("role", "bridge").apply()
        }
        // From here on, Root shows the chooser or client UI only if chooseRole later changes role.
        role = "bridge"
        // With pairing on (start_on_boot, on unless switched off in Settings), opening the app
        // starts the bridge, the same way the Settings switch does.
        if (state.enabled) LogSink(1, this, AppActivity::class.java, "setEnabled", "setEnabled(Z)V", 0, 6).invoke(true)
        // Handles the launching intent; later intents arrive through onNewIntent.
        handleLink(intent)
        updateRequired.value = AppUpdates.required(this)
        // Assigning the callback replaces any earlier one; each change re-evaluates whether an
        // update is required.
        AppUpdates.onChange = updateListener
        setContent { Root() }
    }

    override fun onDestroy() {
        if (AppUpdates.onChange === updateListener) AppUpdates.onChange = null
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleLink(intent)
    }

    fun handleLink(intent: Intent?) {
        // Only the app's own scheme counts; a link with host "pair" is ignored here, and any other
        // host opens the account tab.
        val uri = intent?.data?.takeIf { it.scheme == "zenvavan" }
        if (uri != null && uri.host != "pair") {
            openAccount.value = true
        }
    }

    /**
     * Saves the choice and queues applyBleWake on the service's bridge executor; with no running
     * service, only the preference and state change.
     */
    fun changeBleWake(on: Boolean) {
        bleWake.value = on
        state.prefs.prefs.edit().putBoolean("ble_wake", on).apply()
        BridgeService.instance?.let { s ->
            s.bridge.execute { s.applyBleWake() }
        }
    }

    fun toast(resId: Int) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show()
    }

    /**
     * Storing null through putString removes the key, so Root shows the chooser again.
     */
    fun chooseRole(value: String?) {
        state.prefs.prefs.edit().putString("role", value).apply()
        role = value
    }

    private fun useAsBridge() {
        chooseRole("bridge")
    }

    /**
     * Does nothing below API 33; an empty string clears the per-app locale, and otherwise a tag
     * such as "pt-BR" is applied.
     */
    internal fun setLanguage(locale: String) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        getSystemService(LocaleManager::class.java)?.applicationLocales =
            if (locale.isEmpty()) LocaleList.getEmptyLocaleList() else LocaleList.forLanguageTags(
                locale,
            )
    }

    fun openSettingsBeside() {
        // First tries to open developer settings in an adjacent window with the fragment key
        // extra; if starting throws, it retries without the adjacent flag, and a second failure is
        // ignored.
        if (runCatching {
                val intent = Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS)
                    .putExtra(":settings:fragment_args_key", "toggle_adb_wireless")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT))
            }.isFailure) {
            runCatching {
                startActivity(
                    Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS)
                        .putExtra(":settings:fragment_args_key", "toggle_adb_wireless")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
        }
        val text =
            "Pairing: Settings opened beside Zenvavan (multi-window " + (if (isInMultiWindowMode) "on" else "off") + ")"
        // The line is logged only while the service exists.
        if (BridgeService.instance != null) {
            BridgeService.log(text)
        }
    }

    /**
     * With no running service it shows a toast and returns; otherwise the confirmation toast
     * appears as soon as the test is queued, before it runs.
     */
    fun test(kind: String?, args: List<*>?, rounds: Int) {
        val s = BridgeService.instance ?: run {
            toast(R.string.toast_turn_on_bridge)
            return
        }
        s.bridge.execute { s.runTest(rounds, kind, args) }
        toast(R.string.toast_test_queued)
    }

    override fun onPause() {
        // Queued before super.onPause so the service learns that the app is hidden.
        BridgeService.instance?.let { s ->
            s.bridge.execute { s.setAppVisible(false) }
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        bleWake.value = state.prefs.bleWake
        val appContext = applicationContext
        // The check runs on a worker using the application context; its outcome reaches
        // updateRequired through onChange, while the next line uses what is already known.
        AppUpdates.worker.execute { AppUpdates.check(appContext) }
        updateRequired.value = AppUpdates.required(this)
        // Bridge-only work: marks the app visible, starts looking for clients and signals a
        // permissions change.
        if (role == "bridge") {
            BridgeService.instance?.let { s ->
                s.bridge.execute { s.setAppVisible(true) }
            }
            BridgeService.instance?.lookForClients(true)
            Trace.permissionsChanged()
        }
    }

    @Composable
    fun Root() {
        // A required update takes precedence over every role, including the chooser.
        val required = updateRequired.value
        if (required != null) {
            UpdateRequiredContent(required) {
                // Opens the update URL (an https one from the answer, else the download page) in
                // whichever activity handles ACTION_VIEW.
                startActivity(AppUpdates.downloadIntent(this, required))
            }
            return
        }
        val currentRole = role
        if (currentRole == null) {
            SecondPhone.RoleChooser(onBridge = { chooseRole("bridge") }, onClient = { chooseRole("client") })
        } else if (currentRole == "client") {
            SecondPhone.App(::setLanguage, ::useAsBridge)
        } else {
            ZenvavanTheme { App() }
        }
    }

    /**
     * Any value other than NONE disables drawer swipes and makes back return to NONE.
     */
    enum class Sub {
        NONE,
        TARGET,
    }

    /**
     * HOME is the tab that back returns to once no sub screen is open.
     */
    enum class Tab {
        HOME,
        CONVERSATIONS,
        SAVE_SETTINGS,
        TRANSLATION,
        CHATBOT,
        SCAM,
        CONNECT,
        AMBIENT,
        DIAGNOSTICS,
        ACCOUNT,
        SETTINGS,
    }
}
