/*
 * The business's rules for incoming texts that need the running service: a sender who answers
 * with one of the do-not-disturb words is put on the do-not-send list.
 */
package app.zenvavan.android

import android.content.Context

class BizRules(context: Context) {
    /** Puts [number] on the do-not-send list, as opted out by word; nothing while the service is off. */
    fun optOut(number: String) {
        val service = BridgeService.instance ?: return
        BridgeServiceRunnable(service, number, 16).run()
    }
}
