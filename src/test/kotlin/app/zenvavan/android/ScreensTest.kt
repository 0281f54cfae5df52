/*
 * Drives the app's UI through Robolectric and Compose semantics. Each test launches AppActivity
 * through open(), which calls Host.prepare(), stores start_on_boot as true in the bridge
 * preferences, launches the activity and then calls Host.startServices. The tests then click tabs,
 * drawer pages and sub screens and wait for text to appear with shows(). The compose rule is
 * empty, so it attaches to whatever activity the scenario launched, and stop() after each test
 * calls Host.stopServices. Beyond navigation, the tests cover the order in which back leaves
 * screens, the deep link, the language choice and the Bluetooth wake switch with its permission
 * request.
 */
package app.zenvavan.android

import android.Manifest
import android.app.Application
import android.app.LocaleManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsNotDisplayed
import androidx.compose.ui.test.assertWidthIsAtLeast
import androidx.compose.ui.unit.dp
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The app's screens: every tab, sub screen and drawer page opens and shows its content; the deep link. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h860dp")
class ScreensTest {
    /**
     * Created empty, so it does not set content itself; it finds the compose hierarchy of the
     * activity that ActivityScenario launches.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * The application context, from which launch intents, preferences, system services and
     * Robolectric shadows are taken.
     */
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * The steps run in a fixed order: Host.prepare() and the preference write come before the
     * launch, and Host.startServices comes after it. The scenario is returned so that tests can
     * reach the live activity, its back dispatcher or its link handler.
     */
    private fun open(intent: Intent): ActivityScenario<AppActivity> {
        Host.prepare()
        // commit() writes synchronously, unlike apply(), so the flag is stored before the launch
        // on the next line.
        app.getSharedPreferences("bridge", Context.MODE_PRIVATE).edit().putBoolean("start_on_boot", true).commit()
        val scenario = ActivityScenario.launch<AppActivity>(intent)
        Host.startServices(app)
        return scenario
    }

    /**
     * Waits up to 5 s for any of the '|'-separated alternatives to appear as a substring of some
     * node's text. For example, "Port|The proxy is not available" passes on either one. On a
     * timeout it prints the whole semantics tree from the root at unlimited depth, then rethrows,
     * so the test still fails.
     */
    private fun shows(text: String) = try {
        compose.waitUntil(5_000) { text.split('|').any { compose.onAllNodesWithText(it, substring = true).fetchSemanticsNodes().isNotEmpty() } }
    } catch (e: Throwable) { println(compose.onAllNodes(androidx.compose.ui.test.isRoot()).printToString(Int.MAX_VALUE)); throw e }

    /**
     * Runs after every test, failed ones included, so the services that open() started do not
     * carry over into the next test.
     */
    @After
    fun stop() {
        Host.stopServices()
    }

    @Test
    fun everyTabSubScreenAndDrawerPageOpens() {
        // The package's launch intent, as a launcher sends it; !! fails the test if the package
        // has none.
        open(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        shows("Call audio")
        // Under the tab bar at the list's end: the button's own click, as accessibility gives it.
        compose.onNodeWithText("Show me how").performSemanticsAction(SemanticsActions.OnClick)
        // The guide behind the button names developer options; Back returns to home before the tab
        // loop starts.
        shows("Developer options")
        compose.onNodeWithContentDescription("Back").performClick()
        // Each pair is a tab label and a text that the tab shows. Because the tabs are clicked in
        // this order, Settings is the current tab once the loop ends.
        for ((tab, text) in listOf(
            "Devices" to "No devices are linked yet.",
            // The proxy's ports, or why it is not running (its ports taken).
            "Proxy" to "Port|The proxy is not available",
            "Account" to "Not signed in",
            "Settings" to "Runs the bridge and lets devices pair",
        )) {
            compose.onNodeWithText(tab).performClick()
            shows(text)
        }
        // Settings ends with the app's about line.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Zenvavan 0.19.1", substring = true))
        compose.onNodeWithText("Audio pipeline, tests and reports").performClick()
        shows("Audio pipeline")
        // Under the audio controls, the lines the app wrote to its log, under their title.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Bridge started", substring = true))
        // assertExists only checks that the title is in the tree, not that it is on screen.
        compose.onNodeWithText("Events").assertExists()
        compose.onNodeWithContentDescription("Back").performClick()
        // Each page is opened from the drawer behind the "AI" content description. Adding
        // hasClickAction() to hasText(page) narrows the match to a clickable node, because onNode
        // fails when more than one node matches.
        for ((page, text) in listOf(
            "AI" to "AI on this phone",
            "Usage" to "Requests",
            "Labels" to "Add a label",
            "Knowledge" to "Use notes",
            "Recordings" to "Room",
            "Organisation" to "These settings apply to every device",
            "Performance" to "Nothing in this range.",
        )) {
            compose.onNodeWithContentDescription("AI").performClick()
            compose.onNode(hasText(page) and hasClickAction()).performClick()
            shows(text)
            compose.onNodeWithContentDescription("Back").performClick()
        }
        // After the last Back, the app is shown again on the Settings tab that was current before
        // the drawer loop.
        shows("Runs the bridge and lets devices pair")
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun thePairingCodeLeavesItsTitleTheWidthToRead() {
        open(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        compose.onNodeWithText("Settings").performClick()
        // Drawn as on a phone (real text sizes), 400 dp wide: the code goes under the title.
        compose.onNodeWithText("Pairing code").assertWidthIsAtLeast(80.dp)
    }

    @Test
    fun theDeepLinkOpensTheAccountTab() {
        val link = { host: String -> Intent(Intent.ACTION_VIEW, Uri.parse("zenvavan://$host")).setPackage(app.packageName) }
        // A pairing link is not the account's: the app opens at home.
        val scenario = open(link("pair"))
        shows("Call audio")
        // fetchSemanticsNodes returns at once, so this checks that the account text is absent
        // right after home appears, not that it never shows.
        assertTrue(compose.onAllNodesWithText("Not signed in").fetchSemanticsNodes().isEmpty())
        // A link that arrives while the app is open (onNewIntent) switches to the account tab.
        scenario.onActivity { it.handleLink(link("account")) }
        shows("Not signed in")
        shows("Not active")
    }

    /**
     * The expected back order is sub screen, then Settings, then the home tab; after that, the
     * drawer closes, and a final back finishes the activity.
     */
    @Test
    fun backLeavesTheSubScreenThenTheTabThenTheApp() {
        val scenario = open(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        // Dispatches back through the activity's OnBackPressedDispatcher, as a system back gesture
        // would, so that registered back callbacks receive it.
        val back = { scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() } }
        compose.onNodeWithText("Settings").performClick()
        compose.onNodeWithText("Audio pipeline, tests and reports").performClick()
        shows("Audio pipeline")
        back()
        shows("Runs the bridge and lets devices pair")
        back()
        shows("Call audio")
        compose.onNodeWithContentDescription("AI").performClick()
        shows("Organisation")
        back()
        // Polls instead of asserting once, because the drawer entry can stay displayed for a while
        // after back; assertIsNotDisplayed throws until the entry is gone.
        compose.waitUntil(5_000) { runCatching { compose.onNodeWithText("Organisation").assertIsNotDisplayed() }.isSuccess }
        back()
        // The last back, with no screen or drawer left to close, must finish the activity.
        scenario.onActivity { assertTrue(it.isFinishing) }
    }

    @Test
    fun theLanguageChoiceSetsTheAppsLocale() {
        open(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        compose.onNodeWithText("Settings").performClick()
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("English"))
        compose.onNodeWithText("English").performSemanticsAction(SemanticsActions.OnClick)
        // Clicking English sets the app's locales to exactly "en"; choosing System then leaves the
        // list empty, which means the app follows the system language.
        assertEquals("en", app.getSystemService(LocaleManager::class.java).applicationLocales.toLanguageTags())
        compose.onNodeWithText("System").performSemanticsAction(SemanticsActions.OnClick)
        assertTrue(app.getSystemService(LocaleManager::class.java).applicationLocales.isEmpty)
    }

    @Test
    fun theBluetoothWakeSwitchAsksForBluetoothThenRunsTheWakeServer() {
        // The first flip lacks the Bluetooth permissions: the activity requests
        // BLUETOOTH_ADVERTISE and ble_wake stays false. After the grant, one flip turns ble_wake
        // on and starts the service's bleWake, and the next flip clears it again.
        val scenario = open(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        // Matching the clickable row rather than the label alone makes the click reach the
        // switch's own action.
        val row = hasText("Bluetooth wake") and hasClickAction()
        val flip = {
            compose.onNode(hasScrollToNodeAction()).performScrollToNode(row)
            compose.onNode(row).performSemanticsAction(SemanticsActions.OnClick)
        }
        flip()
        // Only the last permission in the latest request is checked, so other permissions may come
        // before it in the same request.
        scenario.onActivity { assertEquals(Manifest.permission.BLUETOOTH_ADVERTISE, shadowOf(it).lastRequestedPermission.requestedPermissions.last()) }
        assertFalse(prefs().getBoolean("ble_wake", false))
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE)
        flip()
        assertTrue(prefs().getBoolean("ble_wake", false))
        // BridgeService.instance is read repeatedly, because the wake server may appear only after
        // the preference has been written.
        compose.waitUntil(5_000) { BridgeService.instance?.bleWake != null }
        flip()
        compose.waitUntil(5_000) { BridgeService.instance?.bleWake == null }
    }

    /**
     * The same preferences file that open() writes start_on_boot into.
     */
    private fun prefs() = app.getSharedPreferences("bridge", Context.MODE_PRIVATE)
}
