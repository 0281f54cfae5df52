/*
 * Runs one BridgeService operation, chosen by an integer action code, as a Runnable. Most codes
 * forward to a single service method, and a few queue another BridgeServiceAction on
 * service.bridge instead of running it inline. Code 8 brings the service's call tracking in line
 * with the live telecom calls. It drops disconnected calls, promotes a waiting second call when
 * the primary one has vanished, reports hold changes, and creates, updates or ends the tracked
 * second call. All of this reads and writes shared service fields such as primaryCall, second,
 * callState, owner and tracker.
 */
package app.zenvavan.android

import android.os.Build
import android.telecom.Call

/**
 * The action code picks the branch in run, and any code without its own branch falls to
 * maybeReplaceOutdatedEngine(true).
 */
class BridgeServiceAction(val service: BridgeService, val action: Int) : Runnable {

    override fun run() {
        when (action) {
            0 -> service.autoStartEngine(false)
            1 -> service.maybeReplaceOutdatedEngine(false)
            2 -> service.sendProxyState(null)
            // If device is null, nothing is published.
            3 -> service.device?.publish()
            4 -> {
                val client = service.client
                client.send(service.sims.json())
            }
            // runCatching swallows any exception from aiPeriodic, so the runnable always
            // completes.
            5 -> runCatching { service.aiPeriodic() }
            6 -> service.swapToRoot("Zenvavan Root was allowed")
            7 -> {
                // Only main clients that are held-aware receive the held state.
                for (s in service.client.mains()) {
                    if (service.heldAware(s)) {
                        service.sendHeld(s)
                    }
                }
            }
            8 -> {
                // Fails early while the call controller is not set up yet
                service.calls
                // The live calls are copied into a new list before iterating, and every element is
                // cast to Call, so a non-Call entry throws ClassCastException.
                val live = CompanionCalls.live.toList()
                val list = ArrayList<Call>()
                for (element in live) {
                    val call = element as Call
                    // 7: Call.STATE_DISCONNECTED
                    if ((if (Build.VERSION.SDK_INT >= 31) call.details.state else call.state) != 7) {
                        list.add(call)
                    }
                }
                if (list.isNotEmpty()) {
                    // The first live call becomes primary only while a call is already in
                    // progress, meaning callState is not "idle".
                    if (service.primaryCall == null && service.callState != "idle") {
                        service.primaryCall = list.first()
                    }
                    val waiting = service.second
                    val primaryCall = service.primaryCall
                    // This case means the primary call is no longer among the live,
                    // non-disconnected calls.
                    if (primaryCall != null && !list.contains(primaryCall)) {
                        if (waiting != null && list.contains(waiting.call)) {
                            // The first call is gone; the waiting call takes its place
                            service.activityEnded(false, service.direction, service.number, service.callSim)
                            service.sendCall("idle")
                            service.second = null
                            service.primaryCall = waiting.call
                            service.callId = waiting.id
                            service.number = waiting.number
                            service.name = waiting.name
                            service.callSim = waiting.sim
                            service.direction = waiting.direction
                            service.callState = if (waiting.state == "ringing") "ringing" else "active"
                            service.answerRequested = waiting.answered
                            if (waiting.answered) {
                                // The answering device is waiting.by, or failing that the current
                                // owner, and it is dropped if that client is not connected.
                                var by = waiting.by
                                if (by == null) {
                                    by = service.owner
                                }
                                if (by != null && !service.client.isConnected(by)) {
                                    by = null
                                }
                                service.owner = by
                            }
                            // The call counts as bridged only when the waiting call was answered
                            // and an owner survived, and otherwise owner is cleared.
                            val bridged = waiting.answered && service.owner != null
                            service.bridged = bridged
                            if (!bridged) {
                                service.owner = null
                            }
                            service.held = waiting.held
                            val now = System.currentTimeMillis()
                            // The waiting call's id is the currentTimeMillis string set when it
                            // was first tracked, so it parses back to its start time, with now as
                            // the fallback.
                            val startedAt = waiting.id.toLongOrNull() ?: now
                            val answeredBy = waiting.by
                            val byDevice = if (answeredBy != null && waiting.answered) service.deviceOf(answeredBy) else "phone"
                            if (waiting.direction == "in") {
                                val tracker = service.tracker
                                tracker.reset(startedAt, waiting.number ?: "")
                                tracker.ringAt = startedAt
                                // An incoming call is recorded as answered if the answered flag is
                                // set or it has already left the ringing state.
                                if (waiting.answered || waiting.state != "ringing") {
                                    service.tracker.answered(now, byDevice)
                                }
                            } else {
                                service.tracker.dialed(startedAt, waiting.number ?: "", byDevice, now)
                            }
                            BridgeService.log("First call ended; the second one goes on")
                            service.sendCall()
                        } else {
                            // With no waiting call to promote, the first live call simply becomes
                            // primary.
                            service.primaryCall = list.first()
                        }
                    }
                    val call = service.primaryCall
                    // 3: Call.STATE_HOLDING
                    val held = call != null && (if (Build.VERSION.SDK_INT >= 31) call.details.state else call.state) == 3
                    // A hold change is reported only while callState is "active", so hold flips
                    // during ringing or dialing are ignored.
                    if (held != service.held && service.callState == "active") {
                        service.held = held
                        BridgeService.log(if (held) "Call on hold" else "Call resumed")
                        service.sendCall()
                    }
                    // The second call is the first live call that is not the primary by identity,
                    // so with three or more calls only one extra call is considered.
                    var other: Call? = null
                    for (element in list) {
                        if (element !== service.primaryCall) {
                            other = element
                            break
                        }
                    }
                    val tracked = service.second
                    // A tracked second call that is no longer the current other call is ended
                    // before any new one is tracked.
                    if (tracked != null && tracked.call !== other) {
                        service.endSecond(tracked)
                    }
                    if (other != null && service.primaryCall != null) {
                        var secondCall = service.second
                        if (secondCall == null) {
                            val handle = other.details.handle
                            var number: String? = handle?.schemeSpecificPart
                            // A blank number is treated as null, so it counts as a hidden number.
                            if (number != null && number.isBlank()) {
                                number = null
                            }
                            // 2: Call.STATE_RINGING
                            val incoming = (if (Build.VERSION.SDK_INT >= 31) other.details.state else other.state) == 2
                            if (incoming) {
                                val filters = service.filters
                                // Known numbers are checked against the filters, while hidden
                                // numbers are blocked only when the "hidden" preference is true,
                                // which defaults to false.
                                val blocked = if (number != null && number.isNotBlank()) {
                                    filters.isBlocked(number)
                                } else {
                                    filters.prefs.getBoolean("hidden", false)
                                }
                                if (blocked) {
                                    service.calls.end(other)
                                    BridgeService.log("Blocked call " + BridgeService.masked(number) + " declined")
                                    service.dropUnbridgedAudio()
                                    // Returning here skips the hold and second-call updates below,
                                    // and dropUnbridgedAudio has already run.
                                    return
                                }
                            }
                            val accountHandle = other.details.accountHandle
                            val accountId: String? = accountHandle?.id
                            var slot: Int? = null
                            if (accountId != null) {
                                slot = service.sims.slotsByAccountId()[accountId]
                                // A SIM slot is kept only on dual-SIM devices.
                                if (slot != null && !service.sims.dual) {
                                    slot = null
                                }
                            }
                            val id = System.currentTimeMillis().toString()
                            val contact = service.calls.contactName(number)
                            secondCall = BridgeService.SecondCall(other, id, number, contact, slot, if (incoming) "in" else "out")
                            service.second = secondCall
                            BridgeService.log("Second call " + (if (incoming) "from" else "to") + " " + BridgeService.masked(number))
                        }
                        val state = if (Build.VERSION.SDK_INT >= 31) other.details.state else other.state
                        // 2: ringing, 3: holding, 4: active
                        val newState = if (state != 2) (if (state == 3 || state == 4) "active" else "dialing") else "ringing"
                        val newHeld = (if (Build.VERSION.SDK_INT >= 31) other.details.state else other.state) == 3
                        // sendSecond is called only when the state or held flag actually changed,
                        // so repeated runs with no change send nothing.
                        if (newState != secondCall.state || newHeld != secondCall.held) {
                            secondCall.state = newState
                            secondCall.held = newHeld
                            service.sendSecond(secondCall, false)
                        }
                    }
                    service.dropUnbridgedAudio()
                    return
                }
                // With no live calls only primaryCall is cleared, and second and the other call
                // fields are left as they are.
                service.primaryCall = null
            }
            9 -> service.sendAiState(null)
            // Both ticks share one runCatching, so an exception in scheduledTick also skips
            // remindersTick.
            10 -> runCatching {
                service.scheduledTick()
                service.remindersTick()
            }
            11 -> service.applyBleWake()
            12 -> service.sendOrgState(null)
            13 -> service.aiSettingsChanged()
            14 -> service.autoStartEngine(true)
            15 -> {
                // A successful refreshRoot resets the root failure counter and the swap pid.
                if (service.refreshRoot()) {
                    service.rootFailures = 0
                    service.rootSwapPid = 0
                }
                // If the engine is not connected it is auto-started, and otherwise action 6,
                // swapToRoot, is queued on the bridge executor.
                if (!service.engine.connected) {
                    service.autoStartEngine(true)
                } else {
                    service.bridge.execute(BridgeServiceAction(service, 6))
                }
            }
            16 -> service.autoStartEngine(true)
            17 -> service.autoStartEngine(true)
            // Action 20 is queued rather than called directly, so it runs later on the bridge
            // executor.
            18 -> service.bridge.execute(BridgeServiceAction(service, 20))
            19 -> service.lookForClients(true)
            20 -> service.maybeReplaceOutdatedEngine(true)
            21 -> service.device?.publish()
            22 -> service.autoStartEngine(true)
            else -> service.maybeReplaceOutdatedEngine(true)
        }
    }
}
