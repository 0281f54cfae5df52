/*
 * Keeps wake-delivery counters as Long values in the wake_stats preferences and reports them as
 * JSON. since() fixes the start time on first use, and bump and count call it before they
 * increment. json() works out the average and the elapsed hours from the stored totals.
 */
package app.zenvavan.android

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONObject

import java.util.TreeMap

/// Wake-delivery counters persisted in shared preferences.
class WakeStats(context: Context) {
    private val p = context.getSharedPreferences("wake_stats", 0)
    /** The counters' store, for callers that add to several of them at once. */
    val prefs: SharedPreferences get() = p
    /**
     * A stored 0 counts as unset, so the first call records the current time and later calls
     * return that time.
     */
    fun since() = p.getLong("since", 0).takeIf { it > 0 } ?: System.currentTimeMillis().also { p.edit().putLong("since", it).apply() }
    fun bump(k: String) { since(); p.edit().putLong(k, p.getLong(k, 0) + 1).apply() }
    /** Add 1 to counter `key` atomically. */
    @Synchronized
    fun count(key: String) { since(); p.edit().putLong(key, p.getLong(key, 0) + 1).apply() }
    /** Snapshot of the counters: pushed, answered, unanswered, avg+slowest answer delay, BLE counts and hours since start. */
    @Synchronized
    fun json(): JSONObject {
        val ans = p.getLong("answered", 0)
        val o = JSONObject()
            .put("pushed", p.getLong("pushed", 0)).put("answered", ans).put("unanswered", p.getLong("unanswered", 0))
            .put("avg_answer_ms", if (ans > 0) p.getLong("answer_ms", 0) / ans else JSONObject.NULL)
            .put("slowest_ms", p.getLong("slowest_ms", 0))
            .put("ble_sent", p.getLong("ble_sent", 0)).put("ble_acked", p.getLong("ble_acked", 0))
            .put("since_h", (System.currentTimeMillis() - since()) / 3_600_000)
        // Surface any other persisted counters, in key order.
        for ((k, v) in TreeMap(p.all)) if (k !in OWN_KEYS && !o.has(k) && v is Long) o.put(k, v)
        return o
    }
    companion object {
        val OWN_KEYS = setOf("since", "answer_ms", "slowest_ms")
    }
}
