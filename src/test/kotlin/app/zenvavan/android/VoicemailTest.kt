package app.zenvavan.android

import android.Manifest
import android.app.Application
import android.os.Looper
import android.telephony.TelephonyManager
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.zenvavan.android.ai.AiCalls
import app.zenvavan.android.ai.AiChange
import app.zenvavan.android.ai.AiHours
import app.zenvavan.android.ai.AiStore
import app.zenvavan.android.ai.VoicemailRule
import app.zenvavan.protocol.Frame
import app.zenvavan.protocol.FrameReader
import app.zenvavan.protocol.FrameWriter
import app.zenvavan.protocol.Secure
import java.net.InetSocketAddress
import java.net.Socket
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import stubs.ai.AiServer
import stubs.telecom.Telecom

/**
 * Voicemail and the AI secretary: a call nobody takes is answered, the greeting and the beep play and
 * the caller's message is kept and sent to the devices. The engine is a separate process (EngineMain, started through ADB, Shizuku
 * or root) that this host cannot start; the test opens the engine's loopback link itself, proving
 * the token as EngineMain does, and sends the far end's audio on it.
 */
@RunWith(RobolectricTestRunner::class)
class VoicemailTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val ai = AiServer(key = AiTest.KEY)
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var controller: ServiceController<BridgeService>
    private lateinit var inCall: ServiceController<CompanionCalls>
    private lateinit var telecom: Telecom
    private val service get() = controller.get()

    @Before
    fun start() {
        Host.prepare()
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ANSWER_PHONE_CALLS)
        synchronized(BridgeService.LOG) { BridgeService.LOG.clear() }
        System.setProperty(AiStore.BASE_PROPERTY, ai.base)
        controller = Robolectric.buildService(BridgeService::class.java).create()
        inCall = Robolectric.buildService(CompanionCalls::class.java).create().bind()
        telecom = Telecom(inCall.get(), service.getSystemService(TelephonyManager::class.java))
        settle("the server") { runCatching { Socket("127.0.0.1", 47100).close() }.isSuccess }
    }

    @After
    fun stop() {
        engineSocket?.close()
        inCall.unbind().destroy()
        controller.destroy()
        // The next test's server needs the port.
        val until = System.currentTimeMillis() + 5000
        while (runCatching { Socket("127.0.0.1", 47100).close() }.isSuccess && System.currentTimeMillis() < until) Thread.sleep(20)
        ai.close()
        System.clearProperty(AiStore.BASE_PROPERTY)
    }

    /** Runs the main looper until [done]; fails after [seconds]. The peer pings meanwhile, as peer apps do. */
    private fun settle(what: String, seconds: Long = 5, done: () -> Boolean) {
        val until = System.currentTimeMillis() + seconds * 1000
        var pinged = System.currentTimeMillis()
        while (!done()) {
            if (System.currentTimeMillis() - pinged > 5000) { peer?.send(JSONObject().put("t", "ping")); pinged = System.currentTimeMillis() }
            if (System.currentTimeMillis() > until) throw AssertionError("waited for $what; log: ${synchronized(BridgeService.LOG) { BridgeService.LOG.toList() }}")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }

    private var peer: PeerLink? = null

    private fun logged(line: String) = synchronized(BridgeService.LOG) { BridgeService.LOG.any { it.endsWith(line) } }

    /** A peer that knows voicemail. */
    private fun voicemailPeer(): PeerLink = PeerLink("d1").apply { hello.put("features", JSONArray().put("device_limit").put("voicemail")) }
        .pair(service.prefs.pairingKey).also { this.peer = it; it.next("hello") }

    private var engineSocket: Socket? = null

    /** The engine links up as EngineMain does: the token from the app's files, then the secure hello. */
    private fun engine(): Pair<FrameReader, FrameWriter> {
        val token = service.prefs.prefs.getString("engine_token", null)!!
        val socket = Socket().apply { connect(InetSocketAddress("127.0.0.1", 47199), 5000) }.also { engineSocket = it }
        val link = FrameReader(socket.getInputStream()) to FrameWriter(socket.getOutputStream())
        Secure.clientHandshake(link.first, link.second, token.toByteArray(), "engine", JSONObject().put("name", "engine").put("version", 1))
        settle("the engine") { service.engine.connected }
        return link
    }

    /** Telecom answers the ringing call the app accepted; the caller speaks for 3 s after the beep, then hangs up. */
    private fun leaveMessage(engine: FrameWriter, call: android.telecom.Call, seconds: Long = 5) {
        telecom.answered(call)
        settle("the recorder after the beep", seconds) { service.recorder != null }
        repeat(150) { f ->
            engine.sendAudio(ShortArray(320) { i -> (sin(2 * PI * 300 * (f * 320 + i) / AiCalls.RATE) * 6000).toInt().toShort() })
        }
        // All 3 s have come once 2.9 s are mixed (the recorder holds the last frames back).
        settle("the message recorded") { (service.recorder?.millis ?: 0) >= 2900 }
        telecom.hangUp(call)
        settle("the message kept") { service.voicemail.messages().isNotEmpty() }
    }

    @Test
    fun anUnansweredCallIsTakenByVoicemailAndItsMessageGoesToThePeer() {
        val peer = voicemailPeer()
        peer.send(JSONObject().put("t", "voicemail_set").put("on", true))
        while (!peer.next("voicemail").getBoolean("on")) continue
        val engine = engine().second

        val call = telecom.ring("+15550002222")
        settle("voicemail answering", 30) { logged("Voicemail: answering") }
        leaveMessage(engine, call)
        val message = service.voicemail.messages().single()
        assertEquals("+15550002222", message.number)
        // The seconds listed are those of the kept WAV (16-bit mono after a 44-byte header).
        assertEquals((service.aiStore.recording(message.id)!!.length() - 44) / (2 * AiCalls.RATE), message.seconds.toLong())
        val voicemails = peer.next("voicemails")
        assertEquals(message.id, voicemails.getString("new"))
        assertEquals(message.id, voicemails.getJSONArray("list").getJSONObject(0).getString("id"))
        peer.close()
    }

    @Test
    fun theSecretaryAgreedToGreetsTheCallerWithSpeechAndThePeerGetsTheTranscriptAndSummary() {
        // AI is on with a key and the business closed all week; the owner turns the secretary on and agrees.
        service.aiStore.apply(AiChange(enabled = true, accept = true, key = AiTest.KEY, hours = AiHours(emptySet(), 540, 1020)), false)
        ActivityScenario.launch<AppActivity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!).use {
            compose.onNodeWithContentDescription("AI").performClick()
            compose.onNode(hasText("Knowledge") and hasClickAction()).performClick()
            // The page shows once it has read the settings (off the main thread).
            compose.waitUntil(5_000) { compose.onAllNodes(hasScrollAction()).fetchSemanticsNodes().isNotEmpty() }
            compose.onNode(hasScrollAction()).performScrollToNode(hasText("AI secretary"))
            compose.onNodeWithText("AI secretary").performClick()
            compose.onNodeWithText("Agree and turn on").performClick()
            compose.waitUntil(5_000) { service.answerMode() == VoicemailRule.Mode.SECRETARY }
        }
        val peer = voicemailPeer()
        val (audio, engine) = engine()
        val heard = AtomicInteger()
        thread(isDaemon = true) { while (true) { val frame = runCatching { audio.read() }.getOrNull() ?: break; if (frame is Frame.Audio) heard.addAndGet(frame.pcm.size) } }

        val call = telecom.ring("+15550003333")
        settle("the secretary answering", 30) { logged("Secretary: answering") }
        leaveMessage(engine, call, 30)
        // The greeting was the AI service's speech, longer than the beep.
        assertTrue(ai.asked.any { it.endsWith("/audio/speech") } && heard.get() > AiCalls.RATE)
        var voicemails = peer.next("voicemails")
        while (!voicemails.has("new")) voicemails = peer.next("voicemails")
        val summary = voicemails.getJSONArray("list").getJSONObject(0).getString("text")
        peer.send(JSONObject().put("t", "rec_report").put("id", voicemails.getString("new")).put("make", false))
        val report = peer.next("rec_report")
        // The transcript tells what the AI service heard; the summary was written from it.
        assertTrue(report.getString("note").startsWith("A caller spoke for 3.0 seconds"))
        assertEquals(summary, report.getString("text"))
        assertTrue(summary.endsWith(report.getString("note")))
        peer.close()
    }
}
