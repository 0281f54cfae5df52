/*
 * Stand-in for the g1 web service (`https://service.example/api/g1/`: subscription status, ping,
 * push wake and auto reports) and the app's update endpoint (`https://app.example/api/g1/version`),
 * as one small local HTTP server (com.sun.net.httpserver). It answers from what it is sent and from
 * what its owner set:
 *   GET  <base>status   {"active": paid}; the subscription is unpaid unless a test sets [paid]
 *   GET  <base>ping     {"ok": true}
 *   POST <base>push     unpaid: 402 {"error":"subscription"}; paid: {"ok":true,"id":<the push's id>}
 *   POST <base>reports  {"ok": true}; the report is kept in [reports]
 *   GET  <base>version  {latest, minimum, message, force_message, url} as set in [version]
 * Every push and report body is kept (newest last) for whoever waits on it. The app is pointed at
 * it with -Dzenvavan.g1=<base> and -Dzenvavan.updates=<base>version.
 *
 * Usage: G1Service [port] [--latest V] [--minimum V]   (prints the two -D settings, runs until killed)
 */
package stubs.g1

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject

class G1Service(port: Int = 0) : AutoCloseable {
    /** Whether the subscription is paid; only a test switches it on. */
    @Volatile var paid = false

    /** What the update endpoint answers. */
    @Volatile var version: JSONObject = JSONObject().put("latest", "1.2.42").put("minimum", "1.0")

    /** Each request as "METHOD name", oldest first. */
    val asked = LinkedBlockingQueue<String>()
    val pushes = LinkedBlockingQueue<JSONObject>()
    val reports = LinkedBlockingQueue<JSONObject>()

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16).apply {
        executor = Executors.newCachedThreadPool { Thread(it, "g1-stand-in").apply { isDaemon = true } }
        createContext(PATH) { exchange -> runCatching { serve(exchange) }; exchange.close() }
        start()
    }

    val base: String get() = "http://127.0.0.1:${server.address.port}$PATH"

    private fun serve(exchange: HttpExchange) {
        val name = exchange.requestURI.path.removePrefix(PATH)
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        asked.put("${exchange.requestMethod} $name")
        val (code, answer) = when ("${exchange.requestMethod} $name") {
            "GET status" -> 200 to JSONObject().put("active", paid)
            "GET ping" -> 200 to JSONObject().put("ok", true)
            "GET version" -> 200 to version
            "POST push" -> JSONObject(body).let { push ->
                pushes.put(push)
                if (paid) 200 to JSONObject().put("ok", true).put("id", push.optString("id"))
                else 402 to JSONObject().put("error", "subscription")
            }
            "POST reports" -> {
                reports.put(JSONObject(body))
                200 to JSONObject().put("ok", true)
            }
            else -> 404 to JSONObject().put("error", "not_found")
        }
        val bytes = answer.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    /** The next push the app sent, waiting up to [seconds]; null when none came. */
    fun nextPush(seconds: Long = 10): JSONObject? = pushes.poll(seconds, TimeUnit.SECONDS)

    /** The next report of [kind] the app sent, skipping others, waiting up to [seconds] in all. */
    fun nextReport(kind: String, seconds: Long = 10): JSONObject? {
        val until = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds)
        while (true) {
            val left = until - System.nanoTime()
            val report = reports.poll(left.coerceAtLeast(0), TimeUnit.NANOSECONDS) ?: return null
            if (report.optString("kind") == kind) return report
        }
    }

    override fun close() = server.stop(0)

    companion object {
        const val PATH = "/api/g1/"
    }
}

fun main(args: Array<String>) {
    var port = 0
    var latest: String? = null
    var minimum: String? = null
    var i = 0
    while (i < args.size) {
        when (args[i]) {
            "--latest" -> latest = args[++i]
            "--minimum" -> minimum = args[++i]
            else -> port = args[i].toInt()
        }
        i++
    }
    val service = G1Service(port)
    latest?.let { service.version.put("latest", it) }
    minimum?.let { service.version.put("minimum", it) }
    println("-Dzenvavan.g1=${service.base} -Dzenvavan.updates=${service.base}version")
    Thread.currentThread().join()
}
