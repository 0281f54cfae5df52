/*
 * Adapts TelephonyManager's USSD result callback to BridgeService.runUssdFinish, passing the
 * network's reply as a success, or a readable explanation as a failure. The shared AtomicBoolean
 * and the done callback are handed on unchanged with each result.
 */
package app.zenvavan.android

import android.annotation.TargetApi
import android.telephony.TelephonyManager
import java.util.concurrent.atomic.AtomicBoolean

// Result callback of TelephonyManager.sendUssdRequest, which exists from Android 8 on.
@TargetApi(26)
class RunUssdCallback(
    private val finished: AtomicBoolean,
    private val service: BridgeService,
    private val done: (Boolean, String?, String?, Boolean) -> Unit,
) : TelephonyManager.UssdResponseCallback() {
    override fun onReceiveUssdResponse(
        telephonyManager: TelephonyManager,
        request: String,
        response: CharSequence,
    ) {
        BridgeService.runUssdFinish(finished, service, done, true, response.toString(), null, false)
    }

    override fun onReceiveUssdResponseFailed(
        telephonyManager: TelephonyManager,
        request: String,
        failureCode: Int,
    ) {
        // The service-unavailable code gets its own message; every other failure code gets a
        // generic one that names the request.
        val text = if (failureCode == TelephonyManager.USSD_ERROR_SERVICE_UNAVAIL) {
            "The mobile network isn't available for codes right now."
        } else {
            "The network gave no answer to $request. " +
                "A code that opens a menu needs Zenvavan's call audio running on the Android phone."
        }
        // A failure reports false with the explanation and the status string failed.
        BridgeService.runUssdFinish(
            finished,
            service,
            done,
            false,
            text,
            "failed",
            false,
        )
    }
}
