package app.zenvavan.android

import android.Manifest
import android.app.Application
import android.os.Looper
import android.telephony.TelephonyManager
import androidx.test.core.app.ApplicationProvider
import app.zenvavan.android.ai.AiCalls
import app.zenvavan.protocol.FrameReader
import app.zenvavan.protocol.FrameWriter
import app.zenvavan.protocol.Secure
import java.net.InetSocketAddress
import java.net.Socket
import java.time.Duration
import kotlin.math.PI
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import stubs.telecom.Telecom

/**
 * Voicemail: a call nobody takes is answered, the beep plays and the caller's message is kept and
 * sent to the devices. The engine is a separate process (EngineMain, started through ADB, Shizuku
 * or root) that this host cannot start; the test opens the engine's loopback link itself, proving
 * the token as EngineMain does, and sends the far end's audio on it.
 */
@RunWith(RobolectricTestRunner::class)
class VoicemailTest {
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
        controller = Robolectric.buildService(BridgeService::class.java).create()
        inCall = Robolectric.buildService(CompanionCalls::class.java).create().bind()
        telecom = Telecom(inCall.get(), service.getSystemService(TelephonyManager::class.java))
        settle("the server") { runCatching { Socket("127.0.0.1", 47100).close() }.isSuccess }
    }

    @After
    fun stop() {
        inCall.unbind().destroy()
        controller.destroy()
        // The next test's server needs the port.
        val until = System.currentTimeMillis() + 5000
        while (runCatching { Socket("127.0.0.1", 47100).close() }.isSuccess && System.currentTimeMillis() < until) Thread.sleep(20)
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

    @Test
    fun anUnansweredCallIsTakenByVoicemailAndItsMessageGoesToThePeer() {
        val peer = PeerLink("d1").apply { hello.put("features", JSONArray().put("device_limit").put("voicemail")) }
            .pair(service.prefs.pairingKey).also { this.peer = it }
        peer.next("hello")
        peer.send(JSONObject().put("t", "voicemail_set").put("on", true))
        while (!peer.next("voicemail").getBoolean("on")) continue

        // The engine links up as EngineMain does: the token from the app's files, then the secure hello.
        val token = service.prefs.prefs.getString("engine_token", null)!!
        val socket = Socket().apply { connect(InetSocketAddress("127.0.0.1", 47199), 5000) }
        val engine = FrameWriter(socket.getOutputStream())
        Secure.clientHandshake(FrameReader(socket.getInputStream()), engine, token.toByteArray(), "engine",
            JSONObject().put("name", "engine").put("version", 1))
        settle("the engine") { service.engine.connected }

        val call = telecom.ring("+15550002222")
        settle("voicemail answering", 30) { logged("Voicemail: answering") }
        // Telecom answers the ringing call the app accepted.
        telecom.answered(call)
        settle("the recorder after the beep") { service.recorder != null }
        // The caller speaks for 3 s.
        repeat(150) { f ->
            engine.sendAudio(ShortArray(320) { i -> (sin(2 * PI * 300 * (f * 320 + i) / AiCalls.RATE) * 6000).toInt().toShort() })
        }
        // All 3 s have come once 2.9 s are mixed (the recorder holds the last frames back).
        settle("the message recorded") { (service.recorder?.millis ?: 0) >= 2900 }
        telecom.hangUp(call)
        settle("the message kept") { service.voicemail.messages().isNotEmpty() }
        val message = service.voicemail.messages().single()
        assertEquals("+15550002222", message.number)
        // The seconds listed are those of the kept WAV (16-bit mono after a 44-byte header).
        assertEquals((service.aiStore.recording(message.id)!!.length() - 44) / (2 * AiCalls.RATE), message.seconds.toLong())
        val voicemails = peer.next("voicemails")
        assertEquals(message.id, voicemails.getString("new"))
        assertEquals(message.id, voicemails.getJSONArray("list").getJSONObject(0).getString("id"))
        peer.close()
        socket.close()
    }
}
