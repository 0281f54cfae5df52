package app.zenvavan.android

import app.zenvavan.protocol.Frame
import app.zenvavan.protocol.FrameReader
import app.zenvavan.protocol.FrameWriter
import app.zenvavan.protocol.Secure
import java.net.InetSocketAddress
import java.net.Socket
import org.json.JSONArray
import org.json.JSONObject

/** A test's peer on loopback: hello and handshake as the peer apps do, then JSON both ways. */
class PeerLink(val device: String, platform: String = "android") : AutoCloseable {
    private val socket = Socket().apply { connect(InetSocketAddress("127.0.0.1", 47100), 5000); soTimeout = 5000 }
    val reader = FrameReader(socket.getInputStream())
    val writer = FrameWriter(socket.getOutputStream())
    val hello: JSONObject = JSONObject().put("name", "Test $device").put("platform", platform).put("device", device)
        .put("features", JSONArray().put("device_limit"))

    /** Proves [key] on a [role] link; throws with the bridge's message when it refuses. */
    fun pair(key: String, role: String = "main"): PeerLink = apply { Secure.clientHandshake(reader, writer, Secure.pairingKeyBytes(key)!!, role, hello) }

    /** The device's files link, proved with the shared key. */
    fun files(key: String): PeerLink = pair(key, "files")

    /** The next JSON message of type [t], skipping others; fails after 5 s. */
    fun next(t: String): JSONObject {
        while (true) {
            val message = (reader.read() as? Frame.Json)?.message ?: continue
            if (message.optString("t") == t) return message
        }
    }

    fun send(message: JSONObject) = writer.send(message)

    override fun close() = socket.close()
}
