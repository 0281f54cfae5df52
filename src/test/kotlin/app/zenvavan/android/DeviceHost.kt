package app.zenvavan.android

import android.app.Application
import android.content.Context
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.zenvavan.android.engine.EngineClient
import app.zenvavan.android.engine.EngineUserService
import org.junit.rules.ExternalResource
import stubs.g1.G1Service

/** The g1 and update stand-in for one test, with the app pointed at it, closed after the test. */
class G1Rule : ExternalResource() {
    lateinit var g1: G1Service

    override fun before() {
        g1 = G1Service()
        System.setProperty("zenvavan.g1", g1.base)
        System.setProperty("zenvavan.updates", g1.base + "version")
    }

    override fun after() {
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

/** Opens the app with pairing on, as a user does, and runs the bridge service it starts. */
fun openApp(): BridgeService {
    val app = ApplicationProvider.getApplicationContext<Application>()
    Host.prepare()
    app.getSharedPreferences("bridge", Context.MODE_PRIVATE).edit().putBoolean("start_on_boot", true).commit()
    ActivityScenario.launch<AppActivity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
    Host.startServices(app)
    waitForPeers()
    return BridgeService.instance!!
}

/** The engine started in this process as Shizuku starts it: EngineUserService.start(token). */
fun startEngine(service: BridgeService): EngineUserService =
    EngineUserService().apply { start(service.prefs.prefs.getString("engine_token", null)!!) }

/** Ends the engine's link loop (destroy would end the whole process, as it does on a phone). */
fun EngineUserService.stop() {
    val field = EngineUserService::class.java.getDeclaredField("client").apply { isAccessible = true }
    (field.get(this) as EngineClient?)?.shutdown()
}
