/*
 * Follows up on an iPhone wake that has not been acked. Class 0 only queues an identical class 1
 * job on the bridge executor, and that job does the check. If no Bluetooth wake was sent and
 * Bluetooth is allowed, the check tries one and rechecks 1.5 s later through BridgeServiceWakeCheck.
 * Otherwise it falls back to wakeIPhone.
 */
package app.zenvavan.android

import java.util.concurrent.TimeUnit

class BridgeServiceWakeJob(
    private val service: BridgeService,
    private val id: String,
    private val phone: IPhones.Phone,
    private val bleWoken: Boolean,
    private val bleAllowed: Boolean,
    private val kind: String,
    private val slot: String?,
    private val loud: Boolean,
    private val reason: String,
    private val classId: Int,
) : Runnable {
    override fun run() {
        when (classId) {
            0 -> service.bridge.execute(BridgeServiceWakeJob(service, id, phone, bleWoken, bleAllowed, kind, slot, loud, reason, 1))
            else -> {
                // Wake only while the wake still matters and this iPhone has not acked it.
                if (
                    BridgeService.wakeIfUnheardStillRelevant(kind, service, id, phone) &&
                    !service.iphones.acked(id, phone.key)
                ) {
                    // If bleWakeOnce returns false, control goes to wakeIPhone with the reason "no
                    // ack".
                    if (!bleWoken && bleAllowed && service.bleWakeOnce(kind, id, slot, "no ack", retry = false)) {
                        // Give the Bluetooth wake a moment to be acked before checking again.
                        service.ticker.schedule(
                            BridgeServiceWakeCheck(service, id, phone, kind, loud, 0),
                            1_500, TimeUnit.MILLISECONDS,
                        )
                    } else {
                        service.wakeIPhone(
                            kind, id, phone, loud,
                            if (bleWoken) "$reason, no Bluetooth ack" else "no ack",
                        )
                    }
                }
            }
        }
    }
}
