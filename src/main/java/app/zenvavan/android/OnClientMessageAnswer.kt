/*
 * Captures a client message's slot, code and JSON so the answer callback can later pass them, with
 * its result, rate key and persist flag, to BridgeService.onClientMessageAnswer.
 */
package app.zenvavan.android

import org.json.JSONObject

class OnClientMessageAnswer(
    private val service: BridgeService,
    private val slot: String,
    private val code: String,
    private val message: JSONObject,
) : (
    Boolean,
    String,
    String?,
    Boolean,
) -> Unit {
    override fun invoke(
        answered: Boolean,
        resultJson: String,
        rateKey: String?,
        persist: Boolean,
    ) = BridgeService.onClientMessageAnswer(service, slot, code, message, answered, resultJson, rateKey, persist)
}
