/*
 * Keeps scheduled texts in a list, loaded once from the string given by load and written back
 * whole through save as a "texts" JSON array after every change. set checks and adds or edits a
 * waiting entry, then prunes and persists. cancel and sendNow act only on waiting entries.
 */
package app.zenvavan.android

import org.json.JSONArray
import org.json.JSONObject
import java.security.SecureRandom

class ScheduledTexts(load: () -> String?, private val save: (String) -> Unit) {
    data class Text(val id: String, val to: String, val body: String, val sim: Int?, val due: Long,
                    val by: String, val state: State, val doneAt: Long) {
        /**
         * sim is written only when present, so a missing key means null.
         */
        fun toJson(): JSONObject = JSONObject().put("id", id).put("to", to).put("body", body)
            .put("due", due).put("by", by).put("state", state.wire).put("done_at", doneAt)
            .also { if (sim != null) it.put("sim", sim) }
    }

    val now: () -> Long = System::currentTimeMillis
    private val random = SecureRandom()
    val list = ArrayList<Text>()

    init {
        runCatching {
            // A null store, an unparsable one, or one with no texts array yields an empty list. A
            // failure midway keeps the entries read before it.
            val array = JSONObject(load() ?: "{}").optJSONArray("texts") ?: JSONArray()
            // Entries for which fromJson returns null are skipped.
            for (i in 0 until array.length()) Xlsx.fromJson(array.getJSONObject(i))?.let(list::add)
        }
    }

    fun prune() {
        val cutoff = now()
        // Entries that are not WAITING go once doneAt is more than seven days before now. Waiting
        // entries survive this step.
        list.removeAll { it.state != State.WAITING && it.doneAt < cutoff - 7 * 24 * 3600_000L }
        // Keep at most 200 entries, dropping the earliest due first
        while (list.size > 200) list.remove(list.minBy { it.due })
    }

    fun persist() {
        val array = JSONArray(list.map { it.toJson() })
        save(JSONObject().put("texts", array).toString())
    }

    @Synchronized
    fun set(id: String?, to: String, body: String, sim: Int?, due: Long, by: String): Text? {
        val now = now()
        // Due time may lie at most a minute in the past and 366 days ahead
        if (to.isBlank() || body.isBlank() || body.length > 2000
            || due < now - 60_000 || due > now + 366L * 24 * 3600_000L) return null
        val existing = id?.let { wanted -> list.indexOfFirst { it.id == wanted } } ?: -1
        // A null id adds a new entry. A given id must match a WAITING entry, or the call returns
        // null.
        if (id != null && (existing < 0 || list[existing].state != State.WAITING)) return null
        val result = Text(
            id = existing.takeIf { it >= 0 }?.let { id } ?: ByteArray(6).also(random::nextBytes)
                .joinToString("") { "%02x".format(it) },
            to = to.trim().take(200),
            body = body,
            sim = sim,
            due = due,
            by = (if (existing >= 0) list[existing].by else by),
            state = State.WAITING,
            doneAt = 0L,
        )
        if (existing >= 0) list[existing] = result else list.add(result)
        prune()
        persist()
        return result
    }

    @Synchronized
    fun cancel(id: String): Boolean = list.removeAll { it.id == id && it.state == State.WAITING }
        .also { if (it) persist() }

    @Synchronized
    fun sendNow(id: String): Boolean {
        val index = list.indexOfFirst { it.id == id && it.state == State.WAITING }
        if (index < 0) return false
        // Only the due time changes, and the entry stays WAITING.
        list[index] = list[index].copy(due = now())
        persist()
        return true
    }

    enum class State(val wire: String) { WAITING("waiting"), SENT("sent"), FAILED("failed") }
}
