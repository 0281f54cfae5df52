package app.zenvavan.android

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasSetTextAction
import java.io.DataInputStream
import java.net.ServerSocket
import java.net.Socket
import java.util.Base64
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The LAN proxy: switched by a peer, relaying HTTP and SOCKS5 with its password, the market gate and the Proxy tab. */
// No screen size qualifier: with one, a text field in a dialog never lets Compose idle under Robolectric (its issue 8460).
@RunWith(RobolectricTestRunner::class)
class ProxyTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val stand = G1Rule()

    /** An echo server: each connection gets back what it sent, until it ends its side. */
    private val echo = ServerSocket(0).also { server ->
        thread(isDaemon = true) {
            while (true) {
                val s = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { s.use { it.getInputStream().copyTo(it.getOutputStream()) } }
            }
        }
    }

    private fun peer(service: BridgeService) = PeerLink("d1").apply { hello.getJSONArray("features").put("proxy") }
        .pair(service.prefs.pairingKey).also { it.next("hello") }

    /** The next proxy state that says [on]; a peer with the proxy feature gets one when it connects too. */
    private fun PeerLink.proxy(on: Boolean): JSONObject {
        while (true) next("proxy").let { if (it.getBoolean("on") == on) return it }
    }

    @After
    fun stop() {
        Host.stopServices()
        echo.close()
    }

    /** Sends [request] to [port], ends the sending side and reads everything that comes back. */
    private fun exchange(port: Int, request: ByteArray, socks: ((Socket) -> Unit)? = null): ByteArray =
        Socket("127.0.0.1", port).use { s ->
            s.soTimeout = 5000
            socks?.invoke(s)
            s.getOutputStream().write(request)
            s.shutdownOutput()
            s.getInputStream().readBytes()
        }

    @Test
    fun aPeerSwitchesTheProxyOnAndItRelaysHttpAndSocks() {
        stand.g1.paid = true
        val service = openApp()
        peer(service).use { peer ->
            peer.send(JSONObject().put("t", "proxy").put("on", true))
            val state = peer.proxy(true)
            val user = state.getString("user")
            val pass = state.getString("pass")

            // HTTP: without the password the proxy asks for it; with it, the request goes on in origin form.
            val target = "http://127.0.0.1:${echo.localPort}/hello?x=1"
            val refused = exchange(state.getInt("http"), "GET $target HTTP/1.1\r\nHost: a\r\n\r\n".toByteArray())
            assertTrue(String(refused).startsWith("HTTP/1.1 407"))
            val auth = Base64.getEncoder().encodeToString("$user:$pass".toByteArray())
            val relayed = String(exchange(state.getInt("http"),
                "GET $target HTTP/1.1\r\nHost: a\r\nProxy-Authorization: Basic $auth\r\n\r\n".toByteArray()))
            assertTrue(relayed, relayed.startsWith("GET /hello?x=1 HTTP/1.1\r\nHost: a\r\n"))
            assertFalse(relayed.contains("Proxy-Authorization"))

            // SOCKS5: a wrong password is turned down; the right one gets a CONNECT through.
            fun login(password: String): (Socket) -> Int = { s ->
                val out = s.getOutputStream()
                val input = DataInputStream(s.getInputStream())
                out.write(byteArrayOf(5, 1, 2))
                assertArrayEquals(byteArrayOf(5, 2), ByteArray(2).also { input.readFully(it) })
                out.write(byteArrayOf(1, user.length.toByte()) + user.toByteArray() + byteArrayOf(password.length.toByte()) + password.toByteArray())
                ByteArray(2).also { input.readFully(it) }[1].toInt()
            }
            Socket("127.0.0.1", state.getInt("socks")).use { assertEquals(1, login("wrong")(it)) }
            val echoed = exchange(state.getInt("socks"), "ping".toByteArray()) { s ->
                assertEquals(0, login(pass)(s))
                val port = echo.localPort
                s.getOutputStream().write(byteArrayOf(5, 1, 0, 1, 127, 0, 0, 1, (port shr 8).toByte(), port.toByte()))
                val reply = ByteArray(10).also { DataInputStream(s.getInputStream()).readFully(it) }
                assertEquals(0, reply[1].toInt())
            }
            assertEquals("ping", String(echoed))
        }
    }

    @Test
    fun anUnpaidSubscriptionClosesTheProxyAndTurnsDevicesAway() {
        val service = openApp()
        peer(service).use { peer ->
            peer.send(JSONObject().put("t", "proxy").put("on", true))
            peer.proxy(true)
            // The service asks the g1 service for the subscription on its first tick; unpaid ends the market.
            waitFor("the subscription check", 15_000) { service.global.ended }
            waitFor("the proxy to stop") { !service.proxy.running }
            peer.proxy(false)
            peer.send(JSONObject().put("t", "proxy").put("on", true))
            assertFalse(peer.next("proxy").getBoolean("on"))
        }
        PeerLink("d2").pair(service.prefs.pairingKey).use { peer ->
            val refused = peer.next("error")
            assertEquals("subscription", refused.getString("code"))
            assertEquals("Zenvavan's global edition has ended on this phone.", refused.getString("msg"))
        }
    }

    @Test
    fun theProxyTabMovesTheProxyToOtherPorts() {
        stand.g1.paid = true
        val service = openApp()
        peer(service).use { it.send(JSONObject().put("t", "proxy").put("on", true)); it.proxy(true) }
        compose.onNodeWithText("Proxy").performClick()
        compose.waitForText("8080")
        // The ports sit under the tab bar on a small screen until their group is scrolled to the top.
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(3)
        compose.onNodeWithText("8080").performClick()
        compose.waitUntil(5_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement("8181")
        compose.onNodeWithText("OK").performClick()
        // The new listener answers, and the server it belongs to is the one running.
        waitFor("the proxy on 8181") {
            runCatching { Socket("127.0.0.1", 8181).close() }.isSuccess && service.proxy.stateJson(false).optInt("http") == 8181
        }
        assertTrue(runCatching { Socket("127.0.0.1", 8080).close() }.isFailure)
    }

    @Test
    fun theProxyTabNamesAPortAnotherProgramHolds() { ServerSocket(0).use { held ->
        stand.g1.paid = true
        ApplicationProvider.getApplicationContext<Application>().getSharedPreferences("proxy", Context.MODE_PRIVATE)
            .edit().putInt("http_port", held.localPort).commit()
        val service = openApp()
        peer(service).use { it.send(JSONObject().put("t", "proxy").put("on", true)); it.proxy(true) }
        compose.onNodeWithText("Proxy").performClick()
        compose.waitForText("SOCKS port")
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Port ${held.localPort} is held", substring = true))
    } }
}
