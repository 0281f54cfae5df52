/*
 * Sends one POST with the given headers and body and wraps the status and response text in an
 * AiPdf.Parser.
 */
package app.zenvavan.android.ai

import java.net.HttpURLConnection
import java.net.URL

class AiStorePoster(private val timeout: Int) {

    fun post(url: String, headers: LinkedHashMap<String, String>, body: String): AiPdf.Parser {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            // The connect timeout is fixed, while the read timeout comes from the constructor.
            connection.connectTimeout = 10000
            connection.setReadTimeout(timeout)
            connection.doOutput = true
            for ((key, value) in headers) connection.setRequestProperty(key, value)
            connection.outputStream.use { it.write(body.toByteArray()) }
            val responseCode = connection.responseCode
            // Non-2xx responses are read from errorStream, which can be null; that case becomes an
            // empty string.
            val stream = if (responseCode in 200..299) {
                connection.inputStream
            } else {
                connection.errorStream
            }
            val text = stream?.use { it.readBytes().toString(Charsets.UTF_8) } ?: ""
            return AiPdf.Parser(responseCode, text)
        } finally {
            // Runs even when writing or reading throws, so the connection is always released.
            connection.disconnect()
        }
    }
}
