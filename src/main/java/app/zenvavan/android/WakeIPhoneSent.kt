/*
 * Keeps the wake request's context so that, when the JSON response arrives,
 * BridgeService.wakeIPhoneSent receives the label, ids, reason, start time, kind and phone
 * together with it.
 */
package app.zenvavan.android

import org.json.JSONObject

class WakeIPhoneSent(
    private val service: BridgeService,
    private val label: String,
    private val id: String,
    private val who: String,
    private val reason: String,
    private val started: Long,
    private val kind: String,
    private val phone: IPhones.Phone,
) : (JSONObject) -> Unit {
    override fun invoke(resp: JSONObject) =
        BridgeService.wakeIPhoneSent(service, label, id, who, reason, started, kind, phone, resp)
}
