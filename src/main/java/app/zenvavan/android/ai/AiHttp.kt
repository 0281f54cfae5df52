/*
 * The transport the AI providers post through: one JSON POST per call, with a read timeout fixed
 * per client, answered as an AiPdf.Parser.
 */
package app.zenvavan.android.ai

/** Posts to an AI service; [timeout] is the read timeout in milliseconds. */
class AiHttp(timeout: Int) {
    private val poster = AiStorePoster(timeout)

    fun post(url: String, headers: Map<String, String>, body: String): AiPdf.Parser =
        poster.post(url, LinkedHashMap(headers), body)
}
