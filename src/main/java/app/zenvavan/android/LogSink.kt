/*
 * Acts as one one-argument callable whose behaviour is chosen by classId. Each case casts the
 * bound receiver to a fixed type and passes the argument on to it. Most cases simply forward to a
 * language setting, a service callback, logging or number keying. The larger cases switch the
 * service from the Settings switch, handle notification reply codes and check USB tethering
 * addresses. Every local dashboard HTTP request
 * goes through dashboardUpdate, which checks host, plan and origin, serves assets, runs sign-in,
 * resolves the session cookie and only then answers the data API, changing auth state inside
 * synchronized(db.auth) blocks.
 */
package app.zenvavan.android

import android.content.Intent
import app.zenvavan.android.ai.RecSearch
import app.zenvavan.android.dashboard.DashAuth
import app.zenvavan.android.dashboard.DashServer.Request
import app.zenvavan.android.dashboard.DashServer.Response
import app.zenvavan.android.dashboard.Dashboard
import app.zenvavan.android.data.Filters
import app.zenvavan.android.global.R
import app.zenvavan.android.proxy.ProxyManager
import app.zenvavan.android.ui.Pairing
import app.zenvavan.protocol.Secure

import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

import java.net.InetAddress
import java.net.NetworkInterface
import java.security.MessageDigest
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import java.util.regex.Pattern

import kotlin.jvm.internal.FunctionReferenceImpl

import org.json.JSONArray
import org.json.JSONObject

/*
 * One-argument function reference; classId selects the referenced member.
 */
class LogSink(
    arity: Int,
    receiver: Any?,
    owner: Class<*>,
    name: String,
    signature: String,
    flags: Int,
    private val classId: Int
) : FunctionReferenceImpl(arity, receiver, owner, name, signature, flags), (Any?) -> Any? {

    // http dashboard
    private fun dashboardUpdate(p1: Any?): Response {
        // The cast fails with ClassCastException if the argument is not a Request; the same holds
        // for the receiver below.
        val req = p1 as Request
        val db = receiver as Dashboard

        val host = req.header("host")?.substringBeforeLast(':')?.trim('[', ']')
        // Only requests whose Host names this socket's local address or one of the LAN addresses
        // pass; a missing Host header is refused too.
        if (host == null || (host != req.local?.hostAddress && host !in Pairing.lanAddresses())) {
            return Response.error(403, "host")
        }

        // feature gate
        if (!db.host.service.plan.enterprise) return Response.error(403, "plan")

        // A POST from another origin is refused.
        if (req.method == "POST") {
            val origin = req.header("origin")
            if (origin != null && origin != "http://" + req.header("host")) {
                return Response.error(403, "origin")
            }
        }

        // Any GET outside /api/ is a static asset request, so the route table below never sees it.
        if (req.method == "GET" && !req.path.startsWith("/api/")) {
            val name = when (req.path) {
                "/", "/index.html" -> "index.html"
                else -> req.path.removePrefix("/").takeIf {
                    // The name must be lowercase letters, digits, underscore or hyphen followed by
                    // one allowed extension, so "app.js" matches while "a/b.js" or "../x.css" give
                    // 404 before any asset lookup.
                    Pattern.compile("[a-z0-9_-]+\\.(js|css|svg|png)").matcher(it).matches()
                } ?: return Response.error(404, "none")
            }

            val bytes = db.asset(name) ?: return Response.error(404, "none")
            // Every name that reaches here contains a dot, so the fallback to the whole name is
            // never used; anything not listed is served as PNG.
            val type = when (name.substringAfterLast('.', name)) {
                "html" -> "text/html; charset=utf-8"
                "js" -> "text/javascript; charset=utf-8"
                "css" -> "text/css; charset=utf-8"
                "svg" -> "image/svg+xml"
                else -> "image/png"
            }

            // The Content-Security-Policy header is added to the HTML page only; scripts, styles
            // and images are sent without extra headers.
            val extra = if (name == "index.html") {
                listOf(
                    "Content-Security-Policy" to
                        "default-src 'self'; " +
                        "img-src 'self' data:; media-src 'self'; style-src 'self'; " +
                        "script-src 'self'; connect-src 'self'; " +
                        "frame-ancestors 'none'; base-uri 'none'; form-action 'self'"
                )
            } else emptyList()

            return Response(200, type, bytes, headers = extra)
        }

        when (req.path) {
            "/api/login/code" -> {
                if (req.method != "POST") return Response.error(405, "method")
                // Code sign-in must start with a POST; any other method gets 405.
                return db.startCode()
            }

            "/api/login/poll" -> {
                // A missing ticket becomes "", which only matches a pending entry whose ticket is
                // empty.
                val ticket = req.query["ticket"] ?: ""
                // open() runs under the same lock as the ticket lookup.
                val token = synchronized(db.auth) {
                    val now = db.auth.now()
                    val t = db.auth.pending.firstOrNull { it.ticket == ticket }
                    val approvedBy = t?.approvedBy
                    when {
                        t == null -> null
                        approvedBy != null -> {
                            // An approved ticket is removed before the session opens, so it yields
                            // a token once and later polls report "over".
                            db.auth.pending.remove(t)
                            db.auth.open(approvedBy)
                        }

                        // An expired, unapproved ticket is dropped on its first poll after expiry.
                        t.until < now -> {
                            db.auth.pending.remove(t)
                            null
                        }

                        else -> ""
                    }
                }

                val body = when {
                    token == null -> JSONObject().put("state", "over")
                    token.isEmpty() -> JSONObject().put("state", "waiting")
                    else -> {
                        BridgeService.log("Live dashboard: signed in by a manager's device")
                        // Max-Age 2592000 seconds is 30 days (2592000 / 86400).
                        return Dashboard.json(
                            JSONObject().put("state", "in"),
                            listOf("Set-Cookie" to "twd=$token; Path=/; Max-Age=2592000; HttpOnly; SameSite=Strict")
                        )
                    }
                }

                return Dashboard.json(body, emptyList())
            }

            "/api/login" -> {
                if (req.method != "POST") return Response.error(405, "method")
                // A body that is not JSON, or has no password field, becomes an empty password and
                // counts as a failed attempt.
                val pass = try {
                    JSONObject(req.body.toString(Charsets.UTF_8)).optString("password")
                } catch (_: Throwable) {
                    ""
                }
                // Failures are counted per remote address string; an unknown address shares the ""
                // bucket.
                val from = req.from?.hostAddress ?: ""

                val check = synchronized(db.auth) {
                    val now = db.auth.now()
                    when {
                        // Rate limiting is checked first, so a blocked address causes no key
                        // derivation and no new failure record.
                        db.auth.tooMany(now, from) -> DashAuth.Check.WAIT
                        // An empty stored hash means no password is set; empty or
                        // over-64-character passwords are refused before derivation and still
                        // count as failures.
                        db.auth.hash.isEmpty() || pass.isEmpty() || pass.length > 64 -> {
                            db.auth.failed(now, from)
                            DashAuth.Check.WRONG
                        }
                        else -> {
                            val derived = DashAuth.derive(pass, db.auth.salt)
                            // MessageDigest.isEqual compares the whole byte arrays of the derived
                            // and stored strings.
                            val ok = MessageDigest.isEqual(
                                derived.toByteArray(),
                                db.auth.hash.toByteArray()
                            )
                            when {
                                ok -> DashAuth.Check.OK
                                else -> {
                                    db.auth.failed(now, from)
                                    DashAuth.Check.WRONG
                                }
                            }
                        }
                    }
                }

                // Every Check value returns, so a login request never reaches the session code
                // below.
                when (check) {
                    DashAuth.Check.OK -> {
                        // The token is opened only after the lock is released, inside the cookie
                        // string below.
                        db.host.log("Live dashboard: signed in with the password from ${req.from?.hostAddress}")
                        return Dashboard.json(
                            JSONObject().put("ok", true),
                            listOf(
                                "Set-Cookie" to
                                    "twd=${db.auth.open("password")}; " +
                                    "Path=/; Max-Age=2592000; HttpOnly; SameSite=Strict"
                            )
                        )
                    }

                    DashAuth.Check.WRONG -> return Response.error(401, "wrong")
                    DashAuth.Check.WAIT -> return Response.error(429, "wait")
                }
            }

            "/api/login/qr.svg" -> {
                // The code is cleaned by DashAuth.cleanCode; a null result means a malformed code
                // and gives 400.
                val raw = req.query["code"] ?: ""
                val code = DashAuth.cleanCode(raw) ?: return Response.error(400, "code")
                // The content is the code with a "zenvavan-dash:" prefix, with error-correction
                // level M and a quiet margin of 2 modules passed as hints; the result is read as a
                // grid indexed [x, y].
                val matrix = Xlsx.encode(
                    "zenvavan-dash:" + code, 0, 0,
                    mapOf(
                        EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
                        EncodeHintType.MARGIN to 2
                    )
                )

                val path = StringBuilder()
                for (y in 0 until matrix.height) {
                    for (x in 0 until matrix.width) {
                        // Each dark module becomes a closed 1-by-1 square subpath; a dark cell at
                        // (3, 5) adds "M3 5h1v1h-1z".
                        if (matrix[x, y]) path.append("M$x ${y}h1v1h-1z")
                    }
                }

                // The viewBox equals the matrix size, so one user unit is one module and the SVG
                // scales freely; crispEdges stops anti-aliased seams between squares.
                val svg = """<svg xmlns="http://www.w3.org/2000/svg" viewBox="0 0 ${matrix.width} """ +
                        "${matrix.height}\" shape-rendering=\"crispEdges\">" +
                        """<rect width="100%" height="100%" fill="#fff"/>""" +
                        """<path d="$path" fill="#000"/></svg>"""

                return Response(200, "image/svg+xml", svg.toByteArray(Charsets.UTF_8))
            }
        }

        // Takes the first "twd=" pair from the Cookie header; for "a=1; twd=abc" the token is
        // "abc", and everything after the first '=' is kept.
        val token = req.header("cookie")?.split(';')
            ?.map { it.trim() }
            ?.firstOrNull { it.startsWith("twd=") }
            ?.substringAfter('=')

        val session = synchronized(db.auth) {
            // Dashboard auth being off, a missing token or one longer than 100 characters all mean
            // no session, with no digest computed.
            if (!db.auth.on || token.isNullOrEmpty() || token.length > 100) return@synchronized null
            // Sessions are stored by digest only, so the cookie value is hashed and compared with
            // isEqual.
            val sHash = DashAuth.digest(token)
            val s = db.auth.sessions.firstOrNull {
                MessageDigest.isEqual(it.hash.toByteArray(), sHash.toByteArray())
            } ?: return@synchronized null

            // Password sessions end once the password is removed; other sessions stay valid only
            // if opened by "phone" or by a device that is still a manager.
            val valid = when {
                s.until <= db.auth.now() -> false
                s.via == "password" -> db.auth.hash.isNotEmpty()
                else -> s.via == "phone" || db.host.isManager(s.via)
            }

            if (valid) {
                s
            } else {
                // An expired or revoked session is removed and persisted right away, so the next
                // request does not check it again.
                db.auth.sessions.remove(s)
                db.auth.persist()
                null
            }
        }

        // /api/me answers whether or not the caller is signed in, so the page can pick between the
        // sign-in and dashboard views.
        if (req.path == "/api/me") return Dashboard.json(
            JSONObject()
                .put("signed", session != null)
                .put("password", synchronized(db.auth) { db.auth.hash.isNotEmpty() })
                .put("code_letters", 8),
            emptyList()
        )
        if (session == null) return Response.error(401, "signin")

        // Logout needs POST; a GET to /api/logout falls through to the 404 branch below.
        if (req.path == "/api/logout" && req.method == "POST") {
            synchronized(db.auth) {
                if (!token.isNullOrEmpty()) {
                    val hashed = DashAuth.digest(token)
                    // Every stored session with this digest is removed, and the store is persisted
                    // only if something changed.
                    if (db.auth.sessions.removeAll { it.hash == hashed }) {
                        db.auth.persist()
                    }
                }
            }
            // Max-Age=0 makes the browser drop the twd cookie.
            return Dashboard.json(
                JSONObject().put("ok", true),
                listOf("Set-Cookie" to "twd=; Path=/; Max-Age=0; HttpOnly; SameSite=Strict")
            )
        }

        return when (req.path) {
            "/api/now" -> db.now()
            "/api/stats" -> db.stats(Dashboard.filter(req.query))
            "/api/customers" -> db.customers(req.query)
            "/api/customer" -> {
                val number = req.query["number"] ?: ""
                // Call notes and activity are matched by this key rather than by the raw number,
                // so differently formatted numbers for the same customer still match.
                val key = Filters.key(number)
                val service = db.host.service
                val detail = JSONObject()
                    .put("number", number)
                    .put("statuses", JSONArray(service.aiStore.biz.statuses))
                    .put("dnd", service.doNotSend.has(number))
                service.customers.get(number)?.let { detail.put("file", it.toJson()) }
                detail.put(
                    "call_notes",
                    JSONArray(service.callNotes.visibleTo(null).filter { Filters.key(it.number) == key }
                        .map { it.toJson().put("by_name", service.devices.get(it.by)?.displayName ?: "") })
                )

                val activity: List<ActivityEvent> =
                    service.dashOn(service.activityRuns) { service.activityFor(key) } ?: emptyList()
                detail.put(
                    "events",
                    JSONArray(
                        activity
                            .filter { it.kind != "sms_read" }
                            .take(150)
                            .map { it.toJson().put("device_name", db.host.deviceName(it.device) ?: it.deviceName) }
                    )
                )

                // Survey scores outside 1..5 are ignored.
                val rated = activity
                    .filter { it.kind == "survey" }
                    .mapNotNull { ev ->
                        ev.extra?.optInt("score")?.takeIf { n -> n in 1..5 }
                    }

                // The survey fields are left out when no valid score exists, not sent as zero.
                if (rated.isNotEmpty()) {
                    detail.put("survey_avg", rated.average()).put("survey_n", rated.size)
                }

                // Any failure loading recordings gives an empty list; at most 30 are sent.
                val recordings = try {
                    service.aiStore
                        .recordings(null, RecSearch(number = key))
                        .first
                } catch (_: Throwable) {
                    emptyList()
                }
                detail.put("recordings", JSONArray(recordings.take(30)))
                Dashboard.json(db.withNames(detail))
            }

            "/api/recordings" -> db.recordings(req.query)
            "/api/ai" -> {
                val ai = db.host.aiStore()
                val now = System.currentTimeMillis()

                // A failing usage report leaves an empty object.
                val usage = try {
                    ai.usageReport()
                } catch (_: Throwable) {
                    JSONObject()
                }

                // Keeps summaries from the last 26 hours (26 * 3,600,000 = 93,600,000 ms), up to
                // 50.
                val summaries = ai.summaries(now).filter { now - it.time < 26 * 3_600_000L }.take(50)
                val ready = ai.ready

                Dashboard.json(
                    db.withNames(
                        JSONObject()
                            .put("ready", ready)
                            .put("usage", usage)
                            .put(
                                "nightly",
                                JSONArray(
                                    summaries.map {
                                        JSONObject().put("number", it.address).put("time", it.time)
                                            .put("text", it.text)
                                    }
                                )
                            )
                    )
                )
            }

            "/api/ai/ask" -> {
                // Non-POST requests to this route get 404, not 405.
                if (req.method != "POST") return Response.error(404, "none")
                val body = try {
                    JSONObject(req.body.toString(Charsets.UTF_8))
                } catch (_: Throwable) {
                    JSONObject()
                }

                val question = body.optString("q").trim()
                // The question must have 1 to 300 characters after trimming.
                if (question.isEmpty() || question.length > 300) {
                    return Response.error(400, "empty")
                }

                // Blocks up to 90 seconds for the answer.
                val result = AtomicReference<Pair<String?, String?>>()
                val done = CountDownLatch(1)
                val reply: (String?, String?) -> Unit = { text, refused ->
                    result.set(text to refused)
                    done.countDown()
                }
                val service = db.host.service
                val provider = if (service.aiStore.ready) service.aiStore.provider() else null
                if (provider == null) {
                    reply(null, "off")
                } else if (service.dashOn(service.bridge) { service.dashAskAllowed() } != true) {
                    reply(null, "limit")
                } else {
                    // The daily allowance is taken before the question is run, even if the answer
                    // later times out.
                    service.aiStore.takeToday()
                    val title = service.getString(R.string.dash_title)
                    service.aiRunsAs(title) { service.dashAsk(provider, question, reply) }
                }

                // On timeout the request gets 504; a reply arriving later still sets the
                // reference, but nothing reads it.
                if (!done.await(90, TimeUnit.SECONDS)) {
                    Response.error(504, "timeout")
                } else {
                    val (text, refused) = result.get()
                    when {
                        // A refusal reason such as "off" or "limit" becomes the 400 error text; a
                        // null answer text leaves the "text" key out, since org.json removes a key
                        // put with null.
                        refused != null -> Response.error(400, refused)
                        else -> Dashboard.json(JSONObject().put("text", text), emptyList())
                    }
                }
            }

            "/api/export.xlsx" -> db.export(req.query)
            else -> if (req.path.startsWith("/api/recording/")) {
                val id = req.path.removePrefix("/api/recording/")
                val store = db.host.aiStore()
                // A ".wav" suffix returns the audio file itself; any other id returns the
                // recording's metadata as JSON.
                if (id.endsWith(".wav")) {
                    val file = store.recording(id.removeSuffix(".wav")) ?: return Response.error(404, "gone")
                    Response(200, "audio/wav", file = file)
                } else {
                    val meta = store.recordingMeta(id) ?: return Response.error(404, "gone")
                    Dashboard.json(db.withNames(meta))
                }
            } else {
                Response.error(404, "none")
            }
        }
    }

    /**
     * Each branch casts the bound receiver to the type used by that classId; branches that only
     * perform an action return Unit so every case produces a value.
     */
    override fun invoke(p1: Any?): Any? = when (classId) {
        0 -> {
            (receiver as AppActivity).setLanguage(p1 as String)
            Unit
        }

        // Cases 1 to 4 were copies of Compose internals (clickable focus, text-field keys, the
        // text context menu); Compose handles those itself.

        5 -> {
            (receiver as AppActivity).setLanguage(p1 as String)
            Unit
        }

        6 -> {
            val on = p1 as Boolean
            val activity = receiver as AppActivity
            // The enabled state, the start_on_boot preference (written asynchronously by apply)
            // and the service are all switched together.
            activity.state.enabled = on
            activity.state.prefs.prefs.edit().putBoolean("start_on_boot", on).apply()
            if (on) {
                // The engine token file is written before the foreground service is asked to
                // start.
                activity.state.prefs.writeEngineTokenFile()
                activity.startForegroundService(Intent(activity, BridgeService::class.java))
            } else {
                activity.stopService(Intent(activity, BridgeService::class.java))
            }
            Unit
        }

        7 -> (receiver as BridgeService).inCall(p1 as Devices.Device)

        8 -> (receiver as BridgeService).onLine(p1 as String)

        9 -> (receiver as BridgeService).onLine(p1 as String)

        10 -> (receiver as BridgeService).onLine(p1 as String)

        11 -> {
            BridgeService.log(p1 as String)
            Unit
        }

        12 -> (receiver as BridgeService).inCall(p1 as Devices.Device)

        13 -> { // text notification reply
            val code = p1 as String
            val service = receiver as BridgeService
            val assigned = service.notifyGrants
            // remove consumes the code even when it has expired, so each code works at most once.
            val pending = service.notifyCodes.remove(code)
            if (pending != null && pending.expires > System.currentTimeMillis()) {
                // Once the grant map holds more than 50 entries it is emptied completely before
                // the new one is added.
                if (assigned.size > 50) assigned.clear()
                // The grant key is the code's id filtered to letters and digits and cut to 64
                // characters.
                assigned[Secure.codeId(code).filter { it.isLetterOrDigit() }.take(64)] = pending.textId
                // The grant itself runs on the bridge executor, so this returns true before it
                // completes.
                service.bridge.execute { service.notifyGranted(pending) }
                true
            } else {
                false
            }
        }

        14 -> {
            BridgeService.log(p1 as String)
            Unit
        }

        15 -> {
            BridgeService.log(p1 as String)
            Unit
        }

        16 -> {
            // the unexpired notification code whose id matches
            val id = p1 as String
            val service = receiver as BridgeService
            val now = System.currentTimeMillis()
            // Unlike the branch above, this only finds the code and leaves it stored; expired
            // codes never match.
            service.notifyCodes.entries.firstOrNull { e -> e.value.expires > now && Secure.codeId(e.key) == id }?.key
        }

        17 -> (receiver as BridgeService).inCall(p1 as Devices.Device)

        18 -> (receiver as BridgeService).onLine(p1 as String)

        19 -> (receiver as BridgeService).onLine(p1 as String)

        20 -> (receiver as Filters.Companion).key(p1 as String)

        21 -> (receiver as Filters.Companion).key(p1 as String)

        22 -> (receiver as Dashboard.Host).deviceName(p1 as String)

        23 -> {
            // The receiver is cast only to check its type; the answer comes from Pairing alone.
            receiver as Dashboard
            Pairing.isLanAddress(p1 as InetAddress)
        }

        24 -> dashboardUpdate(p1)

        25 -> {
            // LAN addresses and addresses of USB tethering interfaces
            val address = p1 as InetAddress
            receiver as ProxyManager

            // The network interface scan runs only for addresses that are not LAN; any exception
            // thrown while listing interfaces gives false.
            Pairing.isLanAddress(address) || try {
                // An address is accepted when it belongs to an interface whose name starts with
                // rndis, ncm or usb.
                Collections.list(NetworkInterface.getNetworkInterfaces()).any { nif ->
                    (nif.name.startsWith("rndis") || nif.name.startsWith("ncm") ||
                            nif.name.startsWith("usb")) &&
                            Collections.list(nif.inetAddresses).any { it == address }
                }
            } catch (e: Throwable) {
                false
            }
        }

        // The other ids were a kotlinx.coroutines completion handler, whose interface is internal to
        // that library.
        else -> Unit
    }
}
