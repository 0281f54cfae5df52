/*
 * The answer of one HTTP request as the AI transport hands it back: the status code and the
 * response text (the error text for a non-2xx status, empty when there was none).
 */
package app.zenvavan.android.ai

object AiPdf {
    /** One HTTP answer: [code] is the status, [body] the text that came with it. */
    class Parser(val code: Int, val body: String)
}
