/*
 * Handles a refused wake request: passes the captured phone, kind, label, id, who and reason, with
 * the ApiException received, to BridgeService.wakeIPhoneRefused.
 */
package app.zenvavan.android

import app.zenvavan.android.data.ApiException

class WakeIPhoneRefused(
    private val service: BridgeService,
    private val phone: IPhones.Phone,
    private val kind: String,
    private val label: String,
    private val id: String,
    private val who: String,
    private val reason: String,
) : (ApiException) -> Unit {
    override fun invoke(t: ApiException) =
        BridgeService.wakeIPhoneRefused(service, phone, kind, label, id, who, reason, t)
}
