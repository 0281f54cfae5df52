package app.zenvavan.android

import android.Manifest
import android.app.Application
import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.zenvavan.android.dashboard.Dashboard
import app.zenvavan.android.ui.Pairing
import app.zenvavan.android.ai.AiStore
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.Socket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import stubs.telecom.SmsService
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The enterprise part's screens on the regular plan: the Devices tab (one device per kind), the
 * Performance page fed by the activity log, the organisation page and the web dashboard it switches
 * (served once the test sets the enterprise plan).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h860dp")
class EnterpriseScreensTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var service: BridgeService

    @Before
    fun open() {
        Host.prepare()
        awaitPeersPort()
        app.getSharedPreferences("bridge", Context.MODE_PRIVATE).edit().putBoolean("start_on_boot", true).commit()
        ActivityScenario.launch<AppActivity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        Host.startServices(app)
        service = BridgeService.instance!!
        awaitPeersPort(bound = true)
    }

    @After
    fun stop() {
        Host.stopServices()
    }

    private fun pair(device: String) = PeerLink(device).pair(service.prefs.pairingKey).also { it.next("hello") }

    private fun shows(text: String) =
        compose.waitUntil(5_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun theDevicesTabBringsBackADeviceAnotherOfItsKindSetAside() {
        pair("d1").close()
        pair("d2").use { d2 ->
            compose.onNodeWithText("Devices").performClick()
            shows("Test d1")
            compose.onNodeWithText("Test d1").performClick()
            shows("Another device took their place")
            compose.onNodeWithText("Use this device").performClick()
            // The regular plan keeps one device of a kind: the one that was connected steps aside.
            assertEquals("device_limit", d2.next("error").getString("code"))
        }
        compose.waitUntil(5_000) { service.devices["main#d1"]?.status == Devices.Status.ACTIVE }
        assertEquals(Devices.Status.REPLACED, service.devices["main#d2"]?.status)
    }

    @Test
    fun theDevicesTabRemovesADeviceAndLetsItPairAgain() {
        pair("d1").use { d1 ->
            compose.onNodeWithText("Devices").performClick()
            shows("Test d1")
            compose.onNodeWithText("Test d1").performClick()
            compose.onNodeWithText("Remove").performClick()
            shows("Remove Test d1?")
            compose.onAllNodes(hasText("Remove") and hasClickAction()).onLast().performClick()
            assertEquals("removed", d1.next("error").getString("code"))
        }
        shows("Test d1 was removed.")
        compose.onNodeWithText("Allow again").performClick()
        shows("Test d1 may pair again.")
        assertEquals(null, service.devices["main#d1"])
    }

    @Test
    fun thePerformancePageCountsTheTextsADeviceSent() {
        SmsService.install()
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
        pair("d1").use {
            it.send(JSONObject().put("t", "sms_send").put("to", "09120001111").put("body", "Hello"))
            compose.waitUntil(5_000) { service.activityDb.query(null, null, 0L, 0L, setOf("sms_send"), 0L, 1).isNotEmpty() }
        }
        compose.onNodeWithContentDescription("AI").performClick()
        compose.onNodeWithText("Performance").performClick()
        shows("Test d1")
        shows("1 texts sent")
    }

    /** The drawer's organisation page, once its settings have loaded. */
    private fun openOrganisation() {
        compose.onNodeWithContentDescription("AI").performClick()
        compose.onNodeWithText("Organisation").performClick()
        shows("These settings apply to every device")
    }

    @Test
    fun theOrganisationPageKeepsAChange() {
        openOrganisation()
        val row = hasText("Personal score") and hasClickAction()
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(row)
        compose.onNode(row).performSemanticsAction(SemanticsActions.OnClick)
        compose.waitUntil(5_000) { service.aiStore.biz.perfSelf }
        assertTrue(AiStore(app).biz.perfSelf)
    }

    @Test
    @Config(qualifiers = "normal") // a text field in a dialog never idles under a w/h qualifier (Robolectric #8460)
    fun theOrganisationPageShowsTheDoNotSendNumbersAndChangesThem() {
        pair("d1").use {
            it.send(JSONObject().put("t", "dnd").put("number", "09120001111"))
            compose.waitUntil(5_000) { service.doNotSend.has("09120001111") }
        }
        openOrganisation()
        val row = hasText("Numbers not to text") and hasClickAction()
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(row)
        compose.onNode(row and hasText("1")).performClick()
        compose.onNodeWithText("Remove").performClick()
        compose.waitUntil(5_000) { service.doNotSend.all().isEmpty() }
        compose.onNode(hasSetTextAction() and hasText("Number")).performTextInput("09120002222")
        compose.onNodeWithText("Add").performClick()
        compose.waitUntil(5_000) { service.doNotSend.has("09120002222") }
    }

    /**
     * The dashboard's answer to [request] (a GET of its page unless told) that names [host], sent
     * from this machine's loopback address to its LAN address [lan], as from another computer of the LAN.
     */
    private fun dashboard(lan: String, host: String, request: String = "GET /", headers: String = "", body: String = ""): String = Socket().use { s ->
        s.bind(InetSocketAddress("127.0.0.1", 0))
        s.connect(InetSocketAddress(lan, Dashboard.PORT), 5000)
        s.soTimeout = 5000
        s.getOutputStream().write("$request HTTP/1.1\r\nHost: $host\r\n${headers}Content-Length: ${body.length}\r\n\r\n$body".toByteArray())
        String(s.getInputStream().readBytes())
    }

    private fun switchTheDashboardOn() {
        openOrganisation()
        val switch = hasText("Web dashboard") and hasClickAction()
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(switch)
        compose.onNode(switch).performSemanticsAction(SemanticsActions.OnClick)
        compose.waitUntil(5_000) { service.dashboard.running }
    }

    @Test
    fun theDashboardSwitchedOnAnswersOnlyItsOwnHostAndOnlyTheEnterprisePlan() {
        switchTheDashboardOn()
        // Only the LAN is served: a connection from this phone itself is closed unanswered.
        val local = java.net.Socket("127.0.0.1", Dashboard.PORT).use { it.soTimeout = 5000; it.getOutputStream().write("GET / HTTP/1.1\r\n\r\n".toByteArray()); it.getInputStream().readBytes() }
        assertEquals(0, local.size)
        val lan = Pairing.lanAddresses().first()
        // A page asked for under another name (DNS rebinding) is refused before anything else.
        assertTrue(dashboard(lan, "dashboard.example").let { it.startsWith("HTTP/1.1 403") && it.endsWith("{\"error\":\"host\"}") })
        // The dashboard needs the enterprise plan, which the licence in force here never gives.
        assertTrue(dashboard(lan, "$lan:${Dashboard.PORT}").endsWith("{\"error\":\"plan\"}"))
        // With the plan (set here, behind the licence), a browser on another LAN address gets the page.
        service.plan = Devices.Plan(5)
        assertTrue(dashboard(lan, "$lan:${Dashboard.PORT}").startsWith("HTTP/1.1 200"))
    }

    @Test
    fun aPasswordSetOnThePhoneSignsABrowserIn() {
        // The plan is set once the switch has run on the bridge, after the plan the service starts with.
        switchTheDashboardOn()
        service.plan = Devices.Plan(5)
        val field = hasSetTextAction() and hasText("Dashboard password")
        fun set(password: String, answer: String) {
            compose.onNode(hasScrollToNodeAction()).performScrollToNode(field)
            compose.onNode(field).performTextReplacement(password)
            compose.onNode(hasText("Set") and hasClickAction()).performClick()
            shows(answer)
        }
        set("x".repeat(65), "at most 64 characters")
        set("open sesame", "Password set")
        val lan = Pairing.lanAddresses().first()
        val host = "$lan:${Dashboard.PORT}"
        fun login(password: String) = dashboard(lan, host, "POST /api/login", body = JSONObject().put("password", password).toString())
        assertTrue(login("open sesame!").startsWith("HTTP/1.1 401"))
        val cookie = Regex("twd=[^;]+").find(login("open sesame"))!!.value
        assertTrue(dashboard(lan, host, "GET /api/now", "Cookie: $cookie\r\n").startsWith("HTTP/1.1 200"))
        set("", "Password removed")
        assertFalse(service.dashboard.info().getBoolean("password"))
    }
}
