/*
 * Keeps everything the AI jobs need on this phone: the settings in the "ai" preferences (switches,
 * service, model, key, agreements and the business JSON), day counters, small JSON memories in the
 * files directory (sent windows, auto-reply ids, kept summaries, secretary messages, usage, setting
 * versions, contact tags) and the recordings with their descriptions. It builds the provider for
 * the chosen service; the base URL can be pointed elsewhere by the system property
 * [AiStore.BASE_PROPERTY] or the "base_url" preference (runs and tests use a local stand-in).
 * Every change to settings or recordings bumps [AiStore.changes] so screens reload.
 */
package app.zenvavan.android.ai

import android.content.Context
import android.content.SharedPreferences
import app.zenvavan.android.BridgeService
import app.zenvavan.android.data.Filters
import app.zenvavan.android.ui.ShownReport
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray
import org.json.JSONObject
import java.io.DataOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.TimeZone

class AiStore(val context: Context) {
    val prefs: SharedPreferences = context.getSharedPreferences("ai", 0)

    // ── settings ──────────

    fun getBiz(): AiBiz = AiBiz.fromJson(runCatching { JSONObject(prefs.getString("biz", null) ?: "{}") }.getOrNull())

    val biz: AiBiz
        @JvmName("bizNow") get() = getBiz()

    fun getRecordAllAccepted(): Boolean = prefs.getBoolean("record_all_accepted", false)

    val recordAllAccepted: Boolean
        @JvmName("recordAllAcceptedNow") get() = getRecordAllAccepted()

    val autoAccepted: Boolean get() = prefs.getBoolean("auto_accepted", false)
    val nightlyAccepted: Boolean get() = prefs.getBoolean("nightly_accepted", false)
    val secretaryAccepted: Boolean get() = prefs.getBoolean("secretary_accepted", false)

    private fun key(): String? = prefs.getString("key", null)?.takeIf { it.isNotEmpty() }

    fun service(): AiService = AiService.ALL.firstOrNull { it.id == prefs.getString("service", null) } ?: AiService.OPENAI

    fun model(): String = prefs.getString("model", null)?.takeIf { it.isNotBlank() }
        ?: AiModels.of(service().id).firstOrNull()?.id ?: "gpt-6-luna"

    /** The service's base URL, unless a run points the AI at another one. */
    fun baseUrl(): String = System.getProperty(BASE_PROPERTY)?.takeIf { it.isNotBlank() }
        ?: prefs.getString("base_url", null)?.takeIf { it.isNotBlank() }
        ?: service().baseUrl

    /** AI is on, its wording was accepted and a key is set. */
    val ready: Boolean
        get() = prefs.getBoolean("enabled", false) && prefs.getBoolean("accepted", false) && key() != null

    /** The provider of the chosen service and model, or null while AI isn't ready. */
    fun provider(): AiProvider? {
        if (!ready) return null
        val service = service()
        return OpenAiCompatible(
            baseUrl(), model(), key(), AiHttp(60_000), service.limitName,
            onUse = AiStoreProvider(0, this), longHttp = AiHttp(180_000),
        )
    }

    private fun agreed() = AiChange.Agreed(
        prefs.getBoolean("accepted", false), prefs.getBoolean("relay_accepted", false),
        prefs.getBoolean("classify_accepted", false), autoAccepted, nightlyAccepted, secretaryAccepted,
        getRecordAllAccepted(), prefs.getBoolean("wallet_accepted", false),
    )

    /**
     * Applies [change] (from another device when [remote]: its agreements don't count); null when
     * it was applied, else the problem code.
     */
    fun apply(change: AiChange, remote: Boolean): String? {
        val c = if (remote) change.fromAnotherDevice() else change
        c.problem(agreed())?.let { return it }
        synchronized(this) {
            val e = prefs.edit()
            c.enabled?.let { e.putBoolean("enabled", it) }
            if (c.accept) e.putBoolean("accepted", true)
            c.service?.let { e.putString("service", it); if (c.model == null) e.remove("model") }
            c.model?.let { e.putString("model", it.trim()) }
            c.key?.let { if (it.isEmpty()) e.remove("key") else e.putString("key", it.trim()) }
            c.classify?.let { e.putBoolean("classify", it) }
            if (c.acceptClassify) e.putBoolean("classify_accepted", true)
            c.relay?.let { e.putBoolean("relay", it) }
            if (c.acceptRelay) e.putBoolean("relay_accepted", true)
            c.backup?.let { if (it.isEmpty()) e.remove("backup") else e.putString("backup", it) }
            if (c.acceptAuto) e.putBoolean("auto_accepted", true)
            if (c.acceptNightly) e.putBoolean("nightly_accepted", true)
            if (c.acceptSecretary) e.putBoolean("secretary_accepted", true)
            if (c.acceptRecordAll) e.putBoolean("record_all_accepted", true)
            c.wallet?.let { e.putBoolean("wallet", it) }
            if (c.acceptWallet) e.putBoolean("wallet_accepted", true)
            val biz = getBiz().with(c)
            e.putString("biz", biz.toJson().toString())
            e.commit()
            if (c.versioned) {
                val versions = memory(VERSIONS)
                val now = System.currentTimeMillis()
                versions.put(now.toString(), AiVersion(now, prefs.getBoolean("enabled", false), service().id, model(),
                    prefs.getBoolean("classify", false), prefs.getBoolean("relay", false), biz).toJson())
                val keys = versions.keys().asSequence().sortedBy { it.toLongOrNull() ?: 0L }.toList()
                keys.dropLast(30).forEach { versions.remove(it) }
                keep(VERSIONS, versions)
            }
        }
        changes.value = changes.value + 1
        return null
    }

    /** Brings back the kept settings version made at [time], as one change of this phone; null or the problem. */
    fun restoreVersion(time: Long): String? {
        val v = memory(VERSIONS).optJSONObject(time.toString()) ?: return "gone"
        val biz = AiBiz.fromJson(v.optJSONObject("biz"))
        return apply(AiChange(
            enabled = v.optBoolean("enabled"), service = v.optString("service").ifEmpty { null },
            model = v.optString("model").ifEmpty { null }, classify = v.optBoolean("classify"), relay = v.optBoolean("relay"),
            notesOn = biz.notesOn, notes = biz.notes, auto = biz.auto, autoText = biz.autoText, autoNotes = biz.autoNotes,
            hours = biz.hours, nightly = biz.nightly, routing = biz.routing, alerts = biz.alerts, secretary = biz.secretary,
            autoMax = biz.autoMax, autoPerDay = biz.autoPerDay, labels = biz.labels, tags = biz.tags, recordMb = biz.recordMb,
            recordAll = biz.recordAll, activityDays = biz.activityDays, dndWords = biz.dndWords, survey = biz.survey,
            surveyText = biz.surveyText, surveySim = biz.surveySim, surveyMin = biz.surveyMin, perfSelf = biz.perfSelf,
            statuses = biz.statuses,
        ), false)
    }

    /** What the settings screens and peers show. */
    fun settings(backupOptions: List<*>): AiSettings {
        val service = service()
        return AiSettings(
            enabled = prefs.getBoolean("enabled", false),
            accepted = prefs.getBoolean("accepted", false),
            service = service.id,
            model = model(),
            hasKey = key() != null,
            today = countToday("ai"),
            classify = prefs.getBoolean("classify", false),
            classifiedToday = countToday("classify"),
            classifyAccepted = prefs.getBoolean("classify_accepted", false),
            relay = prefs.getBoolean("relay", false),
            relayAccepted = prefs.getBoolean("relay_accepted", false),
            backup = prefs.getString("backup", null),
            backupOptions = backupOptions.filterIsInstance<AiDevice>(),
            versions = memory(VERSIONS).keys().asSequence().mapNotNull { it.toLongOrNull() }.sortedDescending().toList(),
            biz = getBiz(),
            autoAccepted = autoAccepted,
            nightlyAccepted = nightlyAccepted,
            autoToday = countToday("auto"),
            secretaryAccepted = secretaryAccepted,
            recordToday = countToday("record"),
            recordAllAccepted = getRecordAllAccepted(),
            models = AiModels.of(service.id),
            wallet = prefs.getBoolean("wallet", false),
            walletAccepted = prefs.getBoolean("wallet_accepted", false),
            walletInfo = null,
        )
    }

    /** The settings a backup device keeps for this phone, key included. */
    fun backupJson(): JSONObject {
        val o = JSONObject()
        for ((k, v) in prefs.all) if (k in BACKED_UP) o.put(k, v)
        return o
    }

    /** Takes settings kept by a backup device; only when this phone has no key of its own. */
    fun restore(backup: JSONObject): Boolean {
        if (key() != null || backup.optString("key").isEmpty()) return false
        val e = prefs.edit()
        for (k in BACKED_UP) if (backup.has(k)) when (val v = backup.get(k)) {
            is Boolean -> e.putBoolean(k, v)
            else -> e.putString(k, v.toString())
        }
        e.commit()
        changes.value = changes.value + 1
        return true
    }

    /** Whether this phone's own line can send texts (reported by the SMS side). */
    fun registerPhoneLine(enabled: Boolean) {
        if (prefs.getBoolean("phone_line", false) == enabled) return
        prefs.edit().putBoolean("phone_line", enabled).apply()
        changes.value = changes.value + 1
    }

    // ── day counters ──────────

    @Synchronized
    private fun today(): String {
        val day = AiUsage.day(System.currentTimeMillis(), TimeZone.getDefault())
        if (prefs.getString("day", null) != day) {
            val e = prefs.edit().putString("day", day)
            for (k in prefs.all.keys) if (k.startsWith("today_")) e.remove(k)
            e.commit()
        }
        return day
    }

    @Synchronized
    fun countToday(kind: String): Int {
        today()
        return prefs.getInt("today_$kind", 0)
    }

    /** Adds [n] to today's count of [kind] if that stays within [limit]; whether it did. */
    @Synchronized
    fun takeToday(limit: Int = Int.MAX_VALUE, n: Int = 1, kind: String = "ai"): Boolean {
        val now = countToday(kind)
        if (now.toLong() + n > limit) return false
        prefs.edit().putInt("today_$kind", now + n).commit()
        return true
    }

    // ── memories ──────────

    /** The JSON object kept under [name] in the files directory; empty when there is none. */
    @Synchronized
    fun memory(name: String): JSONObject =
        runCatching { JSONObject(File(context.filesDir, name).readText()) }.getOrDefault(JSONObject())

    @Synchronized
    /** Writes [json] to the file [name]; false when the write failed. */
    fun keep(name: String, json: JSONObject): Boolean =
        runCatching { File(context.filesDir, name).writeText(json.toString()) }.isSuccess

    private fun array(name: String): JSONArray =
        runCatching { JSONArray(File(context.filesDir, name).readText()) }.getOrDefault(JSONArray())

    private fun keepArray(name: String, list: List<Any?>) {
        runCatching { File(context.filesDir, name).writeText(JSONArray(list).toString()) }
    }

    /** Ids of the texts the reply by itself sent, oldest first. */
    @Synchronized
    fun autoIds(): List<String> = array("ai_auto_ids.json").let { a -> (0 until a.length()).map { a.optString(it) } }

    /** Keeps the summary of one person's texts; summaries older than 90 days are dropped. */
    @Synchronized
    fun keepSummary(key: String, summary: AiKeptSummary) {
        val all = memory(SUMMARIES)
        all.put(key, JSONObject().put("time", summary.time).put("address", summary.address).put("text", summary.text))
        val old = AiStoreCutoffPredicate(0, summary.time)
        all.keys().asSequence().toList().forEach { k ->
            val kept = AiStoreJsonMapper(0, all).invoke(k) as AiKeptSummary?
            if (kept == null || old.invoke(kept) != true) all.remove(k)
        }
        keep(SUMMARIES, all)
    }

    /** The kept summaries younger than 90 days at [now], newest first. */
    @Synchronized
    fun summaries(now: Long): List<AiKeptSummary> {
        val all = memory(SUMMARIES)
        val young = AiStoreCutoffPredicate(0, now)
        return all.keys().asSequence().toList().sortedWith(AiStoreTookCallComparator(0, all)).reversed()
            .mapNotNull { AiStoreJsonMapper(0, all).invoke(it) as AiKeptSummary? }
            .filter { young.invoke(it) == true }
    }

    /** Keeps a message the secretary took (the newest 100, at most 30 days old). */
    @Synchronized
    fun keepSecretaryMessage(alert: AiAlert) {
        val list = (alerts() + alert).filter { alert.time - it.time < 30 * 86_400_000L }.takeLast(100)
        keepArray(ALERTS, list.map { it.toJson() })
        changes.value = changes.value + 1
    }

    @Synchronized
    fun alerts(): List<AiAlert> = array(ALERTS).let { a ->
        (0 until a.length()).mapNotNull { a.optJSONObject(it) }.map {
            AiAlert(it.optInt("seconds"), it.optLong("time"), it.optString("address"), it.optString("kind"),
                it.optString("text").ifEmpty { null }, it.optString("audio").takeIf { s -> it.has("audio") && !it.isNull("audio") && s.isNotEmpty() })
        }
    }

    // ── usage ──────────

    /** Counts one provider call for whoever AiUsage.who names on this thread. */
    @Synchronized
    fun logUse(system: String, tokensIn: Int, tokensOut: Int, cachedIn: Int, error: String?) {
        val service = service().id
        val model = model()
        // The speech calls name themselves; chat calls pass their system prompt.
        val kind = system.takeIf { it.length <= 20 && ' ' !in it } ?: "chat"
        val use = AiUse(System.currentTimeMillis(), AiUsage.who.get() ?: "phone", kind, service, model, tokensIn, tokensOut,
            cachedIn, error, AiModels.price(service, model))
        val keepFrom = use.time - 40 * 86_400_000L
        val all = uses().filter { it.time >= keepFrom } + use
        keepArray(USES, all.takeLast(20_000).map { it.toJson() })
    }

    @Synchronized
    fun uses(): List<AiUse> = array(USES).let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it) }.map(AiUse::fromJson) }

    /**
     * Totals for today, the last 7 and 30 days; the last 30 days one by one (newest first); the
     * month by who asked, by kind and by model; and the 20 latest uses.
     */
    fun usageReport(): JSONObject {
        val zone = TimeZone.getDefault()
        val now = System.currentTimeMillis()
        val uses = uses()
        val today = AiUsage.day(now, zone)
        val month = uses.filter { now - it.time < 30 * 86_400_000L }
        fun by(field: String, key: (AiUse) -> String) = JSONArray(month.groupBy(key).entries
            .sortedByDescending { it.value.size }.map { (k, list) -> AiUsage.sums(list).put(field, k) })
        return JSONObject()
            .put("today", AiUsage.sums(uses.filter { AiUsage.day(it.time, zone) == today }))
            .put("week", AiUsage.sums(uses.filter { now - it.time < 7 * 86_400_000L }))
            .put("month", AiUsage.sums(month))
            .put("days", JSONArray(month.groupBy { AiUsage.day(it.time, zone) }.entries.sortedByDescending { it.key }
                .map { (day, list) -> AiUsage.sums(list).put("day", day) }))
            .put("by_who", by("who") { it.who })
            .put("by_kind", by("kind") { it.kind })
            .put("by_model", by("model") { it.model })
            .put("recent", JSONArray(uses.takeLast(20).reversed().map {
                JSONObject().put("time", it.time).put("who", it.who).put("kind", it.kind).put("model", it.model)
            }))
            .put("service", service().id).put("model", model())
    }

    // ── speech ──────────

    /** One POST of [body] to [path] under the base URL; the status and the raw answer. */
    private fun post(path: String, type: String, body: ByteArray, timeout: Int): Pair<Int, ByteArray> {
        val key = key() ?: throw AiError("off", "AI is off")
        val c = URL(baseUrl().trim().trimEnd('/') + path).openConnection() as HttpURLConnection
        try {
            c.requestMethod = "POST"; c.connectTimeout = 10_000; c.readTimeout = timeout; c.doOutput = true
            c.setRequestProperty("Authorization", "Bearer $key")
            c.setRequestProperty("Content-Type", type)
            c.outputStream.use { it.write(body) }
            val code = c.responseCode
            return code to ((if (code in 200..299) c.inputStream else c.errorStream)?.use { it.readBytes() } ?: ByteArray(0))
        } catch (e: java.io.IOException) {
            logUse(if (path == "/audio/speech") "speak" else "transcribe", 0, 0, 0, "network")
            throw AiError("network", "The AI service wasn't reached: ${e.javaClass.simpleName}")
        } finally {
            c.disconnect()
        }
    }

    /** The text of a WAV recording, through the service's transcription endpoint. */
    fun transcribe(wav: ByteArray): String {
        val boundary = "zenvavan" + System.nanoTime()
        val form = java.io.ByteArrayOutputStream()
        DataOutputStream(form).use { out ->
            out.writeBytes("--$boundary\r\nContent-Disposition: form-data; name=\"model\"\r\n\r\n$TRANSCRIBE_MODEL\r\n")
            out.writeBytes("--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"call.wav\"\r\nContent-Type: audio/wav\r\n\r\n")
            out.write(wav)
            out.writeBytes("\r\n--$boundary--\r\n")
        }
        val (code, body) = post("/audio/transcriptions", "multipart/form-data; boundary=$boundary", form.toByteArray(), 180_000)
        logUse("transcribe", 0, 0, 0, if (code in 200..299) null else "http_$code")
        if (code !in 200..299) throw AiError(if (code == 401) "key" else "provider", "The AI service answered $code")
        val raw = body.toString(Charsets.UTF_8)
        val text = runCatching { JSONObject(raw).optString("text") }.getOrDefault(raw).trim()
        if (text.isEmpty()) throw AiError("empty", "Nothing was heard")
        return text
    }

    /** [text] spoken by the service's speech endpoint, as 16 kHz samples. */
    fun speak(text: String): ShortArray {
        val request = JSONObject().put("model", SPEECH_MODEL).put("voice", "alloy").put("input", text)
            .put("response_format", "wav").toString()
        val (code, body) = post("/audio/speech", "application/json", request.toByteArray(), 60_000)
        logUse("speak", 0, 0, 0, if (code in 200..299) null else "http_$code")
        if (code !in 200..299) throw AiError(if (code == 401) "key" else "provider", "The AI service answered $code")
        return AiCalls.pcm(body) ?: throw AiError("provider", "The spoken greeting couldn't be read")
    }

    // ── recordings ──────────

    /** Where new recordings go: "external" (the app's external storage) or the files directory. */
    fun selectRoom(room: String) {
        prefs.edit().putString("room", room).apply()
        changes.value = changes.value + 1
    }

    private fun roomDir(): File {
        val dir = if (prefs.getString("room", null) == "external") context.getExternalFilesDir("recordings") else null
        return (dir ?: File(context.filesDir, "recordings")).also { it.mkdirs() }
    }

    /** Saves a WAV recording made at [time]; its id, or null when it couldn't be written. */
    @Synchronized
    fun saveRecording(time: Long, wav: ByteArray): String? {
        val dir = roomDir()
        var id = "rec-$time"
        var n = 1
        while (File(dir, "$id.wav").exists()) id = "rec-$time-${n++}"
        val file = File(dir, "$id.wav")
        if (runCatching { file.writeBytes(wav) }.isFailure) return null
        val index = memory(RECORDINGS)
        index.put(id, JSONObject().put("id", id).put("time", time).put("file", file.absolutePath).put("bytes", wav.size.toLong()))
        if (!keep(RECORDINGS, index)) {
            runCatching { file.delete() }
            return null
        }
        pruneRecordings(id)
        changes.value = changes.value + 1
        return id
    }

    /** Adds what is known of recording [path] (its id); values left null keep what was there. */
    @Synchronized
    fun describeRecording(
        path: String,
        label: String?,
        kind: String,
        seconds: Int,
        summary: String? = null,
        transcript: String? = null,
        device: String? = null,
        number: String? = null,
        startLabel: String? = null,
        endLabel: String? = null,
        audioLevel: Int? = null,
        members: String? = null,
        direction: String? = null,
    ) {
        val index = memory(RECORDINGS)
        val meta = index.optJSONObject(path) ?: return
        meta.put("kind", kind).put("seconds", seconds)
        label?.let { meta.put("address", it) }
        summary?.let { meta.put("text", it) }
        transcript?.let { meta.put("transcript", it) }
        device?.let { meta.put("device", it) }
        number?.let { meta.put("number", it) }
        startLabel?.let { meta.put("start", it) }
        endLabel?.let { meta.put("end", it) }
        audioLevel?.let { meta.put("level", it) }
        members?.let { meta.put("members", it) }
        direction?.let { meta.put("direction", it) }
        keep(RECORDINGS, index)
        changes.value = changes.value + 1
    }

    /** The audio file of recording [id], if it is still kept. */
    fun recording(id: String): File? =
        recordingMeta(id)?.optString("file")?.let(::File)?.takeIf { it.isFile }

    @Synchronized
    fun recordingMeta(id: String): JSONObject? = memory(RECORDINGS).optJSONObject(id)

    @Synchronized
    private fun all(): List<JSONObject> {
        val index = memory(RECORDINGS)
        return index.keys().asSequence().mapNotNull { index.optJSONObject(it) }.sortedByDescending { it.optLong("time") }.toList()
    }

    private fun matches(o: JSONObject, s: RecSearch): Boolean {
        val t = o.optLong("time")
        if (s.from > 0 && t < s.from) return false
        if (s.to > 0 && t > s.to) return false
        when (s.device) {
            null -> {}
            "phone" -> if (o.has("device") && o.optString("device") != "phone") return false
            else -> if (o.optString("device") != s.device) return false
        }
        s.number?.let { n ->
            val k = Filters.key(n)
            if (Filters.key(o.optString("number")) != k && Filters.key(o.optString("address")) != k) return false
        }
        val q = s.q.trim().lowercase()
        if (q.isNotEmpty() && listOf("address", "number", "text", "transcript", "members", "start", "end")
                .none { o.optString(it).lowercase().contains(q) }) return false
        return true
    }

    /** A page of recordings older than [before], newest first, and whether more follow. */
    fun recordings(before: Long?, search: RecSearch): Pair<List<JSONObject>, Boolean> {
        val list = all().filter { (before == null || it.optLong("time") < before) && matches(it, search) }
        val service = context as? BridgeService
        return list.take(PAGE).map { o ->
            JSONObject(o.toString()).apply {
                remove("file")
                put("report", optString("text").isNotEmpty())
                val device = optString("device")
                if (device.isNotEmpty() && device != "voicemail" && device != "phone" && !has("device_name")) {
                    runCatching { service?.devices?.get(device)?.displayName }.getOrNull()?.let { put("device_name", it) }
                }
            }
        } to (list.size > PAGE)
    }

    /** The recordings screen's page from [offset]. */
    internal fun recordings(search: RecSearch, offset: Int): Page {
        val list = all().filter { matches(it, search) }
        val items = list.drop(offset).take(PAGE).map { o ->
            val id = o.optString("id")
            val summary = o.optString("text").ifEmpty { null }
            AiRecording(id, o.optInt("seconds"), (o.optLong("bytes") + MB - 1) / MB, o.optString("error").ifEmpty { null },
                summary?.let { ShownReport(id, it, o.optString("transcript").ifEmpty { null }, null, true, true) })
        }
        return Page(items, recordingsBytes() / MB, list.size > offset + PAGE)
    }

    internal class Page(val items: List<AiRecording>, val totalMb: Long, val hasMore: Boolean)

    fun recordingsBytes(): Long = all().sumOf { it.optLong("bytes") }

    /** The recordings fill the room the business gave them. */
    fun storageFull(): Boolean = recordingsBytes() >= getBiz().recordMb.toLong() * MB

    /** Drops the oldest recordings (never [keep]) until they fit the room. */
    @Synchronized
    fun pruneRecordings(keep: String?): Int {
        val room = getBiz().recordMb.toLong() * MB
        var total = recordingsBytes()
        var dropped = 0
        for (o in all().asReversed()) {
            if (total <= room) break
            val id = o.optString("id")
            if (id == keep) continue
            total -= o.optLong("bytes")
            if (deleteRecording(id)) dropped++
        }
        return dropped
    }

    @Synchronized
    fun deleteRecording(id: String): Boolean {
        val index = memory(RECORDINGS)
        val meta = index.optJSONObject(id) ?: return false
        runCatching { File(meta.optString("file")).delete() }
        index.remove(id)
        keep(RECORDINGS, index)
        changes.value = changes.value + 1
        return true
    }

    fun deleteRec(name: String) {
        deleteRecording(name)
    }

    /** The path MediaPlayer plays recording [id] from. */
    fun fileUri(id: String): String = recording(id)?.absolutePath ?: ""

    companion object {
        /** Bumped on every change, so screens reload. */
        val changes = MutableStateFlow(0)

        /** Points every AI service at another base URL (a local stand-in in runs and tests). */
        const val BASE_PROPERTY = "zenvavan.ai.base"

        private const val MB = 1024L * 1024L
        private const val PAGE = 30
        private const val SUMMARIES = "ai_summaries.json"
        private const val ALERTS = "ai_alerts.json"
        private const val USES = "ai_uses.json"
        private const val VERSIONS = "ai_versions.json"
        private const val RECORDINGS = "ai_recordings.json"
        private const val TRANSCRIBE_MODEL = "gpt-4o-mini-transcribe"
        private const val SPEECH_MODEL = "gpt-4o-mini-tts"
        private val BACKED_UP = setOf(
            "enabled", "accepted", "service", "model", "key", "classify", "classify_accepted", "relay",
            "relay_accepted", "biz", "auto_accepted", "nightly_accepted", "secretary_accepted", "record_all_accepted",
        )

        /**
         * The send window of [key] in [memory]: when it started and how many replies went out in
         * it; (0, 0) when there is none or it is a day old.
         */
        fun window(memory: JSONObject, key: String, now: Long): Pair<Long, Int> {
            val o = memory.optJSONObject(key) ?: return 0L to 0
            val start = o.optLong("s")
            if (start <= 0L || now - start >= 86_400_000L || start > now) return 0L to 0
            return start to o.optInt("n")
        }
    }
}
