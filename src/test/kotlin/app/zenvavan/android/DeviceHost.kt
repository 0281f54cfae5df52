package app.zenvavan.android

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.provider.Settings
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.zenvavan.android.adb.AdbKey
import app.zenvavan.android.engine.EngineClient
import app.zenvavan.android.engine.EngineUserService
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.adbd.Adbd
import stubs.g1.G1Service

/**
 * The g1 and update stand-in for one test, with the app pointed at it, closed after the test; a
 * failed test prints the app's log.
 */
class G1Rule : TestWatcher() {
    lateinit var g1: G1Service

    override fun starting(description: Description) {
        synchronized(BridgeService.LOG) { BridgeService.LOG.clear() }
        g1 = G1Service()
        System.setProperty("zenvavan.g1", g1.base)
        System.setProperty("zenvavan.updates", g1.base + "version")
    }

    override fun failed(e: Throwable, description: Description) {
        println("App log of ${description.methodName}:\n" + synchronized(BridgeService.LOG) { BridgeService.LOG.joinToString("\n") })
    }

    override fun finished(description: Description) {
        System.clearProperty("zenvavan.g1")
        System.clearProperty("zenvavan.updates")
        g1.close()
    }
}

/** Waits until [done] holds, up to [ms]; fails with [what] otherwise. */
fun waitFor(what: String, ms: Long = 10_000, done: () -> Boolean) {
    val until = System.currentTimeMillis() + ms
    while (!done()) {
        if (System.currentTimeMillis() > until) throw AssertionError("timed out waiting for $what")
        Thread.sleep(20)
    }
}

/** Waits for the bridge's peer server to listen, as PeersTest does. */
fun waitForPeers() = waitFor("the peer server") { runCatching { java.net.Socket("127.0.0.1", 47100).close() }.isSuccess }

/** Opens the app from its launcher entry with pairing on, as a user does. */
fun launchApp(): ActivityScenario<AppActivity> {
    val app = ApplicationProvider.getApplicationContext<Application>()
    Host.prepare()
    app.getSharedPreferences("bridge", Context.MODE_PRIVATE).edit().putBoolean("start_on_boot", true).commit()
    return ActivityScenario.launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
}

/** Opens the app and runs the bridge service it starts. */
fun openApp(): BridgeService {
    launchApp()
    Host.startServices(ApplicationProvider.getApplicationContext<Application>())
    waitForPeers()
    return BridgeService.instance!!
}

/**
 * The engine started in this process as Shizuku starts it: its user service made with a context,
 * then start(token).
 */
fun startEngine(service: BridgeService): EngineUserService =
    EngineUserService(ApplicationProvider.getApplicationContext<Application>()).apply {
        start(service.prefs.prefs.getString("engine_token", null)!!)
    }

/** Developer options on, on Wi-Fi, as Home's audio steps ask; Wireless debugging on or off. */
fun developerOptionsOnWifi(app: Application, wirelessDebugging: Boolean) {
    Settings.Global.putInt(app.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1)
    Settings.Global.putInt(app.contentResolver, "adb_wifi_enabled", if (wirelessDebugging) 1 else 0)
    val cm = app.getSystemService(ConnectivityManager::class.java)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork,
        ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) })
}

/** adbd's stand-in (stubs/adbd), paired earlier: it holds the app's key, and the app knows it paired. */
fun pairedAdbd(app: Application): Adbd = Adbd(app).apply {
    paired += AdbKey(app).publicKey
    app.getSharedPreferences("adb", Context.MODE_PRIVATE).edit().putBoolean("paired", true).commit()
}

/** Ends the engine's link loop (destroy would end the whole process, as it does on a phone). */
fun EngineUserService.stop() {
    val field = EngineUserService::class.java.getDeclaredField("client").apply { isAccessible = true }
    (field.get(this) as EngineClient?)?.shutdown()
}

/**
 * Waits up to 10 s for [text] on the screen. Compose's global snapshot notices (state the app
 * writes from its workers) are sent on each try, as the platform sends them.
 */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) = waitUntil(10_000) {
    Snapshot.sendApplyNotifications()
    onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
}
