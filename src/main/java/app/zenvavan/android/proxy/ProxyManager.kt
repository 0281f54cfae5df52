/*
 * Keeps a local HTTP and SOCKS proxy in step with stored preferences and reports on it as JSON.
 * apply() compares the "on" preference and the allowed gate with whether a ProxyServer exists,
 * then calls startServer or stopServer. startServer builds a config from the preferences and opens
 * the listeners. tick() runs every second on the manager's own ticker: it turns the server's byte
 * counters into per-tick samples, tracks peaks, and holds wake and wifi locks while there is
 * traffic. view() gives the Proxy screen its snapshot, and setPorts/setUpstreamPort its edits. The
 * server field is the shared state that running, the stats methods and activeClients all read;
 * when it is null, they report zeros or empty lists.
 */
package app.zenvavan.android.proxy

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.PowerManager
import app.zenvavan.android.BridgeService
import app.zenvavan.android.Xlsx
import app.zenvavan.android.formatBytes
import app.zenvavan.android.ui.Pairing
import app.zenvavan.android.ui.ProxyView
import kotlin.collections.ArrayDeque
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress
import java.security.SecureRandom
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * allowed is checked on every apply. onChange fires after each start or stop, and when the LAN
 * addresses change while a server exists.
 */
class ProxyManager(
    private val context: BridgeService,
    private val allowed: () -> Boolean,
    private val log: (String) -> Unit,
    private val onChange: () -> Unit,
) {
    val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val random = SecureRandom()
    @Volatile private var server: ProxyServer? = null
    private val ticker: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor { Thread(it, "zenvavan-proxystats") }
    /**
     * Counter totals at the previous tick. Each sample is the current total minus these values.
     */
    private var lastUp = 0L
    private var lastDown = 0L
    /**
     * The largest single-tick byte deltas since the last start.
     */
    @Volatile private var peakUp = 0L
    @Volatile private var peakDown = 0L
    /**
     * Wall-clock time of the last tick that saw bytes moving or an open connection.
     */
    @Volatile private var lastTraffic = 0L
    private var wakeLock: PowerManager.WakeLock? = null
    private var wifiLock: WifiManager.WifiLock? = null

    /**
     * Holds at most HISTORY samples, oldest first. Every access locks on the deque itself.
     */
    private val samples = ArrayDeque<Sample>()
    /** Receives each new rate sample as stats JSON. */
    @Volatile var onSample: ((JSONObject) -> Unit)? = null
    @Volatile private var lastHosts: List<String> = emptyList()

    // One pulse a second, so each sample is a per-second rate.
    init {
        ticker.scheduleWithFixedDelay({ runCatching { tick() }.onFailure { log("Proxy: $it") } }, 1, 1, TimeUnit.SECONDS)
    }

    /** Stops the pulse and the server, for good. */
    fun shutdown() {
        ticker.shutdownNow()
        synchronized(this) { stopServer() }
    }

    val running: Boolean
        get() {
            val current = server
            // A server with no open listeners, for example with both HTTP and SOCKS turned off,
            // counts as not running even though server is non-null.
            return current != null && !current.stopped && current.servers.isNotEmpty()
        }

    /** THROUGH: the active network is a VPN. SKIPS: a VPN exists but is not
     *  the active network. NONE: no VPN at all.
     */
    enum class Vpn { NONE, THROUGH, SKIPS }

    enum class Link { WIFI, HOTSPOT, USB, OTHER }

    /** Stored user name; the default is saved on first read. */
    val user: String
        get() = prefs.getString("user", null)
            ?: "zenvavan".also { prefs.edit().putString("user", it).apply() }

    /** Stored password; a fresh one is generated and saved on first read. */
    val password: String
        get() = prefs.getString("password", null)
            ?: newPassword().also { prefs.edit().putString("password", it).apply() }

    /** Starts or stops the server to match the "on" preference and [allowed]. */
    @Synchronized fun apply() {
        val want = prefs.getBoolean(ON, false) && allowed()
        // Nothing happens when the state already matches, so a running server keeps its old
        // settings until restart() is called.
        when {
            want && server == null -> startServer()
            !want && server != null -> stopServer()
        }
    }

    @Synchronized fun restart() {
        // Stopping first makes apply() see a null server and rebuild it from the current
        // preferences.
        if (server != null) stopServer()
        apply()
    }

    fun startServer() {
        // A null port means that listener is never opened.
        val http = if (prefs.getBoolean(HTTP, true)) prefs.getInt(HTTP_PORT, 8080) else null
        val socks = if (prefs.getBoolean(SOCKS, true)) prefs.getInt(SOCKS_PORT, 1080) else null
        // Both are read even with auth off, so the defaults get stored.
        val user = this.user
        val password = this.password
        val upstream = if (prefs.getBoolean(UPSTREAM, false)) prefs.getInt(UPSTREAM_PORT, 10808) else null
        // With auth off, both credential fields are null, so the config's auth is off.
        val config = ProxyServer.Config(
            http,
            socks,
            if (prefs.getBoolean(AUTH, true)) user else null,
            if (prefs.getBoolean(AUTH, true)) password else null,
            upstream,
        )
        // acceptsOn is handed over as the filter that decides which local addresses connections
        // may arrive on.
        server = ProxyServer(config, ::acceptsOn, log).also {
            http?.let { port -> it.listen(port, it::serveHttp) }
            socks?.let { port -> it.listen(port, it::serveSocks) }
        }
        // Counters start over for each new server. With lastUp and lastDown at zero, the first
        // sample is the new server's full total so far.
        synchronized(samples) { samples.clear() }
        peakDown = 0
        peakUp = 0
        lastUp = 0
        lastDown = 0
        log("Proxy on (HTTP ${http ?: "off"}, SOCKS ${socks ?: "off"}, " +
            "password ${if (config.auth) "on" else "off"}" +
            "${if (upstream != null) ", through local port $upstream" else ""})")
        onChange()
    }

    fun stopServer() {
        // A second call finds null and returns, so stopping twice is harmless.
        val old = server ?: return
        // The field is cleared before teardown so that tick, running and the stats methods stop
        // reading the old server.
        server = null
        // Close the listeners and every live connection, then stop the workers.
        old.stopped = true
        old.servers.forEach { runCatching { it.close() } }
        old.sockets.forEach { runCatching { it.close() } }
        old.pool.shutdownNow()
        releaseLocks()
        log("Proxy off (${Xlsx.formatBytes(old.down.get())} down, ${Xlsx.formatBytes(old.up.get())} up)")
        onChange()
    }

    fun releaseLocks() {
        // Release only locks that are still held. The wake lock may already have lapsed after its
        // ten-minute timeout.
        wakeLock?.takeIf { it.isHeld }?.release()
        wakeLock = null
        wifiLock?.takeIf { it.isHeld }?.release()
        wifiLock = null
    }

    /** One pulse: rate sample, peaks, lock lifecycle, and a fresh view of the net. */
    fun tick() {
        // Running apply first lets a change in preferences or allowed take effect on the next
        // pulse.
        apply()
        val running = server
        if (running != null) {
            val up = running.up.get()
            val down = running.down.get()
            // If down was 5000 at the last tick and is now 12000, sample.down is 7000.
            val sample = Sample(down - lastDown, up - lastUp)
            lastUp = up
            lastDown = down
            synchronized(samples) {
                samples.addLast(sample)
                while (samples.size > HISTORY) samples.removeFirst()
            }
            if (sample.down > peakDown) peakDown = sample.down
            if (sample.up > peakUp) peakUp = sample.up
            // An open but quiet connection still counts as traffic, so long-lived idle connections
            // keep the locks held.
            if (sample.down + sample.up > 0 || running.open.get() > 0) {
                lastTraffic = System.currentTimeMillis()
            }
            // Wake and wifi locks are held only while there was traffic in the last minute.
            if (System.currentTimeMillis() - lastTraffic < IDLE_MS) {
                // Both locks are recreated together whenever the wake lock is not held, including
                // after its ten-minute timeout has run out.
                synchronized(this) {
                    if (server === running && wakeLock?.isHeld != true) {
                        wakeLock = context.getSystemService(PowerManager::class.java)
                            .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Zenvavan:proxy")
                            .apply { setReferenceCounted(false); acquire(10 * 60 * 1000L) }
                        wifiLock?.takeIf { it.isHeld }?.release()
                        wifiLock = context.applicationContext.getSystemService(WifiManager::class.java)
                            .createWifiLock(
                                WifiManager.WIFI_MODE_FULL_HIGH_PERF,
                                "Zenvavan:proxy",
                            )
                            .apply { setReferenceCounted(false); acquire() }
                    }
                }
            } else {
                releaseLocks()
            }
            // The tick's own sample is passed in, so listeners get this pulse's numbers rather
            // than whatever is newest in the deque.
            onSample?.invoke(statsJson(sample))
        }
        // LAN addresses can change on their own (wifi drops, the hotspot comes up).
        val hosts = Pairing.lanAddresses()
        // Lists compare by content, so only a real change in addresses triggers onChange.
        if (hosts != lastHosts) {
            lastHosts = hosts
            if (running != null) onChange()
        }
    }

    class Sample(val down: Long, val up: Long)

    /** Clients with an open connection or seen within the last two minutes. */
    fun activeClients(): List<ProxyServer.Client> {
        val running = server ?: return emptyList()
        /**
         * With CLIENT_STALE_MS at two minutes, a client last seen at t=100000 ms is dropped once
         * the clock passes 220000 ms, unless it still has an open connection.
         */
        val cutoff = System.currentTimeMillis() - CLIENT_STALE_MS
        /**
         * Sorting on the negated lastSeen puts the most recently seen client first.
         */
        return running.clients.values
            .filter { it.open.get() > 0 || it.lastSeen > cutoff }
            .sortedBy { -it.lastSeen }
    }

    fun vpn(): Vpn {
        val manager = context.getSystemService(ConnectivityManager::class.java)
        // A VPN transport on the active network means traffic goes through the VPN.
        manager.getNetworkCapabilities(manager.activeNetwork)?.let {
            if (it.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return Vpn.THROUGH
        }
        // Otherwise, any other network with a VPN transport means a VPN exists that traffic
        // bypasses.
        return if (manager.allNetworks.any {
                manager.getNetworkCapabilities(it)
                    ?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
            }
        ) Vpn.SKIPS else Vpn.NONE
    }

    /** Serves only connections arriving on a local-network address. */
    private fun acceptsOn(address: InetAddress): Boolean =
        address.isSiteLocalAddress || address.isLinkLocalAddress || address.isLoopbackAddress

    /** State reply; [using] is passed through unchanged. */
    fun stateJson(using: Boolean): JSONObject {
        val on = running
        val json = JSONObject().put("t", "proxy").put("on", on)
        // When off, the reply carries only the type and on:false.
        if (on) {
            json.put("hosts", JSONArray(Pairing.lanAddresses()))
            if (prefs.getBoolean(HTTP, true)) json.put("http", prefs.getInt(HTTP_PORT, 8080))
            if (prefs.getBoolean(SOCKS, true)) json.put("socks", prefs.getInt(SOCKS_PORT, 1080))
            // Credentials are sent only when auth is on. Reading them may create and store the
            // defaults.
            if (prefs.getBoolean(AUTH, true)) json.put("user", user).put("pass", password)
            // The PAC path is advertised only when the HTTP listener is enabled.
            if (prefs.getBoolean(HTTP, true)) json.put("pac", "/proxy.pac")
            json.put("using", using)
            json.put("vpn", vpn().name.lowercase())
        }
        return json
    }

    /** Live numbers plus lifetime totals. */
    fun statsJson(sample: Sample?): JSONObject {
        val json = JSONObject().put("t", "proxy_stats")
        // The fallback order is the given sample, then the newest stored sample, then zeros when
        // nothing has been sampled yet.
        val last = sample ?: synchronized(samples) { samples.lastOrNull() } ?: Sample(0, 0)
        json.put("down", last.down)
        json.put("up", last.up)
        json.put("peak_down", peakDown)
        json.put("peak_up", peakUp)
        json.put("total_down", server?.down?.get() ?: 0L)
        json.put("total_up", server?.up?.get() ?: 0L)
        json.put("devices", activeClients().size)
        return json
    }

    /**
     * The history entries are [down, up] pairs, oldest first, one per tick.
     */
    fun historyJson(): JSONObject = statsJson(null).apply {
        put("history", JSONArray().apply {
            synchronized(samples) { samples.forEach { put(JSONArray().put(it.down).put(it.up)) } }
        })
    }

    /** A snapshot for the Proxy screen: samples as (received, sent) pairs, the latest rates and peaks, totals, ports, address and login. */
    fun view(): ProxyView {
        val list = synchronized(samples) { samples.toList() }
        val last = list.lastOrNull() ?: Sample(0, 0)
        return ProxyView(
            list.map { it.down to it.up },
            last.down, peakDown, last.up, peakUp,
            vpn(),
            prefs.getBoolean(UPSTREAM, false),
            prefs.getInt(HTTP_PORT, 8080),
            prefs.getInt(SOCKS_PORT, 1080),
            prefs.getInt(UPSTREAM_PORT, 10808),
            Pairing.lanAddresses().firstOrNull() ?: "",
            user, password,
            server?.down?.get() ?: 0L, server?.up?.get() ?: 0L,
            server?.failedPorts?.let { synchronized(it) { it.toList() } }.orEmpty(),
        )
    }

    /** Stores new HTTP and SOCKS ports (1..65535; others are ignored) and restarts with them. */
    fun setPorts(http: Int, socks: Int) {
        val edit = prefs.edit()
        if (http in 1..65535) edit.putInt(HTTP_PORT, http)
        if (socks in 1..65535) edit.putInt(SOCKS_PORT, socks)
        edit.apply()
        restart()
    }

    /** Stores the local SOCKS5 port to go out through and turns that on; 0 turns it off. */
    fun setUpstreamPort(port: Int) {
        if (port in 1..65535) prefs.edit().putInt(UPSTREAM_PORT, port).putBoolean(UPSTREAM, true).apply()
        else if (port == 0) prefs.edit().putBoolean(UPSTREAM, false).apply()
        restart()
    }

    fun newPassword(): String {
        // The alphabet is 31 characters and has no i, l, o, 0 or 1. Eight picks give 31^8, about
        // 8.5e11, possible passwords.
        val alphabet = "abcdefghjkmnpqrstuvwxyz23456789"
        return String(CharArray(8) { alphabet[random.nextInt(alphabet.length)] })
    }

    companion object {
        private const val PREFS = "proxy"
        private const val ON = "on"
        private const val UPSTREAM = "upstream"
        private const val UPSTREAM_PORT = "upstream_port"
        private const val HTTP = "http"
        private const val SOCKS = "socks"
        private const val HTTP_PORT = "http_port"
        private const val SOCKS_PORT = "socks_port"
        private const val AUTH = "auth"
        /**
         * Sixty samples, one per tick.
         */
        private const val HISTORY = 60
        /**
         * The locks are released after one minute without traffic.
         */
        private const val IDLE_MS = 60_000L
        const val CLIENT_STALE_MS = 2 * 60_000L
    }
}
