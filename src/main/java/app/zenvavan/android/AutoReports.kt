/*
 * Queues diagnostic reports in private preferences after per-kind throttles and daily caps, adding
 * app and device details. report does the bookkeeping and queueing under the instance lock and
 * then calls flush. flush hands sending to a single daemon thread, where send posts the queued
 * reports to the g1 service one by one, oldest first. The queue is one JSON array of
 * at most MAX_QUEUE entries. A stored enabled flag set to false stops both queueing and flushing.
 */
package app.zenvavan.android

import android.content.Context
import android.os.Build

import app.zenvavan.android.data.ApiException
import app.zenvavan.android.data.GlobalEdition

import java.util.concurrent.Executors

import kotlin.text.RegexOption

import org.json.JSONArray
import org.json.JSONObject

class AutoReports(val context: Context) {
    val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    val worker = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "auto-reports").apply { isDaemon = true }
    }

    // A report repeating the last key of its kind within minGapMs is dropped; with a
    // non-zero minGapMs the same (kind, key) pair is also limited to once per window.
    // At most maxPerDay reports of a kind go out a day, or 8 in total when it is 0.
    fun report(
        kind: String,
        payload: JSONObject,
        key: String = "",
        minGapMs: Long = 1_800_000L,
        maxPerDay: Int = 0,
    ) {
        if (!prefs.getBoolean("enabled", true)) return
        val now = System.currentTimeMillis()
        // The lock keeps the check-then-write of counters and the read-modify-write of the queue
        // from interleaving between callers.
        synchronized(this) {
            val last = prefs.getLong("last_$kind", 0L)
            if (now - last < minGapMs &&
                prefs.getString("last_key_$kind", null) == key
            ) return
            // With minGapMs 0 both gap checks pass and no per-pair timestamp is stored, so only
            // the daily cap applies.
            if (minGapMs > 0 && now - prefs.getLong("last_$kind|$key", 0L) < minGapMs) return
            val dayKey = if (maxPerDay > 0) "day_$kind" else "day"
            val limit = if (maxPerDay > 0) maxPerDay else 8
            // Only timestamps younger than 86,400,000 ms are kept, so the window slides: with
            // limit 8, a ninth report within 24 hours of the oldest is dropped.
            val day = prefs.getString(dayKey, null)
                ?.split(',')
                ?.mapNotNull { it.toLongOrNull() }
                ?.filter { now - it < 86_400_000L }
                .orEmpty()
            if (day.size >= limit) return
            prefs.edit()
                .putLong("last_$kind", now)
                .putString("last_key_$kind", key)
                .apply {
                    if (minGapMs > 0) putLong("last_$kind|$key", now)
                }
                .putString(dayKey, (day + now).joinToString(","))
                .apply()
            // put changes payload in place, adding an at field to the caller's object.
            val item = JSONObject()
                .put("kind", kind)
                .put("app_version", "1.2.42 (170)")
                .put("device", (Build.MANUFACTURER + " " + Build.MODEL).take(120))
                .put("android", Build.VERSION.RELEASE)
                .put("payload", payload.put("at", now))
            val items = load()
            items.put(item)
            // The oldest entries are removed first, so the newest ten remain.
            while (items.length() > MAX_QUEUE) items.remove(0)
            save(items)
        }
        flush()
    }

    // Remembers the time from which system-log lines are considered.
    fun setSystemLogSince(tMillis: Long) {
        prefs.edit().putLong("syslog_since", tMillis).apply()
    }

    fun flush() {
        if (!prefs.getBoolean("enabled", true)) return
        // The lock guards only the queue read; sending happens later on worker.
        val pending = synchronized(this) { load() }
        if (pending.length() == 0) return
        worker.execute(Runnable { send() })
    }

    /**
     * Posts the queued reports to the g1 service, oldest first, each removed once it is taken or
     * refused. Without an answer (no network) the rest stay queued for the next flush.
     */
    fun send() {
        val api = GlobalEdition(context)
        while (prefs.getBoolean("enabled", true)) {
            val item = synchronized(this) { load().optJSONObject(0) } ?: return
            try {
                api.call("POST", "reports", item)
            } catch (e: ApiException) {
                if (e.code == null) return
                android.util.Log.i("Zenvavan", "a report was refused: ${e.code}")
            }
            synchronized(this) {
                val items = load()
                // Reports queued meanwhile may have pushed the sent one out already.
                if (items.optJSONObject(0)?.toString() == item.toString()) {
                    items.remove(0)
                    save(items)
                }
            }
        }
    }

    fun load(): JSONArray {
        // Missing or unparsable queue text yields an empty array, and the next save overwrites
        // what was stored.
        return runCatching { JSONArray(prefs.getString("queue", "[]")) }.getOrElse { JSONArray() }
    }

    fun save(items: JSONArray) {
        prefs.edit().putString("queue", items.toString()).apply()
    }

    companion object {
        private const val PREFS = "auto_reports"
        private const val MAX_QUEUE = 10

        // Classify system-log lines: those about the bridge and call audio, and those
        // that may concern a person.
        val ABOUT_CALL_AUDIO = "engine|wireless debugging|usb debugging|\\badb|pairing|paired with|wi-?fi|hotspot|shizuku|call audio|couldn't reach|bridge started|screen off|screen on|phone unlocked".toRegex(RegexOption.IGNORE_CASE)
        val ABOUT_A_PERSON = "incoming call|outgoing call|\\btext\\b|\\bring\\b|\\bsms\\b|contact|number|…".toRegex(RegexOption.IGNORE_CASE)

    }
}
