/*
 * Holds pending records keyed by Filters.key of the number, plus a last-asked time for each key.
 * Both maps are rebuilt from load() in init and written back as one JSON object by persist().
 * prune() trims both maps, and mayAsk reads only the last-asked times.
 */
package app.zenvavan.android

import app.zenvavan.android.data.Filters

import org.json.JSONArray
import org.json.JSONObject

/// Persistent survey state. Pending answers and the last-asked throttle
/// are loaded on start, saved on demand, and pruned to bound storage growth.
class Surveys(private val load: () -> String?, private val save: (String) -> Unit) {
    data class Pending(val number: String, val call: Long, val device: String, val deviceName: String, val sent: Long)
    val pending = mutableMapOf<String, Pending>()
    val asked = mutableMapOf<String, Long>()

    init {
        /**
         * A parse error stops loading where it happens and keeps the entries read so far, so
         * construction never fails on bad stored text.
         */
        runCatching {
            val obj = JSONObject(load() ?: "{}")
            obj.optJSONArray("pending")?.let { arr ->
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    // Entries with an empty number are skipped, and missing numeric fields read as
                    // 0.
                    val number = o.optString("number").takeIf { it.isNotEmpty() } ?: continue
                    pending[Filters.key(number)] = Pending(number, o.optLong("call"), o.optString("device"), o.optString("device_name"), o.optLong("sent"))
                }
            }
            obj.optJSONObject("asked")?.let { a -> a.keys().forEach { asked[it] = a.optLong(it) } }
        }
    }

    val now = System::currentTimeMillis

    /** Whether this number may be asked now: at least 7 digits and ≥24h since the last ask. */
    @Synchronized fun mayAsk(number: String): Boolean {
        val digits = number.count { it.isDigit() }
        if (digits < 7) return false
        val last = asked[Filters.key(number)] ?: return true
        // For example, if the last ask was at 1,000 ms, asking is allowed again from 86,401,000
        // ms, which is exactly 24 hours later.
        return now() - last >= 86_400_000L
    }

    /** Persist pending + throttle. */
    fun persist() {
        val arr = JSONArray(pending.values.map { JSONObject().put("number", it.number).put("call", it.call).put("device", it.device).put("device_name", it.deviceName).put("sent", it.sent) })
        val a = JSONObject(); asked.forEach { (k, v) -> a.put(k, v) }
        save(JSONObject().put("pending", arr).put("asked", a).toString())
    }

    /** Drop pending/throttle entries older than 24h and cap the throttle map to bound growth. */
    fun prune() {
        val dayAgo = now() - 86_400_000L
        pending.entries.removeAll { it.value.sent < dayAgo }
        asked.entries.removeAll { it.value < dayAgo }
        // Removes keys in iteration order, which is insertion order for mutableMapOf, until at
        // most 20,000 remain.
        while (asked.size > 20_000) { val k = asked.keys.firstOrNull() ?: break; asked.remove(k) }
    }
}
