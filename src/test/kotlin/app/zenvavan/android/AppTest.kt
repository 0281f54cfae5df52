/*
 * Drives the app's screens under Robolectric to check that the Settings pairing switch starts and
 * stops the bridge service, and that Home shows a call from a service that is already running.
 * Each test begins with open, which resets Host, empties the service log, stores the pairing flag
 * and launches the package's launch activity. After every test, stop stops the services again. A
 * click on the switch is followed by Host.startServices before the service, its notification or
 * its client are checked.
 */
package app.zenvavan.android

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The pairing switch in Settings runs the service (the screens themselves: ScreensTest). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h860dp")
class AppTest {
    /**
     * The empty rule launches nothing itself, because open starts the activity through
     * ActivityScenario.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()

    private fun open(pairing: Boolean): ActivityScenario<AppActivity> {
        Host.prepare()
        // The log is cleared under its own lock, the same lock CallsTest holds to read it, so the
        // "Bridge started" check sees only this test's entries.
        synchronized(BridgeService.LOG) { BridgeService.LOG.clear() }
        // commit writes the flag synchronously, so it is stored before the launch below.
        app.getSharedPreferences("bridge", Context.MODE_PRIVATE).edit().putBoolean("start_on_boot", pairing).commit()
        // The !! fails the test at once if the package has no launch intent.
        return ActivityScenario.launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
    }

    @After
    fun stop() {
        Host.stopServices()
    }

    @Test
    fun pairingSwitchStartsAndStopsTheService() {
        open(pairing = false)
        // With pairing off, Home has no "Call audio" row.
        compose.onNodeWithText("Call audio").assertDoesNotExist()
        compose.onNodeWithText("Settings").performClick()
        compose.onNodeWithText("Runs the bridge and lets devices pair").performClick()
        Host.startServices(app)
        // The instance is kept here because it is null once the switch is off, and the last check
        // needs its client.
        val service = BridgeService.instance!!
        assertTrue(BridgeService.LOG.any { it.endsWith("Bridge started") })
        assertNotNull(shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(BridgeService.NOTIFICATION_ID))
        compose.onNodeWithText("Home").performClick()
        // waitUntil polls for up to 5 s, and runCatching turns a failed assertExists into false.
        compose.waitUntil(5_000) { runCatching { compose.onNodeWithText("Call audio").assertExists() }.isSuccess }

        compose.onNodeWithText("Settings").performClick()
        compose.onNodeWithText("Runs the bridge and lets devices pair").performClick()
        compose.onNodeWithText("Turn off").performClick()
        Host.startServices(app)
        assertNull(BridgeService.instance)
        // The default is true, so a missing key fails the check and only a stored false passes.
        assertEquals(false, app.getSharedPreferences("bridge", Context.MODE_PRIVATE).getBoolean("start_on_boot", true))
        assertTrue(service.client.closed)
    }

    @Test
    fun homeShowsTheCallOfTheRunningService() {
        TestPhone().use { phone ->
            open(pairing = false)
            phone.telecom.ring("+15550100")
            compose.waitUntil(5_000) { compose.onAllNodesWithText("Ringing").fetchSemanticsNodes().isNotEmpty() }
            // substring matches the number inside a longer text.
            compose.onNodeWithText("+15550100", substring = true).assertExists()
        }
    }
}
