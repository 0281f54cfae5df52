/*
 * This phone's own Wireless debugging, seen from the app: the debugging switches (read from
 * Settings, and written when the app holds WRITE_SECURE_SETTINGS), pairing with the code Settings
 * shows, and shell commands over the paired TLS connection, which is how the engine is started.
 * adbd's pairing and connect ports are found with mDNS (_adb-tls-pairing._tcp,
 * _adb-tls-connect._tcp) among the services this phone itself offers.
 */
package app.zenvavan.android.adb

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.provider.Settings
import java.net.NetworkInterface
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class WirelessAdb(val context: Context) {
    /** "paired" once a pairing went through; the app's screens read it too. */
    val prefs: SharedPreferences = context.getSharedPreferences("adb", Context.MODE_PRIVATE)

    private val key: AdbKey by lazy { AdbKey(context) }

    /**
     * True while the app itself switches a debugging setting, so the settings observer can tell
     * its own changes from the user's or the system's.
     */
    @Volatile
    var ownSwitch = false
        private set

    val paired: Boolean get() = prefs.getBoolean("paired", false)

    val onWifi: Boolean
        get() = runCatching {
            val cm = context.getSystemService(ConnectivityManager::class.java)
            cm.getNetworkCapabilities(cm.activeNetwork)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
        }.getOrDefault(false)

    val wirelessDebuggingOn: Boolean get() = global("adb_wifi_enabled") == 1

    val usbDebuggingOn: Boolean get() = global(Settings.Global.ADB_ENABLED) == 1

    /** Whether the app may switch the debugging settings itself (WRITE_SECURE_SETTINGS, granted over adb). */
    val canToggle: Boolean
        get() = context.checkSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS) == PackageManager.PERMISSION_GRANTED

    /**
     * Where Developer options read as on: "settings" when the system says so, "user" when the
     * user told the app they are on while the system reads them off, null when neither.
     */
    fun developerOptionsSource(): String? = when {
        global(Settings.Global.DEVELOPMENT_SETTINGS_ENABLED) == 1 -> "settings"
        context.getSharedPreferences("bridge", Context.MODE_PRIVATE).getBoolean("dev_options_confirmed", false) -> "user"
        else -> null
    }

    /** Switches USB debugging on again when it went off and the app may; true when it did. */
    fun keepUsbDebuggingOn(): Boolean {
        if (usbDebuggingOn || !canToggle) return false
        return putGlobal(Settings.Global.ADB_ENABLED, 1)
    }

    /** Switches Wireless debugging, when the app may; true when the setting was written. */
    fun setWirelessDebugging(on: Boolean): Boolean = canToggle && putGlobal("adb_wifi_enabled", if (on) 1 else 0)

    /**
     * Pairs with the code shown under "Pair device with pairing code". Throws with the message
     * "The pairing dialog isn't open on this phone" when no pairing port is offered, and
     * AdbPairingException("wrong pairing code") when adbd turns the code down.
     */
    fun pair(code: String) {
        val port = findPort("_adb-tls-pairing._tcp", 4_000) ?: throw IllegalStateException("The pairing dialog isn't open on this phone")
        AdbPairingClient(port, code.trim(), key, 10_000).pair()
        prefs.edit().putBoolean("paired", true).apply()
    }

    /**
     * Runs [command] in adbd's shell over the paired connection and returns its output. Null when
     * Wireless debugging offers no connect port; connection failures throw AdbConnectException.
     */
    fun shell(command: String): String? {
        val port = findPort("_adb-tls-connect._tcp", 3_000) ?: return null
        return AdbClient("127.0.0.1", port, key, 5_000, 15_000).use { adb ->
            adb.connect()
            adb.shell(command)
        }
    }

    /** The port of a service of [type] that this phone itself offers, within [timeoutMs]. */
    private fun findPort(type: String, timeoutMs: Long): Int? {
        val nsd = context.getSystemService(NsdManager::class.java) ?: return null
        val found = LinkedBlockingQueue<NsdServiceInfo>()
        val listener = object : NsdManager.DiscoveryListener {
            override fun onStartDiscoveryFailed(serviceType: String?, errorCode: Int) {}
            override fun onStopDiscoveryFailed(serviceType: String?, errorCode: Int) {}
            override fun onDiscoveryStarted(serviceType: String?) {}
            override fun onDiscoveryStopped(serviceType: String?) {}
            override fun onServiceFound(info: NsdServiceInfo) { found.offer(info) }
            override fun onServiceLost(info: NsdServiceInfo?) {}
        }
        if (runCatching { nsd.discoverServices(type, NsdManager.PROTOCOL_DNS_SD, listener) }.isFailure) return null
        val own = runCatching {
            NetworkInterface.getNetworkInterfaces().toList().flatMap { it.inetAddresses.toList() }.map { it.hostAddress }.toSet()
        }.getOrDefault(emptySet())
        val deadline = System.currentTimeMillis() + timeoutMs
        try {
            while (true) {
                val left = deadline - System.currentTimeMillis()
                if (left <= 0) return null
                val info = found.poll(left, TimeUnit.MILLISECONDS) ?: return null
                val resolved = resolve(nsd, info) ?: continue
                if (resolved.host?.hostAddress in own || resolved.host?.isLoopbackAddress == true) return resolved.port
            }
        } finally {
            runCatching { nsd.stopServiceDiscovery(listener) }
        }
    }

    @Suppress("DEPRECATION")
    private fun resolve(nsd: NsdManager, info: NsdServiceInfo): NsdServiceInfo? {
        val result = LinkedBlockingQueue<Result<NsdServiceInfo>>()
        nsd.resolveService(info, object : NsdManager.ResolveListener {
            override fun onResolveFailed(serviceInfo: NsdServiceInfo?, errorCode: Int) { result.offer(Result.failure(IllegalStateException("$errorCode"))) }
            override fun onServiceResolved(serviceInfo: NsdServiceInfo) { result.offer(Result.success(serviceInfo)) }
        })
        return result.poll(2, TimeUnit.SECONDS)?.getOrNull()
    }

    private fun global(name: String): Int = Settings.Global.getInt(context.contentResolver, name, 0)

    private fun putGlobal(name: String, value: Int): Boolean {
        ownSwitch = true
        val ok = runCatching { Settings.Global.putInt(context.contentResolver, name, value) }.getOrDefault(false)
        // The settings observer hears the change a moment later; until then it is ours.
        Thread { Thread.sleep(2_000); ownSwitch = false }.apply { isDaemon = true }.start()
        return ok
    }
}
