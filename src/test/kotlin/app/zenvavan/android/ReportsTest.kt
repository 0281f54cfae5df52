package app.zenvavan.android

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.util.Base64
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import app.zenvavan.android.engine.EngineUserService
import java.net.URI
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.g1.G1Service

/** Diagnostics and auto reports, the update check and its screen and notices, and the Account tab's licence and market notice. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h860dp")
class ReportsTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val stand = G1Rule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private var engine: EngineUserService? = null

    @After
    fun stop() {
        engine?.stop()
        Host.stopServices()
    }

    private fun notification(id: Int) =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(id)

    @Test
    fun aRequiredUpdateTakesTheScreenAndItsDownloadOpensTheDownloadPage() {
        stand.g1.version = JSONObject().put("latest", "9.1").put("minimum", "9.0")
            .put("force_message", JSONObject().put("en", "Install 9.0 to go on."))
        val scenario = launchApp()
        waitFor("the update check") { AppUpdates.required(app) != null }
        // The screen follows the check at once; Robolectric's reused sandbox may lose that notice
        // after its first test, so the activity is also made again, as after a turn of the phone.
        scenario.recreate()
        compose.waitForText("Update required")
        compose.onNodeWithText("Install 9.0 to go on.").assertExists()
        assertEquals("Update required", notification(AppUpdates.NOTIFICATION_ID_REQUIRED).extras.getString("android.title"))
        assertNull(notification(AppUpdates.NOTIFICATION_ID))
        // The answer names no download address: the button opens the app's download page.
        compose.onNodeWithText("Download").performClick()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://app.example/android", opened.action to opened.dataString)
    }

    @Test
    fun aNewerVersionIsNotifiedOnce() {
        stand.g1.version = JSONObject().put("latest", "1.3").put("minimum", "1.0")
        launchApp()
        compose.waitUntil(10_000) { notification(AppUpdates.NOTIFICATION_ID) != null }
        assertEquals("Version 1.3 is available", notification(AppUpdates.NOTIFICATION_ID).extras.getString("android.title"))
        assertNull(notification(AppUpdates.NOTIFICATION_ID_REQUIRED))
        compose.onNodeWithText("Update required").assertDoesNotExist()
        // Back in the app after the ten minutes between checks: the same version is not notified again.
        app.getSystemService(NotificationManager::class.java).cancelAll()
        app.getSharedPreferences("app_updates", Context.MODE_PRIVATE).edit().putLong("checked", 0).commit()
        launchApp()
        AppUpdates.worker.submit {}.get()
        assertEquals(2, stand.g1.asked.count { it == "GET version" })
        assertNull(notification(AppUpdates.NOTIFICATION_ID))
    }

    @Test
    fun aReportWaitsWhileTheG1ServiceIsAwayAndGoesOutOnTheNextTick() {
        val port = URI(stand.g1.base).port
        stand.g1.close()
        val service = openApp()
        // The engine's probe finds no way into calls on this phone: that is reported.
        engine = startEngine(service)
        waitFor("the report in the queue") { service.reports.load().length() > 0 }
        stand.g1 = G1Service(port)
        val report = stand.g1.nextReport("audio_research", 15)!!
        assertEquals("probe", report.getJSONObject("payload").getString("from"))
        waitFor("the queue to empty") { service.reports.load().length() == 0 }
    }

    @Test
    fun theAccountTabKeepsTheLicenceInForceAndShowsTheEndedMarket() {
        // A signed-in account holding a licence capsule that no key here can verify.
        val capsule = JSONObject().put("device", "x").put("exp", Long.MAX_VALUE).put("until", Long.MAX_VALUE).put("iat", 0)
        app.getSharedPreferences("account", Context.MODE_PRIVATE).edit().putString("token", "t").putString("tel", "+15550100")
            .putString("license_data", Base64.encodeToString(capsule.toString().toByteArray(), Base64.NO_WRAP))
            .putString("license_sig", Base64.encodeToString(ByteArray(70), Base64.NO_WRAP))
            .putLong("expires_at", System.currentTimeMillis() + 86_400_000L).commit()
        val service = openApp()
        compose.onNodeWithText("Account").performClick()
        compose.onNodeWithText("Not active").assertExists()
        compose.onNodeWithText("The licence has to be checked again online. Connect to the internet.").assertExists()
        assertEquals(0, service.plan.limit)
        // The subscription answer says unpaid: the market notice follows.
        waitFor("the subscription check", 15_000) { service.global.ended }
        compose.waitForText("The global edition has ended in this market", substring = true)
    }
}
