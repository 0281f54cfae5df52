/*
 * Runs the real BridgeService under Robolectric and connects PeerLink clients to it over loopback
 * on port 47100. Before each test the service is created and the setup polls until the port
 * accepts a connection; after each test the service is destroyed. Most tests pair with the
 * service's own pairing key and then check a reply. One test drives the handshake by hand with a
 * wrong key. Others cover the dispatcher, the device limit, find-my-phone, a device's own key and
 * the files link.
 */
package app.zenvavan.android

import android.app.Application
import android.app.AppOpsManager
import android.os.Environment
import android.os.Process
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.robolectric.Shadows.shadowOf
import app.zenvavan.protocol.Secure
import java.util.Base64
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ServiceController

/** Peers over the LAN: pairing with the key, refusals, the dispatcher and the seat limit. */
@RunWith(RobolectricTestRunner::class)
class PeersTest {
    private lateinit var controller: ServiceController<BridgeService>
    private lateinit var service: BridgeService

    @Before
    fun start() {
        Host.prepare()
        // The service is only created, not started with a command.
        controller = Robolectric.buildService(BridgeService::class.java).create()
        service = controller.get()
        // The server listens once its accept thread has bound the port.
        val until = System.currentTimeMillis() + 5000
        // A connection is attempted every 20 ms until one succeeds or 5 s pass. Running out of
        // time does not fail here; the test's own connection fails instead.
        while (runCatching { java.net.Socket("127.0.0.1", 47100).close() }.isFailure && System.currentTimeMillis() < until) Thread.sleep(20)
    }

    @After
    fun stop() {
        controller.destroy()
    }

    @Test
    fun theRightKeyGetsHello() {
        PeerLink("d1").pair(service.prefs.pairingKey).use { peer ->
            val hello = peer.next("hello")
            // The service's hello announces protocol version 2 and pcm16 audio.
            assertEquals(2, hello.getInt("v"))
            assertEquals("pcm16", hello.getJSONObject("audio").getString("codec"))
        }
    }

    @Test
    fun aWrongKeyIsRefusedWithAuth() {
        PeerLink("d1").use { peer ->
            val nc = Secure.bytes(16)
            // This is the client's hello, as PeerLink builds it, plus role main and a 16-byte
            // client nonce nc.
            peer.send(JSONObject(peer.hello.toString()).put("t", "hello").put("v", 2).put("role", "main").put("nonce", b64(nc)))
            val ns = Base64.getDecoder().decode(peer.next("challenge").getString("nonce"))
            val wrong = Secure.bytes(32)
            // The proof is an HMAC over "c", then the server nonce ns, then nc, keyed with 32
            // random bytes instead of the pairing key. The server answers with an auth error.
            peer.send(JSONObject().put("t", "proof").put("proof", b64(Secure.hmac(wrong, "c".toByteArray() + ns + nc))))
            val error = peer.next("error")
            assertEquals("auth", error.getString("code"))
            assertEquals("wrong pairing key", error.getString("msg"))
        }
    }

    @Test
    fun aRequestRoundTripsThroughTheDispatcher() {
        PeerLink("d1").pair(service.prefs.pairingKey).use { peer ->
            peer.next("hello")
            peer.send(JSONObject().put("t", "peers"))
            val peers = peer.next("peers").getJSONArray("list")
            // The first entry's name is the hello name PeerLink builds, "Test " followed by the
            // device.
            assertEquals("Test d1", peers.getJSONObject(0).getString("name"))
        }
    }

    @Test
    fun theSeatLimitRefusesADeviceReplacedByAnotherOfItsKind() {
        val key = service.prefs.pairingKey
        PeerLink("d1").pair(key).use { it.next("hello") }
        PeerLink("d2").pair(key).use { it.next("hello") }
        // d1 and d2 each paired and were closed in turn. When d1 returns, its handshake still goes
        // through, and the refusal arrives afterwards as a device_limit error message.
        PeerLink("d1").pair(key).use { peer ->
            val error = peer.next("error")
            assertEquals("device_limit", error.getString("code"))
        }
    }

    @Test
    fun findMyPhoneRingsAndTellsEveryDevice() {
        val key = service.prefs.pairingKey
        PeerLink("d1", "ios").pair(key).use { iphone ->
            iphone.next("hello")
            PeerLink("d2").pair(key).use { android ->
                android.next("hello")
                android.send(JSONObject().put("t", "find_phone").put("on", true))
                // Switching on from the Android peer reaches the iOS peer and is echoed back to
                // the sender, and the service is then ringing.
                assertEquals(true, iphone.next("find_phone").getBoolean("on"))
                assertEquals(true, android.next("find_phone").getBoolean("on"))
                assertEquals(true, service.findPhone.ringing)
                android.send(JSONObject().put("t", "find_phone").put("on", false))
                assertEquals(false, android.next("find_phone").getBoolean("on"))
            }
        }
    }

    @Test
    fun aDeviceComesBackWithItsOwnKey() {
        // Announcing own_key makes the service send a device_key message after hello; its key is
        // kept for the next link.
        val own = PeerLink("d1").apply { hello.getJSONArray("features").put("own_key") }.pair(service.prefs.pairingKey).use { peer ->
            peer.next("hello")
            peer.next("device_key").getString("key")
        }
        // Setting the hello's key to "own" and proving the received key is accepted.
        PeerLink("d1").apply { hello.put("key", "own") }.pair(own).use { peer ->
            peer.next("hello")
        }
        // Once the device proved its own key, a hello with some other key is refused.
        PeerLink("d1").apply { hello.put("key", "own") }.use { peer ->
            val refused = runCatching { peer.pair(Base64.getUrlEncoder().withoutPadding().encodeToString(Secure.bytes(32))) }
            // pair() throws with the bridge's message, so the refusal text is the exception
            // message.
            assertEquals("wrong pairing key", refused.exceptionOrNull()?.message)
        }
    }

    @Test
    fun theFilesSlotListsSharedStorageOnlyWithAllFilesAccess() {
        val key = service.prefs.pairingKey
        // d1 is first paired on a main link before it opens a files link.
        PeerLink("d1").pair(key).use { it.next("hello") }
        val app = ApplicationProvider.getApplicationContext<Application>()
        val appOps = shadowOf(app.getSystemService(AppOpsManager::class.java))
        // MODE_ERRORED withholds all-files access: the files hello reports no access and a listing
        // gets an access error.
        appOps.setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.packageName, AppOpsManager.MODE_ERRORED)
        PeerLink("d1").files(key).use { files ->
            assertEquals(false, files.next("hello").getBoolean("access"))
            files.send(JSONObject().put("t", "files_list").put("rid", 1).put("path", ""))
            assertEquals("access", files.next("error").getString("code"))
        }
        appOps.setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        File(Environment.getExternalStorageDirectory(), "Music").mkdirs()
        // With access allowed and a Music folder in external storage, listing the root path ""
        // returns a page that echoes rid 2 and lists Music first.
        PeerLink("d1").files(key).use { files ->
            assertEquals(true, files.next("hello").getBoolean("access"))
            files.send(JSONObject().put("t", "files_list").put("rid", 2).put("path", ""))
            val page = files.next("files_page")
            assertEquals(2, page.getInt("rid"))
            assertEquals("Music", page.getJSONArray("items").getJSONObject(0).getString("name"))
        }
    }

    /**
     * This is standard Base64 with padding, as the handshake fields here use, unlike the URL-safe,
     * unpadded form of the random key above.
     */
    private fun b64(bytes: ByteArray) = Base64.getEncoder().encodeToString(bytes)
}
