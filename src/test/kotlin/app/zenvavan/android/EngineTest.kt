package app.zenvavan.android

import android.app.Application
import android.app.NotificationManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import app.zenvavan.android.engine.EngineUserService
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import stubs.adbd.Adbd
import stubs.root.RootHelperApp
import stubs.shizuku.ShizukuServer

/** The engine: its link to the running service, its starts, and the jobs it does for the app and the peers. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h860dp")
class EngineTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val stand = G1Rule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val engines = ArrayList<EngineUserService>()

    @After
    fun stop() {
        engines.forEach { it.stop() }
        Host.stopServices()
    }

    @Test
    fun theEngineLinksAndHomeShowsAudioReady() {
        val service = openApp()
        PeerLink("d1").pair(service.prefs.pairingKey).use { peer ->
            peer.next("hello")
            compose.waitForText("audio not ready", substring = true)
            engines += startEngine(service)
            compose.waitForText("audio ready", substring = true)
            assertTrue(peer.next("status").getBoolean("engine"))
        }
    }

    @Test
    fun theRootHelperStartsTheEngineWithTheService() {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "app.zenvavan.root" })
        Robolectric.setupContentProvider(RootHelperApp::class.java, "app.zenvavan.root.engine")
        val service = openApp()
        waitFor("the engine's start") { BridgeService.LOG.any { it.endsWith("Engine build 170: linked") } }
        assertTrue(service.engine.connected)
        assertEquals(EngineStart.ROOT, service.engineStart)
    }

    @Test
    fun anEngineWithAnotherTokenIsTurnedAwayForGood() {
        val service = openApp()
        // Engines left from earlier tests (every test has its own token) are turned away within their 2 s retry.
        Thread.sleep(3_000)
        fun refusals() = ShadowLog.getLogs().count { it.msg.startsWith("engine turned away") && it.msg.contains("wrong pairing key") }
        val before = refusals()
        engines += EngineUserService(app).apply { start("not the token") }
        waitFor("the refusal") { refusals() == before + 1 }
        // Turned away for good: it does not try again every two seconds.
        Thread.sleep(5_000)
        assertEquals(before + 1, refusals())
        assertFalse(service.engine.connected)
    }

    @Test
    fun theEngineServesThePeersHotspotAndClipboard() {
        val service = openApp()
        PeerLink("d1").pair(service.prefs.pairingKey).use { peer ->
            peer.next("hello")
            peer.send(JSONObject().put("t", "hotspot").put("on", true))
            assertEquals("The hotspot needs Zenvavan's engine running on the Android phone.", peer.next("error").getString("msg"))

            engines += startEngine(service)
            waitFor("the engine") { service.engine.connected }
            // The engine switches the hotspot off through the system's tethering service.
            peer.send(JSONObject().put("t", "hotspot").put("on", false))
            val hotspot = peer.next("hotspot")
            assertEquals(false to true, hotspot.getBoolean("on") to hotspot.getBoolean("ok"))
            // The engine watches the clipboard for the peer.
            peer.send(JSONObject().put("t", "clip_watch").put("on", true))
            Thread.sleep(1_000)
            app.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("note", "copied on the phone"))
            assertEquals("copied on the phone", peer.next("clipboard").getString("text"))
        }
    }

    @Test
    fun advancedRunsTheAudioTestsInTheEngine() {
        val service = openApp()
        engines += startEngine(service)
        compose.onNodeWithText("Settings").performClick()
        compose.onNodeWithText("Audio pipeline, tests and reports", substring = true).performClick()
        // The engine's probe of this phone shows first.
        compose.waitForText("Telephony output: false", substring = true)
        compose.onNodeWithText("Test capture").performClick()
        assertEquals("Test queued", ShadowToast.getTextOfLatestToast())
        // Each method's result is listed under its name, the ones this phone can't open too.
        compose.waitForText("test_capture · Call downlink extraction (Android 12+): failed", substring = true)
        compose.waitForText("test_capture · Voice call: silent", substring = true)

        // The research asked for by hand, once the engine's own run for this build is done, is reported.
        waitFor("the engine's own research") { service.prefs.prefs.getInt("research_build", 0) == 170 }
        compose.onNodeWithText("Research").performClick()
        assertEquals("Audio research started", ShadowToast.getTextOfLatestToast())
        waitFor("the research report") {
            stand.g1.reports.count { it.optString("kind") == "audio_research" && it.getJSONObject("payload").has("apps") } == 2
        }
        // The report to share is the app's log.
        compose.onNodeWithText("Share report").performClick()
        val shared = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Test test_capture · Voice call: silent"))
    }

    @Test
    fun aPairingCodeWithoutThePairingDialogIsExplained() {
        developerOptionsOnWifi(app, wirelessDebugging = true)
        val service = openApp()
        pairWithCode("123456")
        compose.waitForText("Open Pair device with pairing code first.")
        assertEquals(BridgeService.PairState.NO_DIALOG, service.pairState)
        val notice = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .single { it.extras.getString("android.title") == "Pair with Wireless debugging" }
        assertTrue(notice.extras.getCharSequence("android.text")!!.startsWith("Open \"Pair device with pairing code\""))
        assertEquals("The pairing dialog isn't open on this phone", stand.g1.nextReport("pairing_failed")!!.getJSONObject("payload").getString("detail"))
    }

    @Test
    fun wirelessDebuggingStartsTheEngine() {
        developerOptionsOnWifi(app, wirelessDebugging = false)
        pairedAdbd(app).use {
            val service = openApp()
            waitFor("the start to wait for Wireless debugging") { service.engineStart == EngineStart.WAITING }
            PeerLink("d1").pair(service.prefs.pairingKey).use { peer ->
                peer.next("hello")
                // The user switches Wireless debugging on.
                Settings.Global.putInt(app.contentResolver, "adb_wifi_enabled", 1)
                compose.waitForText("audio ready", substring = true)
                assertTrue(peer.next("status").getBoolean("engine"))
                assertEquals(EngineStart.WIRELESS, service.engineStart)
            }
        }
    }

    @Test
    fun aPairingCodeIsRefusedAtTheKeyingMaterial() {
        developerOptionsOnWifi(app, wirelessDebugging = true)
        Adbd(app).use { adbd ->
            adbd.pairingDialog = true
            val service = openApp()
            pairWithCode("000000")
            compose.waitForText("Pairing failed. Try again.")
            assertFalse(service.wireless.paired)
            // The code reached adbd's pairing port and its TLS session; under Robolectric the app can't export that
            // session's keying material (stubs/adbd), so pairing ends there, before the code itself is checked.
            assertEquals("Socket is not a supported socket.", stand.g1.nextReport("pairing_failed")!!.getJSONObject("payload").getString("detail"))
        }
    }

    @Test
    fun allowingTheAppInShizukuStartsTheEngine() {
        ShizukuServer(app).use {
            val service = openApp()
            compose.waitForText("Allow Zenvavan in Shizuku")
            compose.onNode(hasScrollToIndexAction()).performScrollToIndex(2)
            compose.onAllNodesWithText("Allow").onLast().performClick()
            // Shizuku's API hands the service's binder to the app on its main looper.
            waitFor("the engine") { shadowOf(Looper.getMainLooper()).idle(); service.engine.connected }
            assertEquals(EngineStart.SHIZUKU, service.engineStart)
        }
    }

    /** Types [code] at Home's pairing step and sends it, as the user does. */
    private fun pairWithCode(code: String) {
        compose.waitForText("Pair with a code")
        compose.onNode(hasSetTextAction()).performTextInput(code)
        // The code's own Pair button, after the step's; the audio card (the third) scrolled to the top keeps it clear of the tab bar.
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(2)
        compose.onAllNodesWithText("Pair").onLast().performClick()
        Host.startServices(app)
    }
}
