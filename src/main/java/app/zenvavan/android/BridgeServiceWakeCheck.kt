/*
 * Works like the ring check: classId 0 requeues itself as classId 1 on the bridge executor. That
 * step wakes the iPhone only if the ring still matters and no ack has arrived for this phone's
 * key.
 */
package app.zenvavan.android

// Wakes the iPhone when the ring is still relevant and the phone has not acknowledged it.
internal class BridgeServiceWakeCheck(
    private val service: BridgeService,
    private val bt: String,
    private val perf: IPhones.Phone,
    private val ackKey: String,
    private val caller: Boolean,
    val classId: Int,
) : Runnable {
    override fun run() {
        when (classId) {
            0 -> {
                service.bridge.execute(BridgeServiceWakeCheck(service, bt, perf, ackKey, caller, 1))
                return
            }

            else -> {
                if (!BridgeService.wakeIfUnheardStillRelevant(ackKey, service, bt, perf)) return
                val compat = service.iphones
                // An ack recorded under bt and perf.key ends the check without a wake.
                if (compat.acked(bt, perf.key)) return
                service.wakeIPhone(ackKey, bt, perf, caller, "no ack, no Bluetooth ack")
                return
            }
        }
    }
}
