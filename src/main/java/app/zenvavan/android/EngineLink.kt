/*
 * Serves one engine connection on loopback port 47199 and remembers the version of the engine
 * currently linked. Connection and disconnection events and JSON messages are passed to the
 * listener on its bridge executor, while audio is handled inline as it arrives.
 */
package app.zenvavan.android

import app.zenvavan.protocol.FrameReader
import app.zenvavan.protocol.FrameWriter
import app.zenvavan.protocol.Secure
import org.json.JSONObject
import java.net.InetAddress
import java.security.MessageDigest

/**
 * Loopback frame server for the local engine. A client is accepted after the secure
 * handshake or the shared-token hello; its messages are handed to [BridgeService] on the
 * bridge executor, and its audio goes to the recorder and then to the group mixer or the client.
 */

internal class EngineLink(private val listener: BridgeService, private val token: String) : FrameServer(
    name = "engine", port = 47199, host = InetAddress.getLoopbackAddress()
) {
    



    /**
     * Zero while nothing is linked, which lets any version through authenticate.
     */
    @Volatile private var linkedVersion = 0

    override fun onConnected(slot: String, hello: JSONObject, w: FrameWriter) {
        linkedVersion = hello.optInt("version", 0)
        listener.bridge.execute { listener.onEngineLink(true, hello) }
    }
    override fun onDisconnected(slot: String) {
        linkedVersion = 0
        listener.bridge.execute { listener.onEngineLink(false, null) }
    }
    /**
     * A newly accepted engine displaces the old one, which is told to shut down.
     */
    override fun onReplaced(old: FrameWriter) { old.send("shutdown") }

    override fun secure(first: JSONObject, r: FrameReader, w: FrameWriter,
                        from: Any): String? =
        if (first.optString("t") == "hello") Secure.serverHandshake(first, r, w, token.toByteArray())
        else null

    override fun authenticate(hello: JSONObject): String? {
        // Returns null to accept, or a reason to reject. For example, with version 3 linked, a
        // hello with version 2, or with no version (read as 0), is refused.
        if (hello.optInt("version", 0) < linkedVersion) {
            return "an engine from a newer build (${linkedVersion}) is linked"
        }
        val tag = hello.optString("t")
        return when {
            tag == "hello" -> if (hello.optString("role") == "engine") null else "expected the engine"
            tag == "engine_hello" -> if (MessageDigest.isEqual(
                hello.optString("token").toByteArray(), token.toByteArray()
            )) null else "bad engine token"
            else -> "expected engine_hello"
        }
    }

    override fun onJson(slot: String, msg: JSONObject) {
        listener.bridge.execute { listener.onEngineMessage(msg) }
    }

    override fun onAudio(slot: String, pcm: ShortArray) {
        listener.recorder?.let { r -> synchronized(r) { if (r.millis < r.maxMs) { r.far.addLast(pcm); r.mix() } } }
        
        // push returns Unit, so whenever a group mixer exists the audio goes only to it and the
        // method returns here.
        listener.lineMixer?.push("line", pcm)?.let { return }
        // Without a group mixer, line audio goes straight to the client while audio is on.
        if (listener.audioOn) listener.client.sendAudio(pcm)
    }
}
