/*
 * Drives the app's AI features end to end under Robolectric: each test starts BridgeService,
 * points AiStore at a local AiServer through a system property, then acts either through the
 * Compose UI (drawer pages, switches, dialogs) or through a paired PeerLink that sends JSON
 * messages and waits for replies by type. Incoming texts are rows inserted into the SMS provider,
 * and the app's reactions are read back from the shadow SmsManager, from BridgeService.LOG lines
 * or from AiStore. start blocks until the service's port 47100 answers and stop until it no longer
 * does, so tests never overlap on it. The shared preferences file "ai", the lazily launched
 * activity scenario and the current AiServer are the state the helpers share.
 */
package app.zenvavan.android

import android.app.Activity
import android.app.Application
import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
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
import app.zenvavan.android.ai.AiCalls
import app.zenvavan.android.ai.AiChange
import app.zenvavan.android.ai.AiStore
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.time.Duration
import java.util.Base64
import kotlin.math.PI
import kotlin.math.sin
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
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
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
    /**
     * A var because one test closes it and starts another on the same port; stop closes whichever
     * server is current then.
     */
    private var ai = AiServer(key = KEY)
    private lateinit var controller: ServiceController<BridgeService>
    /**
     * Read through the controller on each use, so it is only valid after start has created the
     * service.
     */
    private val service get() = controller.get()
    /**
     * The tests poll this file for "enabled", "key", "accepted" and "auto_accepted" to know when a
     * screen action has been saved.
     */
    private val prefs get() = app.getSharedPreferences("ai", Context.MODE_PRIVATE)

    @Before
    fun start() {
        Host.prepare()
        // The user lets the app read and send texts; the phone's SMS provider is there.
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS)
        // Registered under the "sms" authority so the inserts made by textArrives through
        // Telephony.Sms.CONTENT_URI land in SmsProvider.
        Robolectric.setupContentProvider(SmsProvider::class.java, "sms")
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true)
        SmsService.install()
        // Cleared under the same lock that waitFor and logged read it with, so each test sees only
        // its own lines.
        synchronized(BridgeService.LOG) { BridgeService.LOG.clear() }
        // Set before the service is built; stop clears it again.
        System.setProperty(AiStore.BASE_PROPERTY, ai.base)
        // Committed synchronously rather than applied, so the value is on disk before the service
        // is created on the next line.
        app.getSharedPreferences("bridge", Context.MODE_PRIVATE).edit().putBoolean("start_on_boot", false).commit()
        // Only onCreate runs; the service is never started with an intent here.
        controller = Robolectric.buildService(BridgeService::class.java).create()
        val until = System.currentTimeMillis() + 5000
        // Polls every 20 ms for up to 5 s until a connection succeeds; if the port never opens the
        // loop simply ends and the test fails later at its first peer.
        while (runCatching { Socket("127.0.0.1", 47100).close() }.isFailure && System.currentTimeMillis() < until) Thread.sleep(20)
    }

    @After
    fun stop() {
        // Destroying the service is what releases port 47100, which the loop below waits for.
        controller.destroy()
        // The next test's server needs the port.
        val until = System.currentTimeMillis() + 5000
        // The mirror of the wait in start: loops while a connection still succeeds, giving up
        // after 5 s.
        while (runCatching { Socket("127.0.0.1", 47100).close() }.isSuccess && System.currentTimeMillis() < until) Thread.sleep(20)
        // Closes the current server, which may be the replacement a test made, not the one built
        // with the class.
        ai.close()
        System.clearProperty(AiStore.BASE_PROPERTY)
    }

    /** The user opens [page] from the drawer. */
    private fun open(page: String) {
        // The first call launches the app's launcher activity; later calls press Back first so the
        // drawer button is reachable again.
        if (!::scenario.isInitialized) scenario = ActivityScenario.launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        else compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithContentDescription("AI").performClick()
        // Matching on text and click action picks the drawer entry rather than any other node that
        // shows the same words.
        compose.onNode(hasText(page) and hasClickAction()).performClick()
    }

    /** The user taps the switch [title] (which accepts its wording) on [page]. */
    private fun switchOnOnScreen(page: String = "AI", title: String = "AI on this phone", pref: String = "enabled") {
        open(page)
        toggle(title, pref)
    }

    private fun toggle(title: String, pref: String) {
        compose.waitUntil(5_000) { compose.onAllNodesWithText(title).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(title).performClick()
        // Passes only once the preference reads true, with a missing value counting as false, so
        // it waits out the save that the tap causes.
        compose.waitUntil(5_000) { prefs.getBoolean(pref, false) }
    }

    private lateinit var scenario: ActivityScenario<AppActivity>

    private fun aiSet(peer: PeerLink, change: JSONObject): JSONObject {
        // Every request uses id "s"; the reply is found by its "ai_set" type, not by id.
        peer.send(JSONObject().put("t", "ai_set").put("id", "s").put("change", change))
        return peer.next("ai_set")
    }

    /** A text arrives on the phone: the SMS provider gets its row. */
    private fun textArrives(from: String, body: String) {
        // Stored as an inbox message, which the service is expected to notice by itself; nothing
        // here notifies it.
        app.contentResolver.insert(Telephony.Sms.CONTENT_URI, ContentValues().apply {
            put(Telephony.Sms.ADDRESS, from); put(Telephony.Sms.BODY, body); put(Telephony.Sms.TYPE, Telephony.Sms.MESSAGE_TYPE_INBOX)
        })
    }

    private fun waitFor(what: String, ms: Long = 10_000, test: () -> Boolean) {
        val until = System.currentTimeMillis() + ms
        while (!test()) {
            // The log is copied under its lock into the failure message, so a timeout shows what
            // the service did meanwhile.
            if (System.currentTimeMillis() > until) throw AssertionError("waited for $what; log: ${synchronized(BridgeService.LOG) { BridgeService.LOG.toList() }}")
            Thread.sleep(50)
        }
    }

    /**
     * Matches by suffix, so whatever precedes the text in a log line is ignored.
     */
    private fun logged(line: String) = synchronized(BridgeService.LOG) { BridgeService.LOG.any { it.endsWith(line) } }

    /**
     * The peer pairs with the key the running service holds and is handed back only after the
     * service's "hello" has been read.
     */
    private fun peer(): PeerLink = PeerLink("d1").pair(service.prefs.pairingKey).also { it.next("hello") }

    @Test
    fun theAiScreenSavesTheSwitchAndTheKeyAndThePeersAreTold() {
        // Home is left before a device connects (its device card fails to draw under this host).
        switchOnOnScreen()
        peer().use { peer ->
            compose.onNode(hasScrollAction()).performScrollToNode(hasText("API key"))
            // onNode needs exactly one match, so the key field must be the only text field on the
            // screen when this runs.
            compose.onNode(hasSetTextAction()).performTextInput(KEY)
            compose.onNodeWithText("Save").performClick()
            compose.waitUntil(5_000) { prefs.getString("key", null) == KEY }
            assertTrue(prefs.getBoolean("accepted", false))
            // The screen reads the saved settings back off the main thread.
            compose.waitUntil(5_000) { compose.onAllNodesWithText("A key is saved", useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
            var state = peer.next("ai")
            // Earlier "ai" state messages may still report no key; this keeps reading until one
            // does, and blocks in next if none ever comes.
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
            // The reply mode is expected to give three suggestions, the first echoing the
            // question's text.
            assertEquals(3, answer.getJSONArray("items").length())
            assertTrue(answer.getJSONArray("items").getString(0).contains("Are you open on Friday?"))
            // The details of a text give back each number it held, the first mark as the first.
            peer.send(JSONObject().put("t", "ai_ask").put("id", "q3").put("mode", "extract").put("text", "Order 123456 ships, code 9876"))
            val fields = peer.next("ai_answer").getJSONArray("fields")
            // The order of the values follows their order in the text.
            assertEquals(listOf("123456", "9876"), (0 until fields.length()).map { fields.getJSONObject(it).getString("value") })
            // A question is answered from a card for each contact (the stand-in echoes the last one).
            textArrives("+15550300", "Is my bike ready?")
            peer.send(JSONObject().put("t", "ai_ask").put("id", "q2").put("q", "Who waits for an answer?"))
            // The reply text holds a JSON card after its first ": ", which is parsed to check
            // which contact was sent.
            val card = JSONObject(peer.next("ai_answer").getString("text").substringAfter(": "))
            assertEquals("+15550300", card.getString("address"))
            assertEquals(1, card.getInt("texts"))
        }
    }

    @Test
    fun aTextOutOfHoursIsAnsweredFromTheNotesElseWithTheFixedText() {
        switchOnOnScreen()
        switchOnOnScreen("Knowledge", "Auto reply out of hours", "auto_accepted")
        // Taken before any text arrives so every later send is recorded on this shadow.
        val sms = shadowOf(service.getSystemService(SmsManager::class.java))
        peer().use { peer ->
            val change = JSONObject().put("key", KEY).put("notes_on", true).put("auto", true).put("auto_notes", true)
                .put("auto_text", "We are closed now; we will call you back.")
                .put("notes", JSONArray().put(JSONObject().put("id", "n1").put("title", "Hours").put("body", "We open at nine on weekdays.")))
                .put("hours", JSONObject().put("days", JSONArray()).put("start", 540).put("end", 1020))
            // An empty "days" list leaves no open day, so any text that arrives is out of hours
            // for the auto reply.
            val saved = aiSet(peer, change)
            assertTrue(saved.toString(), saved.getBoolean("ok"))
        }
        textArrives("+15551234567", "When do you open?")
        // The first send is the answer taken from the matching note.
        waitFor("the reply from the notes") { sms.lastSentMultipartTextMessageParams != null }
        assertEquals("+15551234567", sms.lastSentMultipartTextMessageParams.destinationAddress)
        assertEquals("We open at nine on weekdays.", sms.lastSentMultipartTextMessageParams.parts.joinToString(""))
        textArrives("+15551234567", "Do you sell bikes?")
        // Waits for a send whose text differs from the first reply, since the shadow keeps only
        // the latest parameters.
        waitFor("the fixed reply") { sms.lastSentMultipartTextMessageParams.parts.joinToString("") != "We open at nine on weekdays." }
        assertEquals("We are closed now; we will call you back.", sms.lastSentMultipartTextMessageParams.parts.joinToString(""))
    }

    @Test
    fun theNightlySummariesAgreedToAreKeptAndAPeersQuestionUsesThem() {
        switchOnOnScreen()
        textArrives("+15550300", "Can you repair my tandem by Friday?")
        val question = JSONObject().put("t", "ai_ask").put("id", "q").put("q", "Who asked for a repair?")
        // The stand-in's answer counts the words it was sent.
        fun words(answer: JSONObject) = Regex("Echo \\((\\d+) words\\)").find(answer.getString("text"))!!.groupValues[1].toInt()
        // The word count of the answer before summaries exist, compared with the one after the
        // nightly run.
        val before = peer().use { peer ->
            // Closed all week: the night's run is due.
            assertTrue(aiSet(peer, JSONObject().put("key", KEY).put("hours", JSONObject().put("days", JSONArray()).put("start", 540).put("end", 1020))).getBoolean("ok"))
            peer.send(question)
            words(peer.next("ai_answer"))
        }
        open("Knowledge")
        // The page shows once it has read the settings (off the main thread).
        compose.waitUntil(5_000) { compose.onAllNodes(hasScrollAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Nightly summaries"))
        compose.onNodeWithText("Nightly summaries").performClick()
        compose.onNodeWithText("Agree and turn on").performClick()
        // The ticker looks once a minute whether the night's run is due.
        waitFor("the night's run", 70_000) { logged("Nightly: 1 conversations, 1 summaries kept") }
        val after = peer().use { peer ->
            peer.send(question)
            words(peer.next("ai_answer"))
        }
        // More words sent means the kept summary was added to the question.
        assertTrue("$before < $after", before < after)
    }

    @Test
    @Config(qualifiers = "normal") // a text field in a dialog never idles under a w/h qualifier (Robolectric #8460)
    fun notesComeFromAPickedFileAndTheCheckedOnesAreKept() {
        switchOnOnScreen()
        peer().use { peer -> assertTrue(aiSet(peer, JSONObject().put("key", KEY)).getBoolean("ok")) }
        open("Knowledge")
        compose.onNodeWithText("Notes from a site or a file").performClick()
        compose.onNodeWithText("Choose a file").performClick()
        // Written after the picker was asked for, so its two sentences become the two notes the
        // dialog reports.
        val file = File(app.cacheDir, "shop.txt").apply { writeText("We open at nine on weekdays. Bikes are repaired the same day.") }
        scenario.onActivity { a ->
            val asked = shadowOf(a).nextStartedActivityForResult.intent
            // Hands the activity the picker's result as if the user had chosen this file.
            shadowOf(a).receiveResult(asked, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        compose.waitUntil(10_000) { compose.onAllNodesWithText("2 notes found").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Add").performClick()
        waitFor("the notes kept") { AiStore(app).getBiz().notes.size == 2 }
        // The notes keep the order of the sentences in the file.
        assertEquals("Bikes are repaired the same day.", AiStore(app).getBiz().notes[1].body)
    }

    @Test
    fun theReplyByItselfSkipsCodesMachinesAndANumbersThirdText() {
        // Only the auto reply is agreed to here; the AI switch itself stays off.
        switchOnOnScreen("Knowledge", "Auto reply out of hours", "auto_accepted")
        peer().use { peer ->
            assertTrue(aiSet(peer, JSONObject().put("auto", true).put("auto_text", "Closed now.")
                .put("hours", JSONObject().put("days", JSONArray()).put("start", 540).put("end", 1020))).getBoolean("ok"))
        }
        val sms = shadowOf(service.getSystemService(SmsManager::class.java))
        textArrives("+15557654321", "Your verification code is 482913")
        waitFor("the code skipped") { logged("Reply by itself: none (a code)") }
        textArrives("INFO", "Sale today only")
        waitFor("the sender skipped") { logged("Reply by itself: none (not a person's number)") }
        // Three texts from the same person's number: the first two get the fixed reply and the
        // third hits the limit.
        textArrives("+15557654321", "Hello?")
        textArrives("+15557654321", "Anyone there?")
        textArrives("+15557654321", "Please call me")
        waitFor("the number's limit") { logged("Reply by itself: none (this number's limit)") }
        // Counts the fixed-text replies in the log; the number is shown by its last four digits
        // only.
        assertEquals(2, synchronized(BridgeService.LOG) { BridgeService.LOG.count { it.endsWith("Reply by itself to …4321 (fixed text)") } })
        assertEquals("+15557654321", sms.lastSentMultipartTextMessageParams.destinationAddress)
    }

    @Test
    fun aPeersAiRequestsAreRefusedWhileOffWithoutAgreementAndWithAWrongKey() {
        // The AI page is opened but left off, so the first request reports "off".
        open("AI")
        fun ask(peer: PeerLink): JSONObject {
            peer.send(JSONObject().put("t", "ai_ask").put("id", "q").put("mode", "rewrite").put("target", "formal").put("text", "send it tmrw"))
            return peer.next("ai_answer")
        }
        peer().use { peer ->
            assertEquals("off", ask(peer).getString("error"))
            val refused = aiSet(peer, JSONObject().put("enabled", true).put("key", KEY))
            assertEquals(false, refused.getBoolean("ok"))
            // Turning AI on from a peer is refused until the user has agreed on the phone.
            assertEquals("consent", refused.getString("error"))
            toggle("AI on this phone", "enabled")
            // A wrong key is saved without complaint; the error shows only when the service is
            // asked.
            assertTrue(aiSet(peer, JSONObject().put("key", "sk-wrong-key-000")).getBoolean("ok"))
            assertEquals("key", ask(peer).getString("error"))
            // A service that reads only max_tokens is asked again with it, and answers.
            val port = java.net.URI(ai.base).port
            ai.close()
            // Same port so the base URL in the system property still points at it; this server
            // expects "max_tokens".
            ai = AiServer(port, KEY, "max_tokens")
            assertTrue(aiSet(peer, JSONObject().put("key", KEY)).getBoolean("ok"))
            val answer = ask(peer)
            assertTrue(answer.toString(), answer.getBoolean("ok"))
            assertTrue(answer.getString("text").endsWith("send it tmrw"))
        }
        // Exactly two uses are logged: the failed one with the wrong key and the successful retry.
        assertEquals(listOf("http_401", null), service.aiStore.uses().map { it.error })
    }

    /** A call recorded as the recorder does it: 3 s of the paired device's microphone. */
    private fun recorded(): String {
        val recorder = AiCalls.Recorder(60_000)
        // 150 frames of 320 samples, 48,000 samples in all, of a 440 Hz sine at amplitude 8000.
        repeat(150) { f -> recorder.near(ShortArray(320) { i -> (sin(2 * PI * 440 * (f * 320 + i) / AiCalls.RATE) * 8000).toInt().toShort() }) }
        // saveRecording must return an id here; null would fail the test at once.
        val id = service.aiStore.saveRecording(System.currentTimeMillis(), recorder.wav())!!
        service.aiStore.describeRecording(id, "+15550001111", "call", 3, number = "+15550001111", device = "phone", direction = "in")
        return id
    }

    /** AI on, agreed to, with the stand-in's key (as the AI screen leaves it). */
    private fun aiReady() = assertEquals(null, service.aiStore.apply(AiChange(enabled = true, accept = true, key = KEY), false))

    @Test
    fun theRecordingsScreenMakesARecordingsReport() {
        // Set straight on the store, so no screen is needed to turn AI on.
        aiReady()
        recorded()
        open("Recordings")
        compose.onNodeWithText("Make a report").performClick()
        // The report names the 3-second length given by describeRecording.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("A caller spoke for 3.0 seconds", substring = true).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun aRecordingPlayedToItsEndShowsPlayAgain() {
        val id = recorded()
        // Tells the shadow player the file lasts 3000 ms, so its completion can be reached by
        // idling.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(service.aiStore.fileUri(id)), ShadowMediaPlayer.MediaInfo(3000, 0))
        open("Recordings")
        compose.onNodeWithText("Play 0:03").performClick()
        compose.onNodeWithText("Stop").assertExists()
        // Idling past the 3 s length lets playback finish and the button return to Play.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        compose.onNodeWithText("Play 0:03").assertExists()
    }

    @Test
    @Config(qualifiers = "normal") // a text field in a dialog never idles under a w/h qualifier (Robolectric #8460)
    fun stopClosesTheNotesDialogWhileASiteIsRead() {
        aiReady()
        // A site that takes the connection and never answers.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { site ->
            open("Knowledge")
            compose.waitUntil(5_000) { compose.onAllNodesWithText("Notes from a site or a file").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Notes from a site or a file").performClick()
            // The socket has a backlog of one and never accepts, so the connection waits and
            // reading never finishes.
            compose.onNode(hasSetTextAction()).performTextInput("http://127.0.0.1:${site.localPort}/")
            compose.onNodeWithText("Read").performClick()
            compose.onNodeWithText("Reading…").assertExists()
            compose.onNodeWithText("Stop").performClick()
            // Stop must close the dialog while the read is still pending.
            compose.onNodeWithText("Reading…").assertDoesNotExist()
        }
    }

    @Test
    fun aRecordingIsShownListedFetchedReportedAndDeletedByAPeer() {
        switchOnOnScreen()
        val id = recorded()
        open("Recordings")
        // The list shows recordings by id once it has loaded them.
        compose.waitUntil(5_000) { compose.onAllNodesWithText(id).fetchSemanticsNodes().isNotEmpty() }
        peer().use { peer ->
            peer.send(JSONObject().put("t", "rec_list").put("id", "l1"))
            val item = peer.next("rec_list").getJSONArray("items").getJSONObject(0)
            assertEquals(id, item.getString("id"))
            // No report has been made yet for a new recording.
            assertEquals(false, item.getBoolean("report"))

            peer.send(JSONObject().put("t", "rec_get").put("id", id))
            val first = peer.next("rec_data")
            val bytes = java.io.ByteArrayOutputStream()
            bytes.write(Base64.getDecoder().decode(first.getString("data")))
            // The file comes in parts; the first says how many, and the rest are read in order and
            // joined.
            repeat(first.getInt("parts") - 1) { bytes.write(Base64.getDecoder().decode(peer.next("rec_data").getString("data"))) }
            // The joined Base64 parts must equal the stored file byte for byte.
            assertTrue(service.aiStore.recording(id)!!.readBytes().contentEquals(bytes.toByteArray()))

            assertTrue(aiSet(peer, JSONObject().put("key", KEY)).getBoolean("ok"))
            peer.send(JSONObject().put("t", "rec_report").put("id", id).put("make", true))
            val report = peer.next("rec_report")
            assertTrue(report.toString(), report.getBoolean("ok"))
            assertTrue(report.getString("note").startsWith("A caller spoke for 3.0 seconds"))
            // The report's text ends with its note.
            assertTrue(report.getString("text").endsWith(report.getString("note")))

            peer.send(JSONObject().put("t", "rec_delete").put("id", id))
            assertTrue(peer.next("rec_deleted").getBoolean("ok"))
            // Deleting from a peer also removes the row from the open screen.
            compose.waitUntil(5_000) { compose.onAllNodesWithText(id).fetchSemanticsNodes().isEmpty() }
            peer.send(JSONObject().put("t", "rec_list").put("id", "l2"))
            assertEquals(0, peer.next("rec_list").getJSONArray("items").length())
        }
    }

    companion object {
        /**
         * The key AiServer accepts; any other key gets a refusal.
         */
        const val KEY = "sk-test-0123456789"
    }
}
