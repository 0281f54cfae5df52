/*
 * Serves one peer request on a worker thread, with run switching on classId. A recording request
 * is checked against the voicemail or recordings gate and read from storage. The bytes are then
 * split into Base64 rec_data parts: off Bluetooth they are sent directly, and on Bluetooth they
 * are queued as idle work on the peer's connection slot. A listing resolves the device filter,
 * queries the AI store and maps device ids back to peer ids. A report request is gated and handed
 * to recordingReport with a callback, and any other classId sends an ai_usage answer.
 */
package app.zenvavan.android

import android.util.Base64
import app.zenvavan.android.ai.AiCalls
import app.zenvavan.android.ai.RecSearch
import org.json.JSONArray
import org.json.JSONObject

/** Work run for a peer's request, chosen by [classId]: 0 sends a recording,
 *  1 lists recordings, 2 makes a recording report, anything else answers a
 *  usage request. */
class BridgeServiceReportJob(
    private val service: BridgeService,
    private val peer: String,
    private val scope: String?,
    private val msg: JSONObject,
    private val classId: Int,
) : Runnable {

    override fun run() {
        when (classId) {
            0 -> {
                val id = msg.optString("id")
                // Bluetooth is checked once; that answer decides both the greeting gate and which
                // part size is used below.
                val bluetooth = service.client.isBluetooth(peer)
                // The voicemail greeting is gated by the voicemail settings, not
                // by the recordings gate, and is never sent over Bluetooth.
                val bytes = if (id == "greeting") {
                    if (bluetooth || !service.voicemailSettingsAllowed(peer)) {
                        BridgeService.sendRecordingRefuse(service, peer, id, "permission")
                        return
                    }
                    val f = service.voicemail.greetingFile
                    // A missing greeting file yields null, which leads to the "gone" refusal
                    // below; otherwise the bytes are wrapped by AiCalls.wav.
                    if (f.isFile) AiCalls.wav(f.readBytes()) else null
                } else {
                    if (!service.recordingsAllowed(peer, scope)) {
                        BridgeService.sendRecordingRefuse(service, peer, id, "permission")
                        return
                    }
                    service.aiStore.recording(id)?.let {
                        // A read failure of any kind also becomes null, so an unknown id and an
                        // unreadable file both end in "gone".
                        try { it.readBytes() } catch (e: Throwable) { null }
                    }
                }
                // Every part names its index and the total, so the peer can put the recording back
                // together.
                if (bytes == null) BridgeService.sendRecordingRefuse(service, peer, id, "gone")
                else if (bluetooth) {
                    // Bluetooth refuses recordings over 4 MB.
                    if (bytes.size > 4 * 1024 * 1024) BridgeService.sendRecordingRefuse(service, peer, id, "too_big")
                    else {
                        // 6000-byte parts on Bluetooth.
                        val chunk = 6000
                        // Ceiling division: 13 000 bytes gives (13 000 + 5 999) / 6 000 = 3 parts
                        // of 6 000, 6 000 and 1 000 bytes.
                        val parts = (bytes.size + chunk - 1) / chunk
                        val client = service.client
                        // Builds part i of the recording.
                        val part: (Int) -> JSONObject = { i ->
                            val from = i * chunk
                            JSONObject().put("t", "rec_data").put("id", id)
                                .put("part", i).put("parts", parts)
                                .put("data", Base64.encodeToString(
                                    bytes.copyOfRange(from, minOf(bytes.size, from + chunk)), Base64.NO_WRAP))
                        }
                        // Recordings ride behind texts and calls on Bluetooth:
                        // the whole file is queued as idle work under one owner.
                        // A recording already queued for this peer is not queued
                        // again; pending idle work of other owners is dropped.
                        val owner = id
                        // The slot map is read under its own lock; when the peer has no slot,
                        // queued stays null and nothing is sent or logged.
                        val slot = synchronized(client.slots) { client.slots[peer] as FrameServer.Connection? }
                        var queued: Boolean? = null
                        if (slot != null) {
                            // Each task sends one part only when the queue runs it, so the slicing
                            // and Base64 work for a part happens at send time.
                            val tasks: List<(Any?) -> Unit> = (0 until parts).map { i ->
                                { _: Any? -> client.send(peer, part(i), critical = true) }
                            }
                            // A closed link gives false before the queue lock is taken.
                            queued = !slot.link.closed && synchronized(slot.queue) {
                                val queue = slot.queue
                                // The check and the filling happen under the same queue lock, so
                                // two requests for one id cannot both queue it.
                                if (queue.idle.any { it.owner == owner }) false
                                else {
                                    val iterator = slot.queue.idle.iterator()
                                    while (iterator.hasNext()) {
                                        // Entries with a null owner are kept; every other owned
                                        // entry is removed.
                                        if (iterator.next().owner != null) iterator.remove()
                                    }
                                    for (task in tasks) {
                                        slot.queue.idle.add(SendQueue.Idle(owner, task))
                                        // wake is released once for each added part, matching the
                                        // number of entries put on the idle list.
                                        slot.queue.wake.release()
                                    }
                                    true
                                }
                            }
                        }
                        // The log line follows only a successful enqueue; a duplicate id or a
                        // closed link logs nothing.
                        if (queued == true)
                            BridgeService.log("A recording (${bytes.size / 1024} KB) to ${service.peerName(peer)} over Bluetooth, behind texts and calls")
                    }
                } else {
                    // 24 000-byte parts. A short file may come in one part.
                    val chunk = 24_000
                    val parts = (bytes.size + chunk - 1) / chunk
                    // Parts are sent in order on this thread; 50 000 bytes go as three parts of 24
                    // 000, 24 000 and 2 000 bytes.
                    for (i in 0 until parts) {
                        val from = i * chunk
                        val slice = bytes.copyOfRange(from, minOf(bytes.size, from + chunk))
                        service.client.send(
                            peer,
                            JSONObject().put("t", "rec_data").put("id", id)
                                .put("part", i).put("parts", parts)
                                .put("data", Base64.encodeToString(slice, Base64.NO_WRAP)),
                            critical = true,
                        )
                    }
                    // The size is logged in whole KB, rounded down.
                    BridgeService.log("A recording (${bytes.size / 1024} KB) to ${service.peerName(peer)}")
                }
            }
            1 -> {
                // A refusal is answered too, with an error.
                val id = msg.optString("id")
                // The reply echoes the request id so the peer can match it to its request.
                val answer = JSONObject().put("t", "rec_list").put("id", id)
                if (!service.recordingsAllowed(peer, scope)) {
                    // runCatching swallows send failures here and below, so a dropped link does
                    // not end the task with an exception.
                    runCatching { service.client.send(peer, answer.put("error", "permission"), false) }
                } else {
                    // Pruning runs before the query, so the listed page and the byte totals
                    // reflect the store after pruning.
                    service.aiStore.pruneRecordings(null)
                    val device = msg.optString("device")
                    // A peer id is translated to the local device id; an
                    // unknown one becomes "-".
                    val resolvedDevice =
                        when {
                            device.isEmpty() -> null
                            // An empty device means no filter (null), "phone" passes through
                            // unchanged, and a peer id with no matching device becomes "-".
                            device == "voicemail" || device == "phone" -> device
                            else -> service.devices.all().firstOrNull { it.peerId == device }?.id ?: "-"
                        }
                    // The search text is clamped to 100 characters.
                    val (items, more) = service.aiStore.recordings(msg.optLong("before").takeIf { msg.has("before") },
                        RecSearch(
                            msg.optString("q").take(100),
                            msg.optLong("from"),
                            msg.optLong("to"),
                            resolvedDevice,
                        ),
                    )
                    // Device ids are translated to the peer's ids before they cross.
                    items.forEach { o ->
                        o.optString("device").takeIf { it.isNotEmpty() }
                            ?.let { o.put("device", service.peerOfDevice(it)) }
                    }
                    // before is passed only when the request has it, so an absent value is null
                    // rather than 0; from and to fall back to 0 when absent.
                    runCatching {
                        service.client.send(peer, answer
                            .put("items", JSONArray(items))
                            .put("more", more)
                            // Storage used by recordings and the room for them.
                            .put("bytes", service.aiStore.recordingsBytes())
                            .put("room_mb", service.aiStore.biz.recordMb)
                            .put("full", service.aiStore.storageFull()), false)
                    }
                }
            }
            2 -> {
                val id = msg.optString("id")
                // Needs the AI plan, never on Bluetooth, and either the room's
                // "ai_reports" capability or the AI settings permission.
                if (service.aiPlanFor(peer) && !service.client.isBluetooth(peer) &&
                    (service.devices.allowed(scope, "ai_reports", service.plan) || service.aiSettingsAllowed(peer))
                ) {
                    // The callback carries peer and id, so the report answer reaches the peer that
                    // asked.
                    service.recordingReport(id, msg.optBoolean("make"), service.peerName(peer), ReportAnswer(service, peer, id, 0))
                } else {
                    // Every failed condition gets the same permission refusal, with no report
                    // data.
                    BridgeService.answerRecordingReport(service, peer, id, null, null, "permission")
                }
            }
            else -> {
                // Answers the usage request with the report.
                runCatching {
                    // The answer uses scope as its id and embeds the incoming message whole as
                    // report, always with ok set to true.
                    service.client.send(peer, JSONObject().put("t", "ai_usage").put("id", scope).put("ok", true).put("report", msg), false)
                }
            }
        }
    }
}
