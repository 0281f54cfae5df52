/*
 * Checks a ringing call in two steps: classId 0 only requeues a copy as classId 1 on the bridge
 * executor, and the real test runs there against the call the service still tracks.
 */
package app.zenvavan.android

// While a call still rings, checks whether the phone lost its internet, and notes when a
// call on the SIM without mobile data took it away.
internal class BridgeServiceRingCheck(
    private val service: BridgeService,
    private val callId: String?,
    private val netBefore: String,
    private val simNeedsData: Boolean,
    private val needsData: Boolean,
    val classId: Int,
) : Runnable {
    override fun run() {
        when (classId) {
            0 -> service.bridge.execute(BridgeServiceRingCheck(service, callId, netBefore, simNeedsData, needsData, 1))
            else -> {
                // The check is stale once the call stops ringing or a different call id is
                // current.
                if (service.callState != "ringing" || service.callId != callId) return
                // Counting goes on when the internet went from some kind to none, or when the SIM
                // needs data yet neither mobile data nor Wi-Fi is up.
                if (netBefore == "none" || service.internetKind() != "none") {
                    if (!simNeedsData || service.mobileDataConnected()) return
                    if (service.wireless.onWifi) return
                }
                service.wakeStats.count("ring_net_lost")
                if (needsData) {
                    service.wakeStats.count("ring_data_cut")
                    // Only the first cut is logged, while data_cut_at is still 0, but the
                    // timestamp is refreshed on every cut.
                    if (service.prefs.prefs.getLong("data_cut_at", 0L) == 0L) {
                        BridgeService.log("A call on the SIM without mobile data took this phone's internet away while it rang")
                    }
                    service.prefs.prefs.edit().putLong("data_cut_at", System.currentTimeMillis()).apply()
                }
                return
            }
        }
    }
}
