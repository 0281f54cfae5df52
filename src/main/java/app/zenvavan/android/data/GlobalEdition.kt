/*
 * Decides whether the market is closed and sends single JSON requests to the g1 API. The ended
 * property combines a flag saved in preferences with a live check of SIM country codes. call opens
 * one connection per request, sends an optional JSON body and parses the reply. It turns any HTTP
 * error or I/O failure into ApiException. An "ended" error is written to the same flag that ended
 * reads, so later checks stay closed without contacting the server.
 */
package app.zenvavan.android.data

import android.content.Context
import android.content.SharedPreferences
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

class GlobalEdition(context: Context) {

    private val app = context.applicationContext
    val prefs = context.getSharedPreferences("global", Context.MODE_PRIVATE)

    // Закрытые рынки по ISO-2 кодам стран СИМ-карт.
    private val closedBySim: Boolean
        get() {
            // Each source is wrapped in runCatching, so a missing service or permission adds no
            // code instead of throwing; the set keeps one copy of a code reported by both sources.
            val codes = buildSet {
                runCatching {
                    (app.getSystemService(TelephonyManager::class.java))
                        ?.simCountryIso?.let(::add)
                }
                runCatching {
                    (app.getSystemService(SubscriptionManager::class.java))
                        ?.activeSubscriptionInfoList?.forEach { sub ->
                            sub.countryIso?.let(::add)
                        }
                }
            }
                .filter { it.isNotBlank() }
            if (codes.isEmpty()) return false // нет сим/сеть/разрешение — честно "не знаем"
            // Codes are trimmed and lowercased before the lookup, so an uppercase code with spaces
            // around it still matches.
            return codes.any { it.trim().lowercase() in CLOSED_SIM_COUNTRIES }
        }

    // «Рынок закрыт» — страна СИМ-карты из закрытого списка или сервер уже прислал error
    // "ended". Последнее запоминается в prefs и дальше действует без запросов.
    val ended: Boolean
        get() = prefs.getBoolean("ended", false) || closedBySim

    /** Один вызов g1-API; бросает ApiException на любом сбое. */
    fun call(
        method: String,
        path: String,
        body: JSONObject? = null,
        handshake: Boolean = false,
        timeoutMs: Int? = null,
        cancel: PushCancel? = null
    ): JSONObject {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(BASE + path).openConnection() as HttpURLConnection)
            cancel?.connection = conn // чтобы отмена могла оборвать уже идущий запрос
            // This check runs after the connection is registered, so a cancel that came earlier
            // stops the call before anything is sent.
            if (cancel?.cancelled == true) throw ApiException()
            conn.requestMethod = method
            // По умолчанию 15 с на соединение и 20 с на чтение; timeoutMs задаёт оба.
            conn.connectTimeout = timeoutMs ?: 15_000
            conn.readTimeout = timeoutMs ?: 20_000
            conn.setRequestProperty("Accept", "application/json")
            if (body != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // Writing the body sends the request; toByteArray encodes the JSON as UTF-8.
                conn.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val code = conn.responseCode
            // errorStream can be null, so the text then becomes an empty string.
            val stream = if (code >= 400) conn.errorStream else conn.inputStream
            val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            // An empty or non-JSON reply gives an empty object instead of an exception, so an
            // error name is still worked out below.
            val result = runCatching { JSONObject(text) }.getOrDefault(JSONObject())
            if (code >= 400) {
                // With no error field, a body that has errors becomes invalid_input and anything
                // else becomes server; for example, a 500 with an HTML page gives server.
                val error = result.optString("error").ifEmpty {
                    if (result.has("errors")) "invalid_input" else "server"
                }
                // "ended" запоминается: дальше рынок считается закрытым без запросов.
                if (error == "ended") prefs.edit().putBoolean("ended", true).apply()
                result.optInt("retry_after")
                throw ApiException(error)
            }
            result
        } catch (e: IOException) {
            throw ApiException() // любой сбой ввода-вывода (нет сети) → ApiException
        } finally {
            // With handshake set, the connection stays open after return; otherwise it is
            // disconnected on every path, including failures.
            if (!handshake) conn?.disconnect()
        }
    }

    private companion object {
        // Страны СИМ-карт, для которых рынок закрыт.
        val CLOSED_SIM_COUNTRIES = setOf("ir")

        // The g1 API; a run or a test can point it at a local stand-in with -Dzenvavan.g1=http://…
        // (read at each call, so a test may set it after the class was first used).
        val BASE: String get() = System.getProperty("zenvavan.g1", "https://service.example/api/g1/")
    }
}
