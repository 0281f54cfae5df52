/*
 * The live web dashboard on the LAN: runs the small HTTP server (DashServer) while it is switched
 * on, keeps its sign-in state (DashAuth) and answers the data API that LogSink's router calls:
 * what happens now, statistics of a period, customers, recordings and an Excel export. Data comes
 * from the service through Host; every number in an answer gets its contact name under "names".
 */
package app.zenvavan.android.dashboard

import app.zenvavan.android.ActivityEvent
import app.zenvavan.android.BridgeService
import app.zenvavan.android.BridgeServiceLambda182
import app.zenvavan.android.Customers
import app.zenvavan.android.Devices
import app.zenvavan.android.EventKeysInRange
import app.zenvavan.android.Exports
import app.zenvavan.android.LogSink
import app.zenvavan.android.SerialRunnable
import app.zenvavan.android.Xlsx
import app.zenvavan.android.ai.AiStore
import app.zenvavan.android.ai.AiStoreJsonMapper
import app.zenvavan.android.ai.RecSearch
import app.zenvavan.android.data.Filters
import app.zenvavan.android.dashboard.DashServer.Response
import app.zenvavan.android.ui.Pairing
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.Calendar
import java.util.concurrent.CompletableFuture
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * Built once per host. The constructor loads the saved sign-in state, wires the HTTP server to
 * this instance's router and address check, and opens the port straight away when the saved switch
 * is on.
 */
class Dashboard internal constructor(val host: Host, private val trail: DashTrail) {
    /** What the dashboard reads of the service. */
    interface Host {
        val service: BridgeService
        fun aiStore(): AiStore
        /** Every customer entry, with the business's status names. */
        fun customers(): Pair<List<Customers.Entry>, List<String>>
        /**
         * Null when the id is unknown; callers then fall back to the name stored on the event or
         * entry.
         */
        fun deviceName(id: String): String?
        fun names(numbers: List<String>): Map<String, String>
        fun isManager(device: String): Boolean
        fun log(line: String)
    }

    /** Switch, password and sessions, kept in dashboard.json. */
    val auth: DashAuth
    /**
     * Owns the listening socket, the closed flag, the last bind error and the worker pool; start
     * and stop are the only code here that opens or closes the socket.
     */
    internal val server: DashServer

    init {
        // jsonFile gives a loader and a saver for the same file, destructured in that order.
        val (load, save) = host.service.jsonFile("dashboard.json")
        auth = DashAuth(load, save)
        // The router and the address check are LogSink cases 24 and 23, bound to this dashboard.
        val update = LogSink(1, this, Dashboard::class.java, "update", "update(Lapp/zenvavan/android/dashboard/DashServer\$Request;)Ljava/lang/Object;", 0, 24)
        val accepts = LogSink(1, this, Dashboard::class.java, "accepts", "accepts(Ljava/net/InetAddress;)Z", 0, 23)
        // A null client address is refused before the check runs. The router's result is cast to
        // Response, so every router case must return one.
        server = DashServer({ address -> address != null && accepts.invoke(address) == true }, { request -> update.invoke(request) as Response })
        // This must come after server is assigned, because start writes into server.
        if (auth.on) start()
    }

    /**
     * A null socket makes the comparison null == false, which is false, so a dashboard that was
     * never started or was stopped reads as not running.
     */
    val running: Boolean
        get() = server.server?.isClosed == false

    /** Opens the server socket and serves each LAN connection on the server's pool. */
    @Synchronized
    fun start() {
        // start and stop share this object's monitor, so a second start while the socket is open
        // does nothing.
        if (running) return
        val socket = try {
            // The port is bound on the wildcard address, so it listens on every interface.
            // reuseAddress is set before bind so the port can be bound again right after a stop.
            ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress(PORT)) }
        } catch (e: IOException) {
            // The bind error is kept for info() and for set(), which then returns "bind".
            server.bindError = e.message ?: e.javaClass.simpleName
            host.log("Live dashboard: port $PORT is not free (${server.bindError})")
            return
        }
        server.bindError = null
        // closed is cleared before the socket is published; otherwise a new accept loop could see
        // the flag left by the last stop and exit at once.
        server.closed = false
        server.server = socket
        thread(name = "dashd", isDaemon = true) {
            while (!server.closed) {
                // stop() closes the socket, which makes accept throw, and that ends the loop.
                val client = try { socket.accept() } catch (_: IOException) { break }
                // A connection that reached a local address the server does not accept is closed
                // without being read.
                if (!server.acceptsOn(client.localAddress)) {
                    runCatching { client.close() }
                    continue
                }
                try {
                    server.pool.execute(SerialRunnable(12, server, client))
                } catch (_: RejectedExecutionException) {
                    runCatching { client.close() }
                }
            }
        }
        host.log("Live dashboard on port $PORT")
    }

    @Synchronized
    fun stop() {
        // The flag is set before the close, so the loop exits whether it wakes up from accept's
        // exception or from a client accepted at the same moment.
        server.closed = true
        server.server?.let { runCatching { it.close() } }
        server.server = null
    }

    /** The state for the org settings: on, password set, running, addresses and bind error. */
    fun info(): JSONObject {
        val urls = if (running) Pairing.lanAddresses().map { "http://" + (if (':' in it) "[$it]" else it) + ":$PORT/" } else emptyList()
        // Only the switch and the password state are read under the auth lock. running and
        // bindError are read outside it.
        return synchronized(auth) {
            JSONObject().put("on", auth.on).put("password", auth.hash.isNotEmpty())
        }.put("running", running).put("urls", JSONArray(urls)).put("error", server.bindError)
    }

    /**
     * Switches the dashboard (on non-null) and sets the password (non-null; "" removes it). Returns
     * null, or an error code: "password" for one longer than 64, "bind" when the port is taken.
     */
    fun set(on: Boolean?, password: String?): String? {
        synchronized(auth) {
            if (password != null) {
                // Too long a password returns before anything is changed, so the on value of the
                // same call is not applied either.
                if (password.length > 64) return "password"
                if (password.isEmpty()) {
                    // An empty password clears both salt and hash, so info() reports password
                    // false.
                    auth.salt = ""
                    auth.hash = ""
                } else {
                    // Each new password gets a fresh 16-token salt before the hash is derived.
                    auth.salt = auth.token(16)
                    auth.hash = DashAuth.derive(password, auth.salt)
                }
            }
            if (on != null) auth.on = on
            auth.persist()
        }
        // This runs even when on is null, so calling set with only a password restarts a dashboard
        // that is on but not bound.
        if (auth.on) start() else stop()
        host.log("Live dashboard " + (if (auth.on) "on" else "off") + if (password != null) ", password " + (if (password.isEmpty()) "removed" else "set") else "")
        host.service.sendOrgState(null)
        // The switch stays saved as on even when "bind" is returned.
        return if (auth.on && !running) "bind" else null
    }

    /**
     * Lets in the browser that shows code (as typed or scanned): by is "phone" for this phone or the
     * approving manager's device id. Returns null, or "code" when no such code is waiting.
     */
    fun approve(code: String, by: String): String? {
        val clean = DashAuth.cleanCode(code) ?: return "code"
        synchronized(auth) {
            val now = auth.now()
            // Expired codes are dropped first, so a code past its five minutes cannot be approved.
            auth.pending.removeAll { it.until < now }
            // Only a code that is not yet approved matches, so approving the same code a second
            // time returns "code".
            val waiting = auth.pending.firstOrNull { it.code == clean && it.approvedBy == null } ?: return "code"
            waiting.approvedBy = by
        }
        host.log("Live dashboard: a sign-in code was approved")
        return null
    }

    /** A static file of the page. */
    fun asset(name: String): ByteArray? = DashAssets.files[name]?.toByteArray(Charsets.UTF_8)

    /** A new sign-in code and the ticket the browser polls with. */
    internal fun startCode(): Response {
        val pending = synchronized(auth) {
            // While the dashboard is off, no code is made and the answer is 403 "off".
            if (!auth.on) return Response.error(403, "off")
            val now = auth.now()
            auth.pending.removeAll { it.until < now }
            // At most 20 codes wait at once. New codes are appended, so removeAt(0) drops the
            // oldest.
            while (auth.pending.size >= 20) auth.pending.removeAt(0)
            // The code is CODE_LEN characters, each drawn from ALPHABET with the auth's random
            // source.
            val code = (1..DashAuth.CODE_LEN).map { DashAuth.ALPHABET[auth.random.nextInt(DashAuth.ALPHABET.length)] }.joinToString("")
            // The code is valid for CODE_MS (five minutes) from now. The ticket is a separate
            // 16-token value, and the browser polls with the ticket, not the code.
            DashAuth.Pending(now + CODE_MS, code, auth.token(16)).also { auth.pending += it }
        }
        return json(JSONObject().put("code", pending.code).put("ticket", pending.ticket).put("until", pending.until))
    }

    /** What happens now: the call, the devices and the newest activity. */
    internal fun now(): Response {
        val service = host.service
        val rows = CompletableFuture<List<BridgeService.DeviceRow>>()
        service.bridge.execute(BridgeService.deviceRowsTask(rows, service))
        // The device rows are built on the bridge executor. A timeout after 10 seconds, or any
        // failure, answers 503 "busy".
        val devices = runCatching { rows.get(10, TimeUnit.SECONDS) }.getOrNull() ?: return Response.error(503, "busy")
        // The call state is read on the bridge. A null result from dashOn yields an empty object,
        // which the page shows as "No call".
        val call = service.dashOn(service.bridge) {
            JSONObject().put("state", service.callState).put("number", service.number)
        } ?: JSONObject()
        // A null result from dashOn gives an empty list here, unlike stats, which answers "busy".
        val recent = service.dashOn(service.activityRuns) { service.activityDb.query(null, null, 0L, 0L, null, 0L, 40) } ?: emptyList()
        // Removed devices and sms_read events are left out before names are looked up.
        return json(withNames(JSONObject()
            .put("time", System.currentTimeMillis())
            .put("call", call)
            .put("devices", JSONArray(devices.filter { it.status != Devices.Status.REMOVED }.map { d ->
                JSONObject().put("id", d.id).put("name", d.name).put("online", d.online).put("in_call", d.inCall)
                    .put("manager", d.manager).put("last_seen", d.lastSeen)
            }))
            .put("recent", JSONArray(recent.filter { it.kind != "sms_read" }.map { eventJson(it) }))))
    }

    /**
     * A null from statsJson means the activity read could not run, and the answer is 503 "busy".
     */
    internal fun stats(f: Filter): Response = statsJson(f)?.let { json(withNames(it)) } ?: Response.error(503, "busy")

    /**
     * The statistics of a period: totals, calls by hour, missed callers not called back, top
     * callers, new customers, surveys, per-device performance and device links.
     */
    fun statsJson(f: Filter): JSONObject? {
        val service = host.service
        val read = service.dashOn(service.activityRuns) {
            // One event more than MAX_EVENTS is read, so "cut" below can tell that the period held
            // more: 50,001 rows mean cut, and only 50,000 are used.
            service.activityDb.query(null, null, f.from, f.to, null, 0L, MAX_EVENTS + 1)
        } ?: return null
        val events = read.take(MAX_EVENTS)
        // A to of 0 means open-ended.
        val until = if (f.to > 0) f.to else Long.MAX_VALUE
        // The keys are looked up through numberOf below to get a number to show, and fall back to
        // the key itself.
        val firsts = service.dashOn(service.activityRuns) { EventKeysInRange(service, f.from, until).invoke() } ?: emptyMap()
        // With a status filter only customers of that status count.
        val statusOf = f.status?.let { host.customers().first.associate { Filters.key(it.number) to it.status } }
        // With a status filter, a number that has no customer entry is dropped, because null never
        // equals the wanted status.
        fun kept(number: String) = statusOf == null || statusOf[Filters.key(number)] == f.status
        val numberOf = HashMap<String, String>()
        // Maps each normalised key to the first raw form of the number seen in event order, for
        // display.
        for (e in events) if (e.number.isNotEmpty()) numberOf.putIfAbsent(Filters.key(e.number), e.number)

        // Call events are grouped by call id; events with id 0 or a kind outside CALL_KINDS are
        // ignored.
        val calls = events.filter { it.call > 0 && it.kind in CALL_KINDS }.groupBy { it.call }.mapNotNull { (id, list) ->
            val es = list.sortedWith(DashStatsBuildComparator(0))
            // A call in which no event carries a number is dropped.
            val number = es.firstOrNull { it.number.isNotEmpty() }?.number ?: return@mapNotNull null
            val end = es.lastOrNull { it.kind == "end" }
            val missed = end?.extra?.optBoolean("missed") == true
            val answer = es.lastOrNull { it.kind == "answer" }
            // The holder is the last transfer taker, else the last answerer, else the first
            // dialler, else "".
            val holder = es.lastOrNull { it.kind == "transfer_take" }?.device ?: answer?.device
                ?: es.firstOrNull { it.kind == "dial" }?.device ?: ""
            // Direction is "out" when any event is a dial. Talk time is 0 for a missed call. The
            // pick-up time is the answer's seconds, only when above 0. The SIM comes from the
            // first event whose extra has "sim".
            Call(
                id, es.first().time, number, if (es.any { it.kind == "dial" }) "out" else "in", missed,
                if (missed) 0 else end?.seconds ?: 0, holder,
                es.firstOrNull { it.extra?.has("sim") == true }?.extra?.optInt("sim"),
                answer?.seconds?.takeIf { it > 0 }, es.any { it.kind == "decline" },
                es.filter { it.kind == "ring" }.map { it.device }.toSet(),
            )
        }.filter { c ->
            f.type != "sms" && (f.device == null || c.holder == f.device || f.device in c.devices) &&
                (f.sim == null || c.sim == f.sim) && (f.dir == null || c.dir == f.dir) && kept(c.number)
        }.sortedWith(DashStatsBuildComparator(7))
        val texts = events.filter { e ->
            (e.kind == "sms_in" || e.kind == "sms_send") && f.type != "calls" && kept(e.number) &&
                (f.device == null || e.device == f.device) && (f.dir == null || (f.dir == "in") == (e.kind == "sms_in"))
        }

        val incoming = calls.filter { it.dir == "in" }
        val picks = calls.mapNotNull { it.pick }
        // Replies are sent texts with a positive seconds value that were not sent automatically;
        // their average becomes reply_avg_s.
        val replies = texts.filter { it.kind == "sms_send" && it.seconds > 0 && it.extra?.optString("via") != "auto" }
        val totals = JSONObject()
            .put("calls", calls.size).put("in", incoming.size).put("out", calls.size - incoming.size)
            .put("answered", incoming.count { !it.missed && it.holder.isNotEmpty() })
            .put("missed", incoming.count { it.missed }).put("declined", calls.count { it.declined })
            .put("talk_s", calls.sumOf { it.talk.toLong() })
            .put("texts_in", texts.count { it.kind == "sms_in" }).put("texts_out", texts.count { it.kind == "sms_send" })
            .put("new", firsts.keys.count { kept(numberOf[it] ?: it) })
        // Averages are added only when there is data; the page shows an empty cell when pick_avg_s
        // is absent.
        if (picks.isNotEmpty()) totals.put("pick_avg_s", picks.average())
        if (replies.isNotEmpty()) totals.put("reply_avg_s", replies.map { it.seconds }.average())

        // Calls by hour, and by number the last missed call and the last call or text back.
        val hours = HashMap<String, Any>()
        val lastMissed = HashMap<String, Any>()
        val lastBack = HashMap<String, Any>()
        // Hours follow the phone's default time zone, and keys are "0" to "23" without padding.
        val day = Calendar.getInstance()
        for (c in calls) {
            day.timeInMillis = c.time
            hours.merge(day.get(Calendar.HOUR_OF_DAY).toString(), 1, DashStatsPlus::invoke)
            if (c.missed) lastMissed.merge(Filters.key(c.number), c.time, DashStatsMaxOf13::invoke)
            // Any outgoing call, and any incoming call that was not missed, counts as getting back
            // to that number.
            if (c.dir == "out" || !c.missed) lastBack.merge(Filters.key(c.number), c.time, DashStatsMaxOf14::invoke)
        }
        for (t in texts) if (t.kind == "sms_send") lastBack.merge(Filters.key(t.number), t.time, DashStatsMaxOf14::invoke)

        // Missed callers nobody called or texted back after their last missed call.
        val missed = calls.filter { it.missed }.groupBy { Filters.key(it.number) }.mapNotNull { (key, ms) ->
            val last = lastMissed.getValue(key) as Long
            // Comparison is strict. With a last missed call at 1000, a call back at 1000 or
            // earlier keeps the caller listed, and one at 1001 removes it.
            if ((lastBack[key] as Long? ?: 0L) > last) null else JSONObject().put("number", ms.last().number).put("time", last).put("count", ms.size)
        }.sortedWith(DashStatsBuildComparator(9)).take(200)

        // Calls are grouped by normalised number; the shown number is the first call's raw form.
        val top = calls.groupBy { Filters.key(it.number) }.values.map { cs ->
            JSONObject().put("number", cs.first().number).put("calls", cs.size).put("n", cs.size)
                .put("talk_s", cs.sumOf { it.talk.toLong() })
        }.sortedWith(DashStatsBuildComparator(4)).take(20)

        // New customers follow the status filter but not the device, SIM or direction filters.
        val fresh = firsts.filter { kept(numberOf[it.key] ?: it.key) }.entries.map {
            JSONObject().put("number", numberOf[it.key] ?: it.key).put("since", it.value)
        }.sortedWith(DashStatsBuildComparator(8)).take(200)

        // Only survey events whose extra score is within 1 to 5 are kept; any other score drops
        // the event.
        val surveys = events.filter { it.kind == "survey" && kept(it.number) && (f.device == null || it.device == f.device) }
            .mapNotNull { e -> e.extra?.optInt("score")?.takeIf { it in 1..5 }?.let { e to it } }
        val surveyRows = surveys.sortedWith(DashStatsBuildComparator(6)).map { (e, score) ->
            JSONObject().put("time", e.time).put("number", e.number).put("score", score).put("device", e.device)
                .put("device_name", host.deviceName(e.device) ?: e.deviceName)
        }
        val surveyByDevice = surveys.groupBy { it.first.device }.map { (device, list) ->
            JSONObject().put("device", device).put("name", host.deviceName(device) ?: list.first().first.deviceName)
                .put("avg", list.map { it.second }.average()).put("n", list.size)
        }.sortedWith(DashStatsBuildComparator(5))

        // Events are narrowed to the device filter before they are passed on.
        val perf = app.zenvavan.android.of(events.filter { f.device == null || it.device == f.device }) { host.deviceName(it) }

        // Only link entries with join set are counted, per device, over the same period.
        val links = trail.read(f.from, until, setOf("link")).filter { it.optBoolean("join") }
            .groupBy { it.optString("device") }.map { (device, list) ->
                JSONObject().put("device", device).put("name", host.deviceName(device) ?: device).put("n", list.size)
            }.sortedWith(DashStatsBuildComparator(4))

        return JSONObject()
            .put("from", f.from).put("to", f.to).put("cut", read.size > MAX_EVENTS)
            .put("totals", totals).put("hours", JSONObject(hours))
            .put("missed", JSONArray(missed)).put("top", JSONArray(top)).put("new", JSONArray(fresh))
            .put("surveys", JSONArray(surveyRows.take(300))).put("survey_devices", JSONArray(surveyByDevice))
            .put("perf", JSONArray(perf.map { it.toJson().put("name", host.deviceName(it.device) ?: it.name) }))
            .put("links", JSONArray(links))
    }

    /** A page of customers, newest change first: status, q (part of the number) and before (paging). */
    internal fun customers(q: Map<String, String>): Response {
        val (entries, statuses) = host.customers()
        val status = q["status"]?.toIntOrNull()
        // Only digits and '+' are kept from q: "0912 345" matches as "0912345".
        val text = q["q"]?.filter { it.isDigit() || it == '+' }.orEmpty()
        // before pages by change time. The next page passes the last changed value shown, and only
        // entries strictly older than it follow.
        val before = q["before"]?.toLongOrNull() ?: 0L
        val list = entries.filter {
            (status == null || it.status == status) && (text.isEmpty() || text in it.number) && (before <= 0 || it.changed < before)
        }.sortedByDescending { it.changed }
        // more is true when entries beyond the first PAGE (100) matched.
        return json(withNames(JSONObject()
            .put("statuses", JSONArray(statuses))
            .put("more", list.size > PAGE)
            .put("list", JSONArray(list.take(PAGE).map { customerJson(it) }))))
    }

    /** Recordings of a period: from, to, device, number and q as the recordings search takes them. */
    internal fun recordings(q: Map<String, String>): Response {
        // Without from, the period starts seven days before now.
        val f = filter(q)
        val search = RecSearch(q["q"].orEmpty(), f.from, f.to, f.device, q["number"]?.takeIf { it.isNotEmpty() })
        val items = try {
            host.aiStore().recordings(null, search).first
        } catch (_: Throwable) {
            return Response.error(503, "busy")
        }
        return json(withNames(JSONObject().put("list", JSONArray(items.take(PAGE))).put("more", items.size > PAGE)))
    }

    /** An Excel file: what=customers for the customer list, else the period's statistics and recordings. */
    internal fun export(q: Map<String, String>): Response {
        val w = Exports.words(q["lang"])
        val sheets = ArrayList<Xlsx.Sheet>()
        val name: String
        if (q["what"] == "customers") {
            val (entries, statuses) = host.customers()
            val rows = entries.sortedByDescending { it.changed }.map { customerJson(it) }
            // Names are looked up once for all rows and added to each row before it becomes cells.
            val names = host.names(rows.map { it.optString("number") })
            val cells = BridgeServiceLambda182(JSONArray(statuses), 1)
            sheets += Xlsx.Sheet(
                w.t("Customers", "مشتری‌ها"),
                listOf(w.t("Number", "شماره"), w.t("Name", "نام"), w.t("Status", "وضعیت"), w.t("Notes", "یادداشت‌ها"), w.t("Last note", "آخرین یادداشت")),
                rows.map { r -> @Suppress("UNCHECKED_CAST") (cells.invoke(r.put("name", names[r.optString("number")] ?: "")) as List<Any?>) },
                listOf(16, 22, 14, 10, 70),
            )
            name = Exports.fileName("customers", 0L, 0L)
        } else {
            val f = filter(q)
            // The statistics use the same filters as the stats tab, and a failed read answers 503.
            val stats = statsJson(f) ?: return Response.error(503, "busy")
            // A failure to read recordings leaves that sheet empty rather than failing the export.
            val recordings = runCatching { host.service.recordingsOf(RecSearch(from = f.from, to = f.to), 5_000) }.getOrDefault(emptyList())
            stats.put("recordings", JSONArray(recordings))
            // withNames adds "names" into stats itself, so the row mappers can read names from the
            // same object.
            withNames(stats)
            fun sheet(title: String, key: String, header: List<String>, widths: List<Int?>, mapper: Int): Xlsx.Sheet {
                // A missing key gives a sheet with its header only.
                val list = stats.optJSONArray(key) ?: JSONArray()
                val map = AiStoreJsonMapper(this, stats, mapper)
                @Suppress("UNCHECKED_CAST")
                return Xlsx.Sheet(title, header, (0 until list.length()).mapNotNull { list.optJSONObject(it) }.map { map.invoke(it) as List<Any?> }, widths)
            }
            sheets += sheet(w.t("Missed, not called back", "بی‌پاسخ، تماس نگرفته"), "missed",
                listOf(w.t("Number", "شماره"), w.t("Name", "نام"), w.t("Last missed", "آخرین تماس بی‌پاسخ"), w.t("Missed calls", "تماس‌های بی‌پاسخ")), listOf(16, 22, 17, 12), 3)
            sheets += sheet(w.t("Top callers", "پرتماس‌ترین‌ها"), "top",
                listOf(w.t("Number", "شماره"), w.t("Name", "نام"), w.t("Calls", "تماس‌ها"), w.t("Talk (minutes)", "مکالمه (دقیقه)")), listOf(16, 22, 10, 14), 4)
            sheets += sheet(w.t("New customers", "مشتری‌های تازه"), "new",
                listOf(w.t("Number", "شماره"), w.t("Name", "نام"), w.t("First contact", "نخستین تماس")), listOf(16, 22, 17), 5)
            sheets += sheet(w.t("Surveys", "نظرسنجی‌ها"), "surveys",
                listOf(w.t("Time", "زمان"), w.t("Number", "شماره"), w.t("Name", "نام"), w.t("Score", "امتیاز"), w.t("Device", "دستگاه")), listOf(17, 16, 22, 8, 22), 6)
            sheets += sheet(w.t("Recordings", "ضبط‌ها"), "recordings",
                listOf(w.t("Time", "زمان"), w.t("Number", "شماره"), w.t("Name", "نام"), w.t("Device", "دستگاه"), w.t("Seconds", "ثانیه"), w.t("Analysis", "تحلیل")), listOf(17, 16, 22, 20, 9, 70), 7)
            // The prefix "zenvavan-history-" is swapped for "zenvavan-dashboard-"; when that
            // prefix is absent, the whole file name is kept after the new one.
            name = "zenvavan-dashboard-" + Exports.fileName("activity", f.from, f.to).removePrefix("zenvavan-history-")
        }
        val out = ByteArrayOutputStream()
        // w.fa is passed to the writer alongside the sheets.
        Xlsx.write(out, sheets, w.fa)
        return Response(
            200, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", out.toByteArray(),
            headers = listOf("Content-Disposition" to "attachment; filename=\"$name\""), zip = false,
        )
    }

    /** json with every number and address in it looked up under "names": {number: contact name}. */
    fun withNames(json: JSONObject): JSONObject {
        // A LinkedHashSet drops repeated numbers and keeps their first-found order, so the 2,000
        // cap below keeps the earliest ones walked.
        val numbers = LinkedHashSet<String>()
        fun walk(v: Any?) {
            when (v) {
                is JSONObject -> for (k in v.keys()) {
                    val x = v.opt(k)
                    // Only non-empty strings under "number" or "address" are collected; every
                    // other value is walked into, so nested objects and arrays are searched at any
                    // depth.
                    if ((k == "number" || k == "address") && x is String && x.isNotEmpty()) numbers += x else walk(x)
                }
                is JSONArray -> for (i in 0 until v.length()) walk(v.opt(i))
            }
        }
        walk(json)
        val names = runCatching { host.names(numbers.take(2_000)) }.getOrDefault(emptyMap())
        // put changes json itself and returns it, so callers may ignore the result.
        return json.put("names", JSONObject(names))
    }

    private fun eventJson(e: ActivityEvent): JSONObject = e.toJson().put("device_name", host.deviceName(e.device) ?: e.deviceName)

    private fun customerJson(c: Customers.Entry): JSONObject = JSONObject()
        .put("number", c.number).put("status", c.status).put("changed", c.changed).put("notes", c.notes.size)
        .put("last_note", c.notes.maxByOrNull { it.at }?.text ?: "")
        .apply { if (c.status != -1) put("status_at", c.statusAt).put("status_by", host.deviceName(c.statusBy) ?: c.statusByName) }

    companion object {
        /** The dashboard's TCP port on every LAN address. */
        const val PORT = 47180
        private const val CODE_MS = 5 * 60_000L
        private const val MAX_EVENTS = 50_000
        /**
         * Page size for customers and recordings; one more than this sets "more".
         */
        private const val PAGE = 100
        private val CALL_KINDS = setOf("ring", "answer", "decline", "dial", "transfer", "transfer_take", "hangup", "end")

        /**
         * Always status 200; error answers go through Response.error instead.
         */
        internal fun json(body: JSONObject, headers: List<Pair<String, String>> = emptyList()): Response =
            Response(200, body = body.toString().toByteArray(Charsets.UTF_8), headers = headers)

        /** The period and filters of a request: from, to (ms; default the last 7 days), device, sim, label, status, type, dir. */
        fun filter(q: Map<String, String>): Filter = Filter(
            q["from"]?.toLongOrNull() ?: (System.currentTimeMillis() - 7 * 86_400_000L),
            q["to"]?.toLongOrNull() ?: 0L,
            q["device"]?.takeIf { it.isNotEmpty() },
            q["sim"]?.toIntOrNull(),
            q["label"]?.takeIf { it.isNotEmpty() },
            q["status"]?.toIntOrNull(),
            q["type"]?.takeIf { it.isNotEmpty() },
            q["dir"]?.takeIf { it.isNotEmpty() },
        )

        /** The contact name json's "names" holds for number, or "". */
        fun nameIn(number: String, json: JSONObject): String = json.optJSONObject("names")?.optString(number).orEmpty()

        fun time(ms: Long): String = Exports.time(ms)
    }
}
