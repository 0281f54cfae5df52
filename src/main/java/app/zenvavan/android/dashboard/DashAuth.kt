/*
 * Keeps dashboard login state in memory and round-trips it as one JSON string through the load and
 * save callbacks. The constructor reads that string once, and open and persist write the whole
 * state back each time. Failure timestamps and pending entries live only in memory. All times come
 * from the now parameter.
 */
package app.zenvavan.android.dashboard

import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

import org.json.JSONArray
import org.json.JSONObject

/**
 * Авторизация веб-дашборда. Состояние (флаг включения, соль, хеш и сессии) читается через load
 * и сохраняется через save. Сессии хранятся только хешами SHA-256 своих токенов вместе с
 * устройством и сроком действия. Неудачные попытки считаются отдельно по устройству и в общем
 * счётчике. Без сохранённого флага "on" дашборд выключен.
 */
class DashAuth(
    load: () -> String?,
    val save: (String) -> Unit,
    val now: () -> Long = System::currentTimeMillis,
) {
    class Pending(val until: Long, val code: String, val ticket: String) { var approvedBy: String? = null }
    data class Session(val hash: String, val via: String, val until: Long)

    val random = SecureRandom()
    var on = false
    var salt = ""
    var hash = ""
    val sessions = ArrayList<Session>()
    val pending = ArrayList<Pending>()
    val failures = HashMap<String, ArrayDeque<Long>>() // ключ "" — общий счётчик по всем устройствам

    init {
        try {
            // A missing stored string parses as an empty object, so every field keeps its default.
            // An exception stops reading and keeps what was read until then.
            val root = JSONObject(load() ?: "{}")
            on = root.optBoolean("on", false)
            salt = root.optString("salt", "")
            hash = root.optString("hash", "")
            val arr = root.optJSONArray("sessions") ?: JSONArray()
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                sessions += Session(o.optString("hash"), o.optString("via"), o.optLong("until", 0L))
            }
        } catch (_: Throwable) {}
    }

    enum class Check { OK, WRONG, WAIT }

    /** Открывает новую сессию для устройства via и возвращает её токен; хранится только его хеш. */
    @Synchronized fun open(via: String): String {
        val ms = now()
        val token = token(32)
        sessions.removeAll { it.until < ms }
        // Expired sessions go first, then the oldest entries are removed until fewer than
        // MAX_SESSIONS remain, so after the add there are at most 50.
        while (sessions.size >= MAX_SESSIONS) sessions.removeAt(0)
        // The caller gets the raw token and only its hash is kept, valid for 30 days
        // (2,592,000,000 ms).
        sessions += Session(digest(token), via, ms + SESSION_TTL_MS)
        persist()
        return token
    }

    fun persist() {
        val arr = JSONArray()
        sessions.forEach { arr.put(JSONObject().put("hash", it.hash).put("via", it.via).put("until", it.until)) }
        // Failures and pending entries are not written, so they start empty after every load.
        save.invoke(JSONObject().put("on", on).put("salt", salt).put("hash", hash).put("sessions", arr).toString())
    }

    fun token(bytes: Int): String {
        val b = ByteArray(bytes).also { random.nextBytes(it) }
        // Each byte becomes two lowercase hex digits, so token(32) yields 64 characters.
        return b.joinToString("") { "%02x".format(it) }
    }

    fun tooMany(ms: Long, device: String): Boolean {
        // Timestamps older than five minutes are pruned from each queue first. Five recent
        // failures for the device, or twenty across all devices, return true.
        for ((key, cap) in listOf(device to 5, "" to 20)) {
            val q = failures[key] ?: continue
            while (q.isNotEmpty() && q.first() < ms - FAIL_WINDOW_MS) q.removeFirst()
            if (q.size >= cap) return true
        }
        return false
    }

    fun failed(ms: Long, device: String) {
        // Every failure is recorded twice, under the device and under the shared key.
        for (key in listOf(device, "")) failures.getOrPut(key) { ArrayDeque() }.addLast(ms)
    }

    companion object {
        const val CODE_LEN = 8
        const val ALPHABET = "ABCDEFGHJKMNPQRSTUVWXYZ23456789"
        private const val FAIL_WINDOW_MS = 300_000L
        private const val MAX_SESSIONS = 50
        private const val SESSION_TTL_MS = 2_592_000_000L

        internal fun error(status: Int, code: String) =
            DashServer.Response(status, body = "{\"error\":\"$code\"}".toByteArray(), headers = emptyList())

        fun derive(secret: String, salt: String): String {
            // PBKDF2 with HMAC-SHA256, 20,000 iterations and a 256-bit key gives 64 hex
            // characters.
            val spec = PBEKeySpec(secret.toCharArray(), salt.toByteArray(), 20000, 256)
            val key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded!!
            return key.joinToString("") { "%02x".format(it) }
        }

        fun digest(token: String) =
            MessageDigest.getInstance("SHA-256").digest(token.toByteArray())
                .joinToString("") { "%02x".format(it) }

        /** Нормализует код, набитый руками: верхний регистр, без пробелов и ведущего префикса ссылки. */
        fun cleanCode(text: String) = text.trim().removePrefix("zenvavan-dash:").uppercase()
            .filter { it.isLetterOrDigit() }.takeIf {
                // The prefix is removed before uppercasing, so it must be lowercase. For example,
                // " zenvavan-dash:ab cd-ef gh " becomes "ABCDEFGH" and passes. Any 0, 1, I, L or O,
                // or a length other than 8, gives null.
                it.length == CODE_LEN && it.all { c -> c in ALPHABET }
            }
    }
}
