/*
 * Stand-in for the peer apps (the iPhone app, the Android client phone and the Windows computer):
 * a command-line peer that speaks the bridge protocol with the project's own protocol classes.
 * It connects to the bridge's ClientServer (default 127.0.0.1:47100), runs Secure.clientHandshake
 * with the pairing key given on the command line, prints every frame that comes back (a JSON
 * message as one line, audio and data frames as a summary) and sends each JSON line typed on
 * stdin. The bridge drops a link that stays silent for 15 s, so the peer sends {"t":"ping"} every
 * 10 s (its pong is printed only with -v).
 *
 * Usage: Peer [host[:port]] --key KEY [--role main|push|widget|files|notify|link] [--platform ios|android|windows]
 *             [--device ID] [--name NAME] [--own] [--kid KID] [--features a,b,c] [-v]
 *   --key      the pairing key (43 characters, URL-safe Base64, as on the bridge's QR code), or
 *              with --own the device's own key; for --role notify the one-time code itself
 *   --own      prove the device's own key (hello "key":"own") instead of the shared one
 *   --kid      the hello's kid for --role notify (default: Secure.codeId of --key)
 */
package stubs.peer

import app.zenvavan.protocol.Frame
import app.zenvavan.protocol.FrameReader
import app.zenvavan.protocol.FrameWriter
import app.zenvavan.protocol.Secure
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.Socket
import kotlin.concurrent.thread
import kotlin.system.exitProcess

fun main(args: Array<String>) {
    var host = "127.0.0.1"
    var port = 47100
    var key: String? = null
    var role = "main"
    var platform = "android"
    var device = ""
    var name = "Peer stand-in"
    var own = false
    var kid: String? = null
    var features = listOf("device_limit", "held", "own_key")
    var verbose = false
    var i = 0
    fun value(): String = args.getOrNull(++i) ?: usage("${args[i - 1]} needs a value")
    while (i < args.size) {
        when (val a = args[i]) {
            "--key" -> key = value()
            "--role" -> role = value()
            "--platform" -> platform = value()
            "--device" -> device = value()
            "--name" -> name = value()
            "--own" -> own = true
            "--kid" -> kid = value()
            "--features" -> features = value().split(',').map { it.trim() }.filter { it.isNotEmpty() }
            "-v" -> verbose = true
            "-h", "--help" -> usage(null)
            else -> if (a.startsWith("-")) usage("unknown option $a") else {
                host = a.substringBefore(':')
                if (':' in a) port = a.substringAfter(':').toIntOrNull() ?: usage("bad port in $a")
            }
        }
        i++
    }
    val text = key ?: usage("--key is required")
    // A notify link proves a one-time code, used as its UTF-8 bytes; every other key is a pairing key.
    val secret = if (role == "notify") text.toByteArray(Charsets.UTF_8)
    else Secure.pairingKeyBytes(text) ?: usage("--key is not a pairing key (32 bytes, URL-safe Base64)")

    val socket = Socket()
    socket.connect(InetSocketAddress(host, port), 5000)
    socket.tcpNoDelay = true
    val reader = FrameReader(socket.getInputStream())
    val writer = FrameWriter(socket.getOutputStream())
    val hello = JSONObject().put("name", name).put("platform", platform)
        .put("features", JSONArray(features))
        .put("audio", JSONObject().put("codecs", JSONArray().put("pcm16")))
    if (device.isNotEmpty()) hello.put("device", device)
    if (own) hello.put("key", "own")
    if (role == "notify") hello.put("kid", kid ?: Secure.codeId(text))
    try {
        socket.soTimeout = 15_000
        Secure.clientHandshake(reader, writer, secret, role, hello)
        socket.soTimeout = 0
    } catch (e: Exception) {
        System.err.println("refused: ${e.message}")
        exitProcess(1)
    }
    System.err.println("connected to $host:$port as $role ($platform${if (device.isNotEmpty()) ", $device" else ""})")

    // Frames from the bridge, one line each, until it closes the link.
    thread(name = "peer-read", isDaemon = true) {
        try {
            while (true) {
                when (val frame = reader.read() ?: break) {
                    is Frame.Json -> if (verbose || frame.message.optString("t") != "pong") println(frame.message.toString())
                    is Frame.Audio -> println("[audio: ${frame.pcm.size} samples, ${frame.raw.size} bytes]")
                    is Frame.Data -> println("[data: ${frame.bytes.size} bytes]")
                }
                System.out.flush()
            }
            System.err.println("the bridge closed the link")
        } catch (e: Exception) {
            System.err.println("link lost: $e")
        }
        exitProcess(0)
    }

    // Keeps the link alive: the bridge times a silent link out after 15 s.
    thread(name = "peer-ping", isDaemon = true) {
        while (true) {
            Thread.sleep(10_000)
            runCatching { writer.send("ping") }.onFailure { return@thread }
        }
    }

    // Each line typed is one JSON message to the bridge.
    while (true) {
        val line = readLine() ?: break
        if (line.isBlank()) continue
        try {
            writer.send(JSONObject(line))
        } catch (e: JSONException) {
            System.err.println("not a JSON object: ${e.message}")
        }
    }
    socket.close()
    exitProcess(0)
}

private fun usage(problem: String?): Nothing {
    if (problem != null) System.err.println(problem)
    System.err.println(
        "usage: Peer [host[:port]] --key KEY [--role main|push|widget|files|notify|link] " +
            "[--platform ios|android|windows] [--device ID] [--name NAME] [--own] [--kid KID] [--features a,b,c] [-v]"
    )
    exitProcess(if (problem == null) 0 else 2)
}
