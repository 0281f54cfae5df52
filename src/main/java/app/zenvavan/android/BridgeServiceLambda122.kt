/*
 * Bundles four deferred BridgeService jobs into one Runnable. Each constructor records a job
 * number and up to four arguments in shared fields, and run() casts the arguments back according
 * to that number. Job 0 decides on an automatic reply to an incoming message and sends it, keeping
 * a per-number sent window in the AI store. Job 1 brings a newly connected slot up to date with
 * call, intercom, key and feature state. Job 2 gathers customer activity and survey scores for a
 * report, and job 3 builds a recording report and posts its callback through a Handler.
 */
package app.zenvavan.android

import android.os.Handler
import androidx.tracing.Trace
import app.zenvavan.android.ai.AiHours
import app.zenvavan.android.ai.AiStore
import app.zenvavan.android.ai.AutoDecision
import app.zenvavan.android.ai.AutoReply
import app.zenvavan.android.data.Filters
import kotlin.collections.ArrayDeque
import java.util.ArrayList
import java.util.Base64
import java.util.TimeZone
import org.json.JSONObject

class BridgeServiceLambda122 : Runnable {
    /**
     * Chooses the branch in run(). The casts of third and fifth there only succeed for the
     * constructor that set this value.
     */
    private val classId: Int
    private val service: BridgeService
    private val slot: String?
    private val third: Any?
    private val flag: Boolean
    /**
     * Holds a job-specific argument (Int?, Set<String>, JSONObject or the report callback) that
     * run() casts back by classId.
     */
    private val fifth: Any?

    constructor(service: BridgeService, slot: String?, text: String?, flag: Boolean, integer: Int?) {
        // Auto-reply job: text is the message body, flag marks a screened message, and integer is
        // passed untouched to both send paths.
        classId = 0
        this.service = service
        this.slot = slot
        this.third = text
        this.flag = flag
        this.fifth = integer
    }

    constructor(slot: String?, service: BridgeService, text: String?, flag: Boolean, set: Set<String>?) {
        // Connect job: flag asks for the full state sync, and set lists the feature names the slot
        // announced.
        classId = 1
        this.slot = slot
        this.service = service
        this.third = text
        this.flag = flag
        this.fifth = set
    }

    constructor(list: ArrayList<String>, service: BridgeService, flag: Boolean, object_: JSONObject, slot: String?) {
        // Customer report job: list holds the identifiers queried in activityDb, and slot is
        // forwarded as the report's last argument.
        classId = 2
        this.third = list
        this.service = service
        this.flag = flag
        this.fifth = object_
        this.slot = slot
    }

    constructor(service: BridgeService, slot: String?, flag: Boolean, handler: Handler, lambda: (String?, String?, String?) -> Any?) {
        // Recording report job: the handler carries each callback result onto its own thread.
        classId = 3
        this.service = service
        this.slot = slot
        this.flag = flag
        this.third = handler
        this.fifth = lambda
    }

    override fun run() {
        when (classId) {
            0 -> {
                val slot = slot
                val service = service
                val text = third as String?
                val fromScreen = flag
                val force = fifth as Int?
                val biz = service.aiStore.biz
                val auto = biz.auto
                // Both the business auto switch and the auto_accepted preference must be on. An
                // empty slot ends the job, and a null slot throws at the !! below.
                if (auto) {
                    val enabled = service.aiStore.prefs.getBoolean("auto_accepted", false)
                    if (enabled) {
                        if (slot!!.length == 0) return
                        val slot2 = service.doNotSend.has(slot)
                        if (slot2) return
                        // The normalised key indexes both autoRecent and the stored sent memory,
                        // so different spellings of one number share limits.
                        val key = Filters.key(slot)
                        val nowMs = System.currentTimeMillis()
                        // Keeps the last 10 arrival times per key, including this one; an eleventh
                        // arrival pushes the oldest out.
                        val times = service.autoRecent.getOrPut(key) { ArrayDeque() }
                        times.addLast(nowMs)
                        while (times.size > 10) times.removeFirst()
                        // Once more than 500 keys are held, each new message drops one key, so the
                        // map stays near that size.
                        if (service.autoRecent.size > 500)
                            service.autoRecent.keys.firstOrNull()?.let { service.autoRecent.remove(it) }
                        val trimmed = biz.hours
                        val notes = biz.autoNotes
                        val knownNotes = biz.notes.isEmpty()
                        val sentInWindow = synchronized(service.aiStore) {
                            AiStore.window(service.aiStore.memory("ai_auto_sent.json"), key, nowMs).second
                        }
                        val sentToday = service.aiStore.countToday("auto")
                        // Drops the time just added, so decide counts only earlier messages from
                        // this number.
                        val otherTimes = times.toList().dropLast(1)
                        val autoMax = biz.autoMax
                        val autoPerDay = biz.autoPerDay
                        val decision = decide(trimmed, TimeZone.getDefault(), nowMs, fromScreen, slot, AutoReply.latin(text!!), otherTimes, autoMax, sentInWindow, sentToday, autoPerDay, notes, knownNotes)
                        // Being inside business hours is the normal case, so only the other skip
                        // reasons are logged.
                        if (decision is AutoDecision.Skip) {
                            if (decision.why != "open") {
                                BridgeService.log("Reply by itself: none (${decision.why})")
                            }
                            return
                        }
                        // Reserves one of the day's replies before anything is recorded; if none
                        // are left, nothing is sent.
                        if (!service.aiStore.takeToday(biz.autoPerDay, 1, "auto")) return
                        // Runs under the same lock as the read above. A missing window (start 0)
                        // starts at nowMs with n=1; otherwise the start is kept and n goes up by
                        // one. Other keys whose window start comes back as 0 are removed.
                        synchronized(service.aiStore) {
                            val memory = service.aiStore.memory("ai_auto_sent.json")
                            val (startMs, sent) = AiStore.window(memory, key, nowMs)
                            val now = memory.keys().asSequence().toList()
                            for (stored in now) if (stored != key && AiStore.window(memory, stored, nowMs).first == 0L) memory.remove(stored)
                            memory.put(key, JSONObject().put("s", if (startMs == 0L) nowMs else startMs).put("n", sent + 1))
                            service.aiStore.keep("ai_auto_sent.json", memory)
                        }
                        // The AI path is taken only for FromNotes with a ready store and a
                        // provider. Every other case, including FromNotes without a provider,
                        // sends the fixed autoText at once.
                        val recentTrail = if (decision is AutoDecision.FromNotes && service.aiStore.ready) service.aiStore.provider() else null
                        if (recentTrail != null) {
                            service.aiStore.takeToday()
                            service.aiRuns.execute { service.aiAutoReply(biz, slot, nowMs, text, recentTrail, force) }
                        } else {
                            BridgeService.`aiAutoReply$lambda$0$send`(service, slot, nowMs, force, biz.autoText, "fixed text")
                        }
                    }
                }
            }

            1 -> {
                // The connect job is always built with the slot that connected.
                val slot = slot ?: return
                val service = service
                val mine = third as String?
                val whole = flag
                val slotsProp = fifth as Set<String>
                // A reconnect applies only when this slot is the one awaited, the call is not
                // bridged, the deadline has not passed, and the call is active or dialing.
                val rebridge = slot == service.rebridgeSlot && !service.bridged && System.currentTimeMillis() < service.rebridgeUntil && (service.callState == "active" || service.callState == "dialing")
                if (rebridge) {
                    // Clearing the deadline and slot makes the reconnect fire once; the slot then
                    // owns the call and audio restarts.
                    service.rebridgeUntil = 0L
                    service.rebridgeSlot = null
                    service.owner = slot
                    service.bridged = true
                    BridgeService.log("Call back on $mine after reconnecting")
                    service.startAudio()
                    service.sendCall()
                } else {
                    // Without a reconnect, the slot just gets the current call state.
                    service.client.send(slot, service.callJson(slot), false)
                }

                val calledDevice = service.client.deviceOfSlot(slot)
                val called = service.intercom.of(calledDevice)
                if (called != null && calledDevice != null) {
                    // When Trace.isMain(slot) holds, the slot is taken off its own intercom
                    // entry's lost set under the intercom lock.
                    if (Trace.isMain(slot)) {
                        synchronized(service.intercom) {
                            val calledSlot = service.intercom.of(slot)
                            if (calledSlot != null) {
                                calledSlot.lost.remove(slot)
                            }
                        }
                    }

                    service.client.send(slot, service.intercomJson(called, calledDevice, false, false), false)
                    // Audio is switched on only for a main slot whose device is in the intercom,
                    // when that intercom is active or the device started it.
                    if (Trace.isMain(slot) && called.isIn(calledDevice) && (called.state == Intercom.State.ACTIVE || calledDevice == called.from)) {
                        val json2 = JSONObject().put("t", "audio").put("on", true)
                        service.client.send(slot, json2, false)
                    }
                }

                if (whole) {
                    synchronized(service.devices) {
                        val device = service.devices.byId[slot]
                        if (device != null) {
                            val hasIntercom = "intercom" in slotsProp
                            val hasGeofence = "gcall" in slotsProp
                            val hasGuard = "ai_plain" in slotsProp

                            // Devices are persisted only when one of the three feature flags
                            // actually changed.
                            if (device.intercom != hasIntercom || device.gcall != hasGeofence || device.aiPlain != hasGuard) {
                                device.intercom = hasIntercom
                                device.gcall = hasGeofence
                                device.aiPlain = hasGuard
                                service.devices.persist()
                            }
                        }
                    }

                    if ("own_key" in slotsProp) {
                        // Slots already in ownKeySlots get no generated key.
                        val deviceName = service.client.ownKeySlots.contains(slot)
                        val key = synchronized(service.devices) {
                            val currentKey = service.devices.byId[slot]
                            if (currentKey != null && !deviceName) {
                                // A new key is made when none exists or the current one is
                                // confirmed (keyOk). It is 32 random bytes as padding-free
                                // URL-safe Base64, which is 43 characters, and it is marked
                                // unconfirmed. An unconfirmed key is resent unchanged.
                                if (currentKey.key == null || currentKey.keyOk) {
                                    currentKey.key = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(service.devices.random::nextBytes))
                                    currentKey.keyOk = false
                                    service.devices.persist()
                                }
                                currentKey.key
                            } else null
                        }
                        // After a key is sent, the BLE wake lists are rebuilt from the current own
                        // and device keys.
                        if (key != null) {
                            val keyJson = JSONObject().put("t", "device_key").put("key", key)
                            service.client.send(slot, keyJson, false)
                            service.bleWake?.ownKeysChanged(service.bleOwnKeys(), service.bleDeviceKeys())
                        }
                    }

                    // Excluded after a reconnect, which already started audio through startAudio.
                    val currentlyActive = service.audioOn && slot == service.owner && !rebridge
                    if (currentlyActive) {
                        val audioJson = JSONObject().put("t", "audio").put("on", true)
                        service.client.send(slot, audioJson, false)
                    }

                    // Each send is wrapped separately, so one failure does not stop the rest of
                    // the sync.
                    runCatching { service.device?.current()?.let { service.client.send(slot, it, false) } }
                    runCatching { service.client.send(slot, service.sims.json(), false) }
                    runCatching { service.client.send(slot, service.filters.json(), false) }

                    // Held items are delivered on the io executor rather than on this thread.
                    if ("held" in slotsProp) service.io.execute { service.deliverHeld(slot) }
                    if (service.findPhone.ringing) {
                        val findJson = JSONObject().put("t", "find_phone").put("on", true)
                        service.client.send(slot, findJson, false)
                    }

                    if ("proxy" in slotsProp) service.sendProxyState(slot)
                    if ("ai" in slotsProp) {
                        service.sendAiState(slot)
                        service.sendAiBackup(slot)
                        service.sendAiLabels(slot)
                        service.sendAiAuto(slot)
                        val alerts = service.aiStore.biz.alerts
                        val hours = service.aiStore.biz.hours
                        // alerts and hours are read here and handed to recordingAlert on the
                        // aiRuns executor.
                        service.aiRuns.execute { service.recordingAlert(slot, alerts, hours, true) }
                        service.sendAiTags(slot)
                    }
                    service.sendOrgState(slot)

                    if ("dnd" in slotsProp) service.sendDnd(slot)
                    if ("favorites" in slotsProp) service.sendFavorites(slot)
                    if ("reject_text" in slotsProp) service.sendQuickReplies(slot)

                    if ("notes" in slotsProp) {
                        // Notes go out only when notesShown allows them for this slot, and they
                        // are sent on io.
                        val deviceNote = service.notesShown(slot)
                        if (deviceNote) {
                            val noteDevice = service.client.deviceOfSlot(slot)
                            service.io.execute { service.sendNotes(slot, noteDevice) }
                        }
                    }

                    if ("reminders" in slotsProp) service.sendReminders(slot)
                    if ("voicemail" in slotsProp) {
                        service.sendVoicemailState(slot)
                        service.sendVoicemails(slot)
                    }
                    if ("scheduled" in slotsProp) service.sendScheduled(slot)

                    service.contactsChanged()
                    service.sendPeers()
                }
            }

            2 -> {
                val calls = third as ArrayList<String>
                val from = flag
                val requestedData = fifth as JSONObject
                val htmlOrScope = slot

                // Merges each identifier's customer events, passing 121 to query. A failed query
                // adds nothing, and the result is sorted by time.
                val events = buildList {
                    calls.forEach { d ->
                        runCatching { service.activityDb.query(d, null, 0L, 0L, BridgeService.CUSTOMER_KINDS, 0L, 121) }.getOrDefault(emptyList()).let { addAll(it) }
                    }
                }.sortedBy { it.time }

                val surveys = buildList {
                    calls.forEach { d ->
                        runCatching { service.activityDb.query(d, null, 0L, 0L, setOf("survey"), 0L, 150) }.getOrDefault(emptyList()).let { addAll(it) }
                    }
                }
                // Keeps only scores from 1 to 5. A missing score reads as 0 and is dropped, as is
                // 7.
                val scores = surveys.mapNotNull { it.extra?.optInt("score")?.takeIf { s -> s in 1..5 } }

                // The report is built on io with the lists gathered above.
                service.io.execute {
                    service.sendCustomerReport(from, calls, requestedData, events, scores, htmlOrScope)
                }
            }

            else -> {
                val slot = slot
                val service = service
                val failed = flag
                val handler = third as Handler
                @Suppress("UNCHECKED_CAST")
                val load = fifth as (String?, String?, String?) -> Unit
                // Each result given to the callback (text, note, error) is posted through the
                // handler before load is invoked.
                service.recordingReport(slot, failed, "") { text, note, error ->
                    handler.post { load.invoke(text, note, error) }
                }
            }
        }
    }

    // Decides whether a message gets an automatic reply, and what kind.
    private fun decide(
        trimmed: AiHours,
        timeZone: TimeZone,
        nowMs: Long,
        isScreened: Boolean,
        slot: String,
        mine: String,
        otherTimes: List<Long>,
        autoMax: Int,
        sentInWindow: Int,
        sentToday: Int,
        autoPerDay: Int,
        notes: Boolean,
        knownNotes: Boolean
    ): AutoDecision {
        // Checks run in order and the first match wins, so "open" is reported even when limits are
        // also hit.
        if (trimmed.open(nowMs, timeZone)) return AutoDecision.Skip("open")
        if (isScreened) return AutoDecision.Skip("filtered")
        // Needs at least 7 digits after latin() and no letters in the raw slot, so "12345" or
        // "INFO" is skipped.
        if (AutoReply.latin(slot).count { it.isDigit() } < 7 || slot.any { it.isLetter() }) return AutoDecision.Skip("not a person's number")
        // Skips only when a code word appears and the CODE pattern also matches.
        if (AutoReply.CODE_WORDS.any { mine.contains(it) } && AutoReply.CODE.containsMatchIn(mine)) return AutoDecision.Skip("a code")
        if (AutoReply.AUTO_WORDS.any { mine.contains(it) }) return AutoDecision.Skip("looks automatic")
        // Counts earlier messages within 600,000 ms (10 minutes). With autoMax 2 the limit is 3,
        // so a fourth recent message leads to a skip.
        val recent = otherTimes.count { nowMs - it < 600_000L }
        if (recent > maxOf(3, autoMax)) return AutoDecision.Skip("too many from this number")
        // sentInWindow comes from the stored window for this number's key.
        if (sentInWindow >= autoMax) return AutoDecision.Skip("this number's limit")
        if (sentToday >= autoPerDay) return AutoDecision.Skip("day's limit")
        // knownNotes is true when biz.notes is empty, so a reply from notes needs notes turned on
        // and at least one note present.
        if (notes && !knownNotes) return AutoDecision.FromNotes
        return AutoDecision.Fixed
    }
}
