/*
 * Holds the iPhone records by key, loaded once in init from the JSON that load returns and saved
 * by persist, which keeps only records holding a voip or alert token. tokens gives a phone its
 * tokens, takes the same tokens from other records and clears the longest unseen holders beyond
 * limit(). prune trims records, and targets chooses the phones to reach. Every method but persist
 * is synchronized on the instance, and persist is reached from prune and tokens while that lock is
 * held.
 */
package app.zenvavan.android

import org.json.JSONArray
import org.json.JSONObject

/** The iPhones this service knows and their push tokens, loaded once from one JSON backing and
 * written back through [save]; [limit] caps how many phones may hold tokens at once. */
class IPhones(load: () -> String?, val save: (String) -> Unit,
              val limit: () -> Int) {
    class Phone(val key: String) {
        /** Whether the phone is online; true until it says otherwise. */
        @Volatile var online = true
        /** When the phone was last seen; the oldest go first when records are dropped. */
        var seenAt = 0L
        /** Whether the phone's app is in the background. */
        @Volatile var background = false
        /** Since when the phone has been away. */
        @Volatile var awaySince = 0L
        var name: String? = null
        var voip: String? = null
        var alert: String? = null
        /** Whether the tokens belong to the push sandbox. */
        var sandbox = false

        /** "iPhone", or with [multiple] also the phone's name, else the first six characters of its
         * key, else "(old app)" for an empty key. */
        fun label(multiple: Boolean): String {
            if (!multiple) return "iPhone"
            var shown = name ?: key.take(6).ifEmpty { "(old app)" }
            return "iPhone $shown"
        }
    }

    /** Every iPhone record, by its key. */
    val byKey = LinkedHashMap<String, Phone>()

    /** Acknowledged "id|key" pairs, for as long as the service runs. */
    val acked = LinkedHashSet<String>()

    init {
        // A missing or broken backing just starts empty.
        runCatching {
            // A null load falls back to "{}", and a backing without a "phones" array gives a null
            // array and so no iterations.
            val phones = JSONObject(load() ?: "{}").optJSONArray("phones")
            for (i in 0 until (phones?.length() ?: 0)) {
                val json = phones!!.getJSONObject(i)
                // A key repeated in the backing keeps only its last entry, since each entry
                // overwrites the map slot.
                byKey[json.getString("key")] = Phone(json.getString("key")).apply {
                    // Missing fields read as empty strings and are turned back into null, the same
                    // no-token state that persist writes as "".
                    name = json.optString("name").ifEmpty { null }
                    voip = json.optString("voip").ifEmpty { null }
                    alert = json.optString("alert").ifEmpty { null }
                    sandbox = json.optBoolean("sandbox")
                    seenAt = json.optLong("seen")
                }
            }
        }
    }

    /** Marks [id] as acknowledged by the phone with [key]. */
    @Synchronized
    fun ack(id: String, key: String) {
        // Once the set holds 401 pairs, the next ack clears it and adds only its own pair, so
        // earlier pairs read as not acked again.
        if (acked.size > 400) acked.clear()
        acked.add("$id|$key")
    }

    @Synchronized
    fun acked(id: String, key: String): Boolean = "$id|$key" in acked

    /** The record of a phone already met, or null for one this service has not. */
    @Synchronized
    fun known(key: String?): Phone? = byKey[key]

    /** The record of the phone with [key], created if it is not known yet. */
    @Synchronized
    fun of(key: String): Phone = byKey.getOrPut(key) { Phone(key) }

    /** Writes every phone that holds a token to the backing; the others are not kept. */
    fun persist() {
        val phones = JSONArray()
        byKey.values.forEach {
            if (it.voip == null && it.alert == null) return@forEach
            phones.put(JSONObject().put("key", it.key).put("name", it.name ?: "")
                .put("voip", it.voip ?: "").put("alert", it.alert ?: "")
                .put("sandbox", it.sandbox).put("seen", it.seenAt))
        }
        save(JSONObject().put("phones", phones).toString())
    }

    /** Drops phones that hold no token and are not in [alive], then the longest unseen phones
     * outside [alive] while more than 20 are kept. */
    @Synchronized
    fun prune(alive: Set<String>) {
        val before = byKey.size
        byKey.entries.removeAll { (_, it) ->
            it.voip == null && it.alert == null && it.key !in alive }
        // Removes the oldest phone outside alive one at a time. When every remaining phone is in
        // alive, minByOrNull gives null and the loop breaks, so more than 20 can stay: 23 phones
        // with 22 alive ends at 22.
        while (byKey.size > 20) {
            byKey.values.filter { it.key !in alive }
                .minByOrNull { it.seenAt }?.let { byKey.remove(it.key) } ?: break
        }
        if (byKey.size != before) persist()
    }

    /** Every phone holding a token or in [polled]; a phone with an empty key when there is none. */
    @Synchronized
    fun targets(polled: Set<String>): List<Phone> {
        // Polled keys get records here, so they pass the filter below and stay in byKey
        // afterwards.
        polled.forEach { of(it) }
        // With no candidates, an empty-key record is created and returned alone, and it stays in
        // byKey.
        return byKey.values
            .filter { it.voip != null || it.alert != null || it.key in polled }
            .ifEmpty { listOf(of(key = "")) }
    }

    /** Write THIS phone's tokens, clearing anything else that was holding them. */
    @Synchronized
    fun tokens(key: String, voip: String?, alert: String?, sandbox: Boolean) {
        val phone = of(key)
        // A token that another record holds is taken away from that record.
        byKey.values.forEach { other ->
            if (other !== phone && (voip != null && other.voip == voip
                         || alert != null && other.alert == alert)) {
                // The other record loses both of its tokens, even if only one of them matched.
                other.voip = null
                other.alert = null
            }
        }
        // A null argument leaves the phone's existing token in place rather than clearing it.
        voip?.let { phone.voip = it }
        alert?.let { phone.alert = it }
        phone.sandbox = sandbox
        // Keep at most limit() phones holding tokens, clearing the longest unseen others first.
        val furnished = byKey.values
            .filter { it !== phone && (it.voip != null || it.alert != null) }
            .sortedBy { it.seenAt }
        val ceiling = limit().coerceAtLeast(1)
        // This phone's own slot is reserved only if it still holds a token after the updates
        // above.
        val needed = if (phone.voip == null && phone.alert == null) 0 else 1
        // With limit() 3, this phone holding a token and 4 other holders, 4 - (3 - 1) = 2 of the
        // oldest are cleared; a negative excess clears none.
        furnished.take((furnished.size - (ceiling - needed)).coerceAtLeast(0)).forEach {
            it.voip = null
            it.alert = null
        }
        persist()
    }
}
