/*
 * Bundles nine deferred actions on one BridgeService behind a single Function0, and the case id
 * picks the action when invoke runs. The actions build helper objects, queue work on the bridge,
 * count a wake statistic, read stored preference strings, or read plan and budget values.
 */
package app.zenvavan.android

import app.zenvavan.android.data.GlobalEdition

// Each id selects one of the deferred service actions bundled into this class.
class BridgeServiceLambda8(
    @JvmField val service: BridgeService,
    @JvmField val classId: Int,
) : Function0<Any?> {
    override fun invoke(): Any? = when (classId) {
        0 -> LanKnock(service)
        1 -> {
            service.bridge.execute(BridgeServiceExternalSyntheticLambda26(service, 7))
            Unit
        }
        2 -> {
            service.wakeStats.count("ble_bonded")
            Unit
        }
        // Returns null when no value is stored under the key; the same holds for the other
        // preference reads below.
        3 -> service.prefs.prefs.getString("devices", null)
        4 -> service.prefs.prefs.getString("iphones", null)
        // A limit that is zero or negative falls back to 1. For example, a limit of 0 yields 1,
        // while 5 stays 5.
        5 -> service.plan.limit.takeIf { it > 0 } ?: 1
        6 -> service.prefs.prefs.getString("favorites", null)
        7 -> GlobalEdition(service)
        else -> service.aiBudget.take(30, "dashboard")
    }
}
