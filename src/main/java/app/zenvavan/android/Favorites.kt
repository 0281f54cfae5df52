/*
 * Keeps a shared favorite list and per-device lists in memory, loaded from a JSON object with a
 * "shared" array and a "devices" object of arrays. set cleans a list, stores it and calls persist,
 * which writes the same shape back, so a reload restores both lists.
 */
package app.zenvavan.android

import app.zenvavan.android.data.Filters
import org.json.JSONArray
import org.json.JSONObject

/**
 * Favorite numbers: one shared list plus one list per device, read from `load` and
 * written back through [save] as JSON.
 */
internal class Favorites(load: () -> String?, private val save: (String) -> Unit) {
    internal data class Item(val number: String, val name: String) {
        internal fun toJson(): JSONObject = JSONObject().put("number", number).put("name", name)
    }

    var shared: List<Item> = emptyList()
    val byDevice = LinkedHashMap<String, List<Item>>()

    init {
        // A parse failure stops loading silently, leaving whatever was read so far.
        runCatching {
            val j = JSONObject(load() ?: "{}")
            shared = j.optJSONArray("shared").items()
            j.optJSONObject("devices")?.let { d ->
                d.keys().forEach { byDevice[it] = d.optJSONArray(it).items() }
            }
        }
    }

    // Reads an array of {number, name} objects; a missing array reads as empty.
    private fun JSONArray?.items(): List<Item> {
        if (this == null) return emptyList()
        val out = ArrayList<Item>()
        for (i in 0 until length()) {
            // Non-object elements are skipped, and missing fields become empty strings.
            val o = optJSONObject(i) ?: continue
            out.add(Item(o.optString("number"), o.optString("name")))
        }
        return out
    }

    @Synchronized fun set(deviceId: String?, perDevice: Boolean, items: ArrayList<Item>) {
        // Dedup by contact key, cap at 8; an empty list is a real answer (user cleared all).
        val clean = items.distinctBy { Filters.key(it.number) }.take(8)
        // Example: ten items where two share a key leave nine, and the first eight are kept. A
        // per-device request without a device id updates the shared list.
        if (perDevice && deviceId != null) byDevice[deviceId] = clean else shared = clean
        persist()
    }

    fun persist() {
        val dev = JSONObject()
        byDevice.forEach { (k, v) -> dev.put(k, JSONArray(v.map { it.toJson() })) }
        save(JSONObject().put("shared", JSONArray(shared.map { it.toJson() })).put("devices", dev).toString())
    }
}
