package app.zenvavan.android

import android.app.Application
import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.provider.Telephony
import android.telephony.SmsManager
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.zenvavan.android.ai.AiStore
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ServiceController
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.providers.SmsProvider
import stubs.telecom.SmsService
import stubs.ai.AiServer

/** AI: the settings screen, a peer's settings and questions answered through the AI stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h860dp")
class AiTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val ai = AiServer(key = KEY)
    private lateinit var controller: ServiceController<BridgeService>
    private val service get() = controller.get()
    private val prefs get() = app.getSharedPreferences("ai", Context.MODE_PRIVATE)

    @Before
    fun start() {
        Host.prepare()
        // The user lets the app read and send texts; the phone's SMS provider is there.
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS)
        Robolectric.setupContentProvider(SmsProvider::class.java, "sms")
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true)
        SmsService.install()
        synchronized(BridgeService.LOG) { BridgeService.LOG.clear() }
        System.setProperty(AiStore.BASE_PROPERTY, ai.base)
        app.getSharedPreferences("bridge", Context.MODE_PRIVATE).edit().putBoolean("start_on_boot", false).commit()
        controller = Robolectric.buildService(BridgeService::class.java).create()
        val until = System.currentTimeMillis() + 5000
        while (runCatching { java.net.Socket("127.0.0.1", 47100).close() }.isFailure && System.currentTimeMillis() < until) Thread.sleep(20)
    }

    @After
    fun stop() {
        controller.destroy()
        ai.close()
        System.clearProperty(AiStore.BASE_PROPERTY)
    }

    /** The user opens [page] from the drawer and taps the switch [title] (which accepts its wording). */
    private fun switchOnOnScreen(page: String = "AI", title: String = "AI on this phone", pref: String = "enabled") {
        if (!::scenario.isInitialized) scenario = ActivityScenario.launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        else compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithContentDescription("AI").performClick()
        compose.onNode(hasText(page) and hasClickAction()).performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithText(title).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(title).performClick()
        compose.waitUntil(5_000) { prefs.getBoolean(pref, false) }
    }

    private lateinit var scenario: ActivityScenario<AppActivity>

    private fun aiSet(peer: PeerLink, change: JSONObject): JSONObject {
        peer.send(JSONObject().put("t", "ai_set").put("id", "s").put("change", change))
        return peer.next("ai_set")
    }

    /** A text arrives on the phone: the SMS provider gets its row. */
    private fun textArrives(from: String, body: String) {
        app.contentResolver.insert(Telephony.Sms.CONTENT_URI, ContentValues().apply {
            put(Telephony.Sms.ADDRESS, from); put(Telephony.Sms.BODY, body); put(Telephony.Sms.TYPE, Telephony.Sms.MESSAGE_TYPE_INBOX)
        })
    }

    private fun waitFor(what: String, test: () -> Boolean) {
        val until = System.currentTimeMillis() + 10_000
        while (!test()) {
            if (System.currentTimeMillis() > until) throw AssertionError("waited for $what; log: ${synchronized(BridgeService.LOG) { BridgeService.LOG.toList() }}")
            Thread.sleep(50)
        }
    }

    private fun logged(line: String) = synchronized(BridgeService.LOG) { BridgeService.LOG.any { it.endsWith(line) } }

    private fun peer(): PeerLink = PeerLink("d1").pair(service.prefs.pairingKey).also { it.next("hello") }

    @Test
    fun theAiScreenSavesTheSwitchAndTheKeyAndThePeersAreTold() {
        // Home is left before a device connects (its device card fails to draw under this host).
        switchOnOnScreen()
        peer().use { peer ->
            compose.onNode(hasScrollAction()).performScrollToNode(hasText("API key"))
            compose.onNode(hasSetTextAction()).performTextInput(KEY)
            compose.onNodeWithText("Save").performClick()
            compose.waitUntil(5_000) { prefs.getString("key", null) == KEY }
            assertTrue(prefs.getBoolean("accepted", false))
            compose.onNodeWithText("A key is saved").assertExists()
            var state = peer.next("ai")
            while (!state.getBoolean("key")) state = peer.next("ai")
            assertTrue(state.getBoolean("enabled"))
        }
    }

    @Test
    fun aPeersQuestionIsAnsweredThroughTheAiService() {
        switchOnOnScreen()
        peer().use { peer ->
            assertTrue(aiSet(peer, JSONObject().put("key", KEY)).getBoolean("ok"))
            peer.send(JSONObject().put("t", "ai_ask").put("id", "q1").put("mode", "replies")
                .put("texts", JSONArray().put(JSONObject().put("body", "Are you open on Friday?").put("mine", false))))
            val answer = peer.next("ai_answer")
            assertEquals("q1", answer.getString("id"))
            assertTrue(answer.toString(), answer.getBoolean("ok"))
            assertEquals(3, answer.getJSONArray("items").length())
            assertTrue(answer.getJSONArray("items").getString(0).contains("Are you open on Friday?"))
        }
    }

    @Test
    fun aTextOutOfHoursIsAnsweredFromTheNotesElseWithTheFixedText() {
        switchOnOnScreen()
        switchOnOnScreen("Knowledge", "Auto reply out of hours", "auto_accepted")
        val sms = shadowOf(service.getSystemService(SmsManager::class.java))
        peer().use { peer ->
            val change = JSONObject().put("key", KEY).put("notes_on", true).put("auto", true).put("auto_notes", true)
                .put("auto_text", "We are closed now; we will call you back.")
                .put("notes", JSONArray().put(JSONObject().put("id", "n1").put("title", "Hours").put("body", "We open at nine on weekdays.")))
                .put("hours", JSONObject().put("days", JSONArray()).put("start", 540).put("end", 1020))
            val saved = aiSet(peer, change)
            assertTrue(saved.toString(), saved.getBoolean("ok"))
        }
        textArrives("+15551234567", "When do you open?")
        waitFor("the reply from the notes") { sms.lastSentMultipartTextMessageParams != null }
        assertEquals("+15551234567", sms.lastSentMultipartTextMessageParams.destinationAddress)
        assertEquals("We open at nine on weekdays.", sms.lastSentMultipartTextMessageParams.parts.joinToString(""))
        textArrives("+15551234567", "Do you sell bikes?")
        waitFor("the fixed reply") { sms.lastSentMultipartTextMessageParams.parts.joinToString("") != "We open at nine on weekdays." }
        assertEquals("We are closed now; we will call you back.", sms.lastSentMultipartTextMessageParams.parts.joinToString(""))
    }

    companion object {
        const val KEY = "sk-test-0123456789"
    }
}
