package app.zenvavan.android.ui

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.os.PowerManager
import android.provider.Settings

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import androidx.tracing.Trace

import app.zenvavan.android.AppActivity
import app.zenvavan.android.BridgeService
import app.zenvavan.android.Devices
import app.zenvavan.android.Prefs
import app.zenvavan.android.ShizukuEngine
import app.zenvavan.android.adb.WirelessAdb
import app.zenvavan.android.data.AccountStore
import app.zenvavan.android.data.GlobalEdition
import app.zenvavan.android.data.License
import app.zenvavan.android.data.SimRepository

import org.json.JSONObject

/**
 * The UI's single point of truth: the Compose screens read the Snapshot-backed
 * state fields, and [refresh] copies the live component state (bridge service
 * singleton, pairing key, account store, permissions, Shizuku, wireless-ADB)
 * into them.
 */
class AppState(val context: AppActivity) {
    val prefs = Prefs(context)
    val accountStore = AccountStore(context)

    /**
     * Initializers run in declaration order, so accountStore above must already exist when
     * readAccount runs here.
     */
    var account by mutableStateOf(readAccount()); private set

    /** Глобальная эдиция: локальный кэш флага `ended`. */
    val global = GlobalEdition(context)
    var globalEnded by mutableStateOf(false); private set

    var bridge by mutableStateOf<BridgeService.Status?>(null); private set

    /** Whether the running service has an enterprise plan; hides the account entries. */
    var enterprise by mutableStateOf(false); private set
    var shizuku by mutableStateOf(ShizukuEngine.State.NOT_INSTALLED); private set

    data class Account(val signedIn: Boolean, val tel: String?, val referralCode: String?,
                       val active: Boolean, val daysLeft: Int, val expiresAt: Long,
                       val needsCheck: Boolean)

    /** Недостающие необходимые/опциональные разрешения, battery-exempt. */
    var missingRequired by mutableStateOf(emptyList<String>()); private set
    var missingOptional by mutableStateOf(emptyList<String>()); private set
    var batteryUnrestricted by mutableStateOf(true); private set

    /** Состояние визарда настройки беспроводной ADB-отладки.
     * [adbDevOptions] — включены ли «Параметры разработчика».
     * [adbWifi] — устройство в Wi-Fi.
     * [adbPaired] — уже спарены.
     * [adbOn] — «Беспроводная отладка» включена.
     * [adbCanToggle] — можно ли переключать «Беспроводную отладку». */
    var adbDevOptions by mutableStateOf(false); private set
    var adbWifi by mutableStateOf(false); private set
    var adbPaired by mutableStateOf(false); private set
    var adbOn by mutableStateOf(false); private set
    var adbCanToggle by mutableStateOf(false); private set

    /** All-files access granted ([Environment.isExternalStorageManager]). */
    var filesAccess by mutableStateOf(true); private set

    /** Адреса этого телефона в локальных сетях. */
    var hosts by mutableStateOf(emptyList<String>()); private set

    /** Ключ сопряжения из prefs. */
    var pairingKey by mutableStateOf(""); private set

    /** The pairing key as Settings shows it, in groups of four (the handshake ignores the spaces). */
    var codeDisplay by mutableStateOf(""); private set

    /** The link a device scans, or a computer is handed, to pair: the hosts, the port and the key. */
    var pairLink by mutableStateOf(""); private set

    /** Ids of the devices allowed now; empty while none is paired. */
    var allowedDevices by mutableStateOf(emptyList<String>()); private set

    /** Copy of the engine's newest diagnostics reports (BridgeService.DIAG), oldest first. */
    var diag by mutableStateOf(emptyList<JSONObject>()); private set

    /** Снимок кольцевого лога BridgeService.LOG (копия под его локом) в обратном порядке. */
    var log by mutableStateOf(emptyList<String>()); private set

    /** Результат пробы пробуждения у живого сервиса; null, пока не делалась. */
    var wakeTest by mutableStateOf<String?>(null); private set

    // Зеркала prefs: автозапуск (start_on_boot), mute_mic и выбранные
    // пользователем методы захвата/инъекции.
    var enabled by mutableStateOf(prefs.prefs.getBoolean("start_on_boot", true))
    /**
     * muteMic and its neighbours are read from prefs once, at construction. refresh never reloads
     * them, so later writes to the same keys elsewhere are not seen. Absent capture_method or
     * inject_method keys yield -1.
     */
    var muteMic by mutableStateOf(prefs.prefs.getBoolean("mute_mic", true))
    var captureMethod by mutableStateOf(
        prefs.prefs.getInt("capture_method", -1))
    var injectMethod by mutableStateOf(
        prefs.prefs.getInt("inject_method", -1))

    /**
     * Builds the account view from stored prefs alone. daysLeft is computed only for an ACTIVE
     * license and is 0 otherwise. needsCheck requires a token, a CHECK_NEEDED state and an expiry
     * still in the future.
     */
    fun readAccount(): Account {
        val licenseState = accountStore.getLicenseState()
        return Account(
            signedIn = accountStore.prefs.getString("token", null) != null,
            tel = accountStore.prefs.getString("tel", null),
            referralCode = accountStore.prefs.getString("referral_code", null),
            active = licenseState == License.State.ACTIVE,
            daysLeft = if (accountStore.getLicenseState() == License.State.ACTIVE) {
                // Ceiling division by one day in ms: 0 ms gives 0, 1 ms gives 1. A negative
                // remainder truncates toward zero, so up to one day past expiry still reads 0 (-1
                // ms gives 0).
                val ms = accountStore.prefs.getLong("expires_at", 0) - System.currentTimeMillis()
                ((ms + 86_400_000 - 1) / 86_400_000).toInt()   // округлить вверх: 1 сутки 3 минуты → 2 дня
            } else 0,
            expiresAt = accountStore.prefs.getLong("expires_at", 0),
            needsCheck = accountStore.prefs.getString("token", null) != null
                && licenseState == License.State.CHECK_NEEDED
                && accountStore.prefs.getLong("expires_at", 0) > System.currentTimeMillis(),
        )
    }

    fun refresh() {
        val s = BridgeService.instance
        // Stays null while no service instance is live.
        bridge = s?.let {
            BridgeService.Status(
                engine = it.engine.isConnected("main"),
                client = it.clientName,
                clientAndroid = it.peers.values.any { peer -> peer.platform == "android" },
                call = it.callState,
                number = it.number,
                bridged = it.bridged,
                audio = it.audioOn,
                networks = listOfNotNull(it.hotspotSsid, it.wifiSsid).distinct(),
                sims = it.sims.sims.mapTo(ArrayList()) { sim: SimRepository.Sim ->
                    listOf(sim.name, sim.carrier).filter { part -> part.isNotEmpty() }.distinct().joinToString(" · ")
                },
                engineStart = it.engineStart,
                pairing = it.pairState,
                ble = it.connectedIPhones().size,
                bleLink = it.client.bluetoothLinks.let { links -> synchronized(links) { links.firstOrNull()?.peer?.toString() } },
                clientComputer = it.peers.values.any { peer -> peer.platform == "windows" },
                clientsMixed = it.peers.values.map { peer -> peer.platform }.distinct().size > 1,
                notifOff = it.peers.entries.firstOrNull { (_, peer) -> peer.notifOff }?.let { (slot, _) -> it.peerName(slot) },
                dataCut = it.prefs.prefs.getLong("data_cut_at", 0L) > 0,
            )
        }
        enterprise = Trace.planLimit() > 0
        val svc = BridgeService.instance
        // A live service's engine reports the real state. Without one, only installation can be
        // checked: getPackageInfo throws for an absent package, which runCatching turns into
        // NOT_INSTALLED.
        shizuku = svc?.shizuku?.state()
            ?: if (runCatching { context.packageManager.getPackageInfo("moe.shizuku.privileged.api", 0) }
                    .isSuccess) ShizukuEngine.State.NOT_RUNNING else ShizukuEngine.State.NOT_INSTALLED
        refreshGrants()
        // Живой сервис, если поднят, — иначе свежий экземпляр (только чтение статуса).
        val adb = BridgeService.instance?.wireless ?: WirelessAdb(context)
        // A missing setting counts as 0, so developer options read as off.
        adbDevOptions = Settings.Global.getInt(adb.context.contentResolver,
            "development_settings_enabled", 0) == 1
        adbWifi = adb.onWifi
        adbPaired = adb.prefs.getBoolean("paired", false)
        adbOn = adb.wirelessDebuggingOn
        adbCanToggle = adb.canToggle
        hosts = Pairing.lanAddresses()
        pairingKey = prefs.pairingKey
        codeDisplay = pairingKey.chunked(4).joinToString(" ")
        pairLink = Uri.Builder().scheme("zenvavan").authority("pair")
            .appendQueryParameter("key", pairingKey)
            .appendQueryParameter("hosts", hosts.joinToString(","))
            .appendQueryParameter("port", "47100")
            .build().toString()
        allowedDevices = s?.devices?.all()?.filter { it.status == Devices.Status.ACTIVE }?.map { it.id }.orEmpty()
        diag = synchronized(BridgeService.DIAG) { BridgeService.DIAG.toList() }
        // The log is copied under its own lock so the service cannot change it mid-copy.
        // asReversed is then a view over that private copy.
        log = synchronized(BridgeService.LOG) { BridgeService.LOG.toList() }.asReversed()
        wakeTest = BridgeService.instance?.wakeTestResult
        refreshAccount()
    }

    /** Rereads the permissions, the battery exemption and all-files access. */
    fun refreshGrants() {
        missingRequired = REQUIRED.filter { context.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        missingOptional = OPTIONAL.filter { context.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        batteryUnrestricted = context.getSystemService(PowerManager::class.java)
            .isIgnoringBatteryOptimizations(context.packageName)
        filesAccess = Environment.isExternalStorageManager()
    }

    /** Rereads the account and the market flag from their stores. */
    fun refreshAccount() {
        account = readAccount()
        globalEnded = global.prefs.getBoolean("ended", false)
    }

    companion object {
        /**
         * Each entry here that is not granted ends up in missingRequired. OPTIONAL feeds
         * missingOptional the same way.
         */
        val REQUIRED = listOf(Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ANSWER_PHONE_CALLS, Manifest.permission.CALL_PHONE,
            Manifest.permission.POST_NOTIFICATIONS)
        val OPTIONAL = listOf(
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.READ_PHONE_NUMBERS,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.READ_SMS,
            Manifest.permission.SEND_SMS,
        )
    }
}
