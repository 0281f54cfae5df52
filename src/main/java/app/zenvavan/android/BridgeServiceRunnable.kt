/*
 * Runs one of many small background jobs for a BridgeService, picked by the integer selector, with
 * one string argument whose meaning depends on the branch: a pairing code, a client slot, a call
 * id, DTMF digits, a ring id or a device id. Every branch reads or changes shared fields on the
 * service it was given. Some branches only queue a new task on service.bridge with another
 * selector, so their real work runs later on that executor. Only the intercom and devices branches
 * take locks, on those objects.
 */
package app.zenvavan.android

import android.app.NotificationManager
import android.os.Build
import android.telecom.Call
import android.util.Log

import androidx.tracing.Trace

import app.zenvavan.android.adb.PairingNotifier
import app.zenvavan.android.ai.VoicemailRule
import app.zenvavan.android.data.ContactsRepository
import app.zenvavan.android.global.R

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * classId chooses the branch in run; any value without its own branch falls to the final case,
 * which treats value as a device id.
 */
class BridgeServiceRunnable(private val service: BridgeService, private val value: String, private val classId: Int): Runnable {
    /**
     * Same task with the string passed first; it only reorders the arguments into the primary
     * constructor.
     */
    constructor(value: String, service: BridgeService, classId: Int) : this(service, value, classId)

    override fun run() {
        when (classId) {
            0 -> {
                try {
                    // pair reports failure by throwing, and the catch below sorts that failure by
                    // its exact message text.
                    service.wireless.pair(value)
                    service.pairState = BridgeService.PairState.IDLE
                    BridgeService.log("Paired with Wireless debugging")
                    PairingNotifier.showStatus(service, R.string.adb_pairing_starting, autoCancel = false)
                    val started = service.launchEngine()
                    // When the start failed with NOT_LISTENING, notification 7 is cancelled
                    // instead of showing a failure. For example, started=false with NOT_LISTENING
                    // cancels it, while started=false with any other failure shows
                    // adb_pairing_start_failed.
                    if (started || service.lastStartFailure != BridgeService.StartFailure.NOT_LISTENING) {
                        PairingNotifier.showStatus(service, if (started) R.string.adb_pairing_done else R.string.adb_pairing_start_failed, autoCancel = true)
                    } else {
                        service.getSystemService(NotificationManager::class.java).cancel(7)
                    }
                    // The failed start is reported whichever notification path was taken.
                    if (!started) service.reportEngineIssue("engine_start_failed", "right after pairing")
                } catch (e: Exception) {
                    BridgeService.log("Pairing failed: ${e.message}")
                    // Only these two exact messages map to specific states; any other message,
                    // null included, becomes FAILED.
                    service.pairState = when (e.message) {
                        "The pairing dialog isn't open on this phone" -> BridgeService.PairState.NO_DIALOG
                        "wrong pairing code" -> BridgeService.PairState.WRONG_CODE
                        else -> BridgeService.PairState.FAILED
                    }
                    PairingNotifier.showCodeEntry(service, failed = true, noDialog = e.message == "The pairing dialog isn't open on this phone")
                    service.reportEngineIssue("pairing_failed", e.message ?: e.javaClass.simpleName)
                }
            }
            1 -> {
                // Selector 1 defers to selector 4 on the bridge executor; 3 and 13 defer to 6 and
                // 14 the same way.
                service.bridge.execute(BridgeServiceRunnable(service, value, 4))
            }
            2 -> {
                // A notify slot also drops its grant, keyed by the text after its first '#'.
                if (Trace.isNotify(value)) service.notifyGrants.remove(value.substringAfter('#', ""))
                // Notify and widget slots only have a cached frame, so they skip all the peer
                // cleanup below.
                if (Trace.isNotify(value) || value == "widget" || value.startsWith("widget#")) {
                    service.lastFrame.remove(value)
                    return
                }
                // A push slot has no peer state, so it only rechecks the wake lock.
                if (value == "push" || value.startsWith("push#")) {
                    BridgeService.log("Push channel disconnected")
                    // Locks are released only when neither the client nor the push channel is
                    // still connected.
                    service.updateWakeLock(); if (!service.client.connected && !service.client.pushConnected()) service.releaseLocks()
                    return
                }
                val peer = service.peers.remove(value)
                // The link is undone only for slots that really were peers.
                if (peer != null) service.dashTrailLink(value, join = false)
                service.proxyWatchers.remove(value)
                service.proxyUsers.remove(value)
                service.proxyUsing.remove(value)
                if (service.clipWatchers.remove(value)) service.clipWatchChanged()
                service.aiAsking.remove(value)
                val name = peer?.let { it.name }
                // With no recorded end reason the log says unknown; a slot without a peer logs its
                // name as null.
                val why = service.client.endReasons[value] ?: "unknown"
                BridgeService.log("Client disconnected: $name ($why); ${service.peers.size} connected")
                // For iOS peers the away time is stamped both on the service and on the known
                // iPhone record, when Trace.keyOf yields a key.
                if (peer != null && peer.ios) {
                    service.awaySince = System.currentTimeMillis()
                    Trace.keyOf(value)?.let { key -> service.iphones.known(key)?.awaySince = System.currentTimeMillis() }
                }
                // An in-progress transfer must not stall on a departed slot.
                service.transfer?.let { t ->
                    if (t.ringsOn(service::callTakers).contains(value) && t.stage != Transfer.Stage.ALL) service.advanceTransfer(t.ringId)
                }
                // What losing this slot means for an internal call it is on.
                val intercom = service.intercom
                val lostAt = System.currentTimeMillis()
                // The outcome is decided inside the intercom lock but acted on after it, so
                // finishIntercom and the timer run unlocked. A slot the call still rings on loses
                // nothing; during RINGING the slot leaves, and it counts as Ended only if that
                // ends the call; otherwise the loss time is recorded and a wait begins.
                val lost = synchronized(intercom) {
                    intercom.of(value)?.let { call ->
                        if (call.ringsOn(value)) return@let Intercom.Lost.Nothing
                        if (call.state == Intercom.State.RINGING) return@let intercom.left(call, value).let { left ->
                            if (left is Intercom.Leave.Ended) Intercom.Lost.Ended(left.call) else Intercom.Lost.Nothing
                        }
                        call.lost[value] = lostAt
                        Intercom.Lost.Waiting(call)
                    } ?: Intercom.Lost.Nothing
                }
                when (lost) {
                    Intercom.Lost.Nothing -> Unit
                    is Intercom.Lost.Ended -> service.finishIntercom(lost.call, guiOut = true, why = "the caller left", endedSlot = value)
                    is Intercom.Lost.Waiting -> {
                        val id = lost.call.id
                        BridgeService.log("Internal call: ${service.peerName(value)} lost its link; waiting 15 s")
                        // After 15000 ms intercomHangDeadline gets the call id and slot captured
                        // now, so it can tell whether that call still exists.
                        service.ticker.schedule(Runnable { service.intercomHangDeadline(id, value) }, 15_000, TimeUnit.MILLISECONDS)
                    }
                }
                // Losing the owner slot drops the bridged audio in every case, then the new state
                // is sent.
                if (value == service.owner) {
                    if (service.callState == "active" || service.callState == "dialing") {
                        // Give a client a minute to take the active call back.
                        service.rebridgeUntil = System.currentTimeMillis() + 60_000L
                        service.rebridgeSlot = value
                    }
                    service.stopAudio()
                    service.bridged = false
                    service.owner = null
                    service.sendCall()
                }
                service.refreshNotification()
                service.sendPeers()
                service.updateWakeLock(); if (!service.client.connected && !service.client.pushConnected()) service.releaseLocks()
            }
            3 -> {
                service.bridge.execute(BridgeServiceRunnable(service, value, 6))
            }
            4 -> {
                val routing = service.routeFirst
                // Runs once per call: routeFirst is cleared only when it is set and the call id
                // still matches.
                if (routing != null && service.callId == value) {
                    service.routeFirst = null
                    if (service.callState == "ringing") {
                        service.sendCall()
                        // Ringing is recorded only when the call is still ringing at this point.
                        service.tracker.rangOn(service.ringingDevices(), System.currentTimeMillis())
                        service.wakeIfUnheard("call", value, null)
                    }
                }
            }
            5 -> {
                runCatching {
                    // runCatching drops any send failure, so this task never throws.
                    service.device?.current()?.let { service.client.send(value, it, false) }
                }
            }
            6 -> {
                // Auto-answer needs the same call still ringing, no answer already requested and a
                // connected engine.
                if (service.callId == value && service.callState == "ringing" && !service.answerRequested && service.engine.connected) {
                    val mode = service.answerMode()
                    if (mode != VoicemailRule.Mode.NONE) {
                        service.secretaryCall = value
                        service.secretaryMode = mode
                        // Each auto-answered call gets a fresh latch with a count of one.
                        service.secretaryEnded = CountDownLatch(1)
                        BridgeService.log(if (mode == VoicemailRule.Mode.SECRETARY) "Secretary: answering" else "Voicemail: answering")
                        val calls = service.calls
                        try {
                            // A failed accept is only logged; the secretary fields set above stay
                            // in place.
                            calls.telecom.acceptRingingCall()
                        } catch (e: Throwable) {
                            Log.w("Zenvavan", "answer failed: ${e.message}")
                        }
                    }
                }
            }
            7 -> {
                if (service.callId == value) {
                    val calls = service.calls
                    try {
                        // The call is ended only if its id still matches the service's current
                        // call.
                        calls.telecom.endCall()
                    } catch (e: Throwable) {
                        Log.w("Zenvavan", "end failed: ${e.message}")
                    }
                }
            }
            8 -> {
                // The name cache is cleared before contacts are read again.
                service.names.clear()
                val contacts = ContactsRepository(service).all()
                service.contactsSentTo[value] = contacts.joinToString("\u0000") { contact -> contact.toString() }.hashCode()
                service.sendBatches(value, "contacts_batch", "contacts", contacts)
            }
            9 -> {
                // The active call is looked up again for each digit; if none is active, the rest
                // of the digits are dropped by the return.
                for (ch in value) {
                    val main = service.calls.main
                    // The first call that is currently active.
                    val call = CompanionCalls.live.toList().firstOrNull {
                        (if (Build.VERSION.SDK_INT >= 31) it.details.state else it.state) == Call.STATE_ACTIVE
                    } ?: return
                    // Tones play on the main thread: each stops after 200 ms and the loop sleeps
                    // 300 ms, so a digit ends before the next starts and "123" blocks this worker
                    // for about 900 ms.
                    main.post { call.playDtmfTone(ch) }
                    main.postDelayed({ call.stopDtmfTone() }, 200)
                    Thread.sleep(300)
                }
            }
            10 -> {
                // Only a test still pending gets the no-answer result; one removed earlier is left
                // alone.
                if (service.wakeTests.remove(value) != null) {
                    service.wakeTestResult = service.getString(R.string.wake_test_no_answer)
                    // Only the last five characters of the test id are logged.
                    BridgeService.log("Test ${value.takeLast(5)}: no answer from the iPhone within 30 s")
                }
            }
            11 -> {
                service.sendHeld(value)
            }
            12 -> {
                val intercom = service.intercom
                val call = intercom.byId(value)
                if (call != null) {
                    val id = call.id
                    // The group recording ends before the call state is sent.
                    service.groupRecordEnd(intercom.byId(id), id)
                    service.sendIntercom(call)
                }
            }
            13 -> {
                service.bridge.execute(BridgeServiceRunnable(service, value, 14))
            }
            14 -> {
                // A ring id that no longer matches the current transfer is ignored, so a late
                // timer cannot advance a newer transfer.
                if (service.transfer?.ringId == value) service.advanceTransfer(value)
            }
            15 -> {
                // Sends for this single slot, with null as the first argument.
                service.sendAiAuto(null, listOf(value))
            }
            16 -> {
                service.dndSet(value, "word", true)
            }
            17 -> {
                val message = "$value was scanned again: no longer removed"
                BridgeService.log(message)
            }
            else -> {
                // Only a REMOVED device is let back; the entry is dropped under the devices lock
                // and persisted only if something was actually removed.
                if (service.devices.get(value)?.status == Devices.Status.REMOVED) {
                    BridgeService.log("${service.devices.get(value)?.displayName} may connect again")
                    synchronized(service.devices) { if (service.devices.byId.remove(value) != null) service.devices.persist() }
                    service.sendPeers()
                }
            }
        }
    }
}
