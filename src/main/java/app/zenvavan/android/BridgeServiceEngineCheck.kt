/*
 * Two public constructors take the same parameter types in a different order, and the order
 * chooses the mode. The (alive, version) order settles a replacement check. The (version, alive)
 * order forwards to onHeard with null as its middle argument.
 */
package app.zenvavan.android

import app.zenvavan.android.adb.PairingNotifier

/**
 * Either settles a pending engine replacement check, or reports a heard
 * value to [BridgeService.onHeard], depending on the constructor used.
 */
class BridgeServiceEngineCheck private constructor(
    private val service: BridgeService,
    private val alive: Boolean,
    private val version: Int,
    private val classId: Int,
) : Runnable {
    constructor(service: BridgeService, alive: Boolean, version: Int) : this(service, alive, version, 0)

    constructor(service: BridgeService, version: Int, alive: Boolean) : this(service, alive, version, 1)

    override fun run() {
        if (classId != 0) {
            service.onHeard(version, null, alive)
            return
        }
        // The flag is cleared before any outcome, so a failed or skipped check never leaves a
        // replacement marked as in progress.
        service.checkingReplacement = false
        if (!alive) {
            // The same engine build is still connected: keep it and say why.
            if (service.engine.connected && service.engineVersion == version) {
                service.outdatedEngineKept(
                    "Wireless debugging didn't let this build in",
                    PairingNotifier.FinishUpdate.RESTART,
                )
            }
            return
        }
        // Replace the running engine only while no call is in progress.
        if (service.engine.connected && service.engineVersion == version && service.callState == "idle") {
            BridgeService.log("Engine from build ${version}; starting this build's")
            // engineEndExpected is set before shutdown is sent, so the engine ends while the flag
            // is already up; the class 10 job then runs on the adb executor and starts this
            // build's engine a second later.
            service.engineEndExpected = true
            service.engine.send("shutdown")
            service.adb.execute(BridgeServiceExternalSyntheticLambda26(service, 10))
        }
    }
}
