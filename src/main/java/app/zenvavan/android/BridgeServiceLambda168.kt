/*
 * Bundles several unrelated background jobs into one Runnable. A constructor stores up to five
 * arguments in the untyped slots first to fifth, plus a classId, and run casts the slots back and
 * picks the job by classId. The jobs are: saving a call recording, sending an SMS decline,
 * replying to an audio export, building an activity export, admitting a connecting device, and
 * relaying UDP packets for the proxy. The typed constructors
 * fix classId to 2, 4 or 5, while the general one takes any classId. A slot order that does not
 * match the chosen branch only shows up as a ClassCastException when run executes.
 */
package app.zenvavan.android

import app.zenvavan.android.ai.AiCalls
import app.zenvavan.android.proxy.ProxyServer

import java.io.Serializable
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicReference

import org.json.JSONObject

class BridgeServiceLambda168 : Runnable {
    /**
     * Selects the branch in run, and any value other than 0 and 2 to 5 runs the UDP relay.
     */
    val classId: Int
    /**
     * The meaning of each slot depends on classId, and each branch of run casts the slots to the
     * types it expects.
     */
    val first: Any?
    val second: Any?
    val third: Any?
    val fourth: Any?
    val fifth: Any?
    constructor(service: BridgeService, from: String, body: String, sub: Int?, token: String) {
        // Keeps the branch 2 layout, where sub goes in second and from goes in third.
        classId = 2
        this.first = service
        this.third = from
        this.fourth = body
        this.second = sub
        this.fifth = token
    }
    /**
     * General constructor for the remaining jobs, so callers must pass arguments in the exact slot
     * order that their branch casts.
     */
    constructor(first: Any?, second: Any?, third: Serializable?, fourth: Any?, fifth: Any?, classId: Int) {
        this.classId = classId
        this.first = first
        this.second = second
        this.third = third
        this.fourth = fourth
        this.fifth = fifth
    }
    constructor(future: CompletableFuture<Devices.Admission>, service: BridgeService, id: String, kind: Devices.Kind, msg: JSONObject) {
        // The service goes in first and the future in second, which is the order branch 5 reads.
        classId = 5
        this.second = future
        this.first = service
        third = id
        this.fourth = kind
        this.fifth = msg
    }
    constructor(callback: (Xlsx.Sheet?) -> Unit, service: BridgeService, words: Exports.Words, rows: List<ActivityEvent>, inv: BridgeServiceLambda3, byId: LinkedHashMap<String, String>) {
        // Only callback, words, rows, inv and byId fill the slots, in the order branch 4 casts
        // them.
        classId = 4
        this.first = callback
        this.second = words
        this.third = rows
        fourth = inv
        fifth = byId
    }
    override fun run() {
        when (classId) {
            0 -> {
                (first as BridgeService).let { service ->
                    (second as AiCalls.Recorder).let { recorder ->
                        (third as String).let { path ->
                            (fourth as String?).let { inc ->
                                (fifth as String?).let { kind ->
                                    val ts = System.currentTimeMillis()
                                    // The current time is passed along with the WAV, and
                                    // describeRecording runs only when saveRecording returns
                                    // non-null, so a failed save leaves no description.
                                    val saved = service.aiStore.saveRecording(ts, recorder.wav())
                                    // The length is passed in whole seconds and truncated, so
                                    // 65,400 ms gives 65.
                                    if (saved != null) service.aiStore.describeRecording(saved, path, kind ?: "call", (recorder.millis / 1000).toInt(), null, number = inc)
                                }
                            }
                        }
                    }
                }
            }
            2 -> {
                (first as BridgeService).let { service ->
                    (second as Int?).let { sub ->
                        (third as String).let { from ->
                            (fourth as String).let { body ->
                                (fifth as String).let { token ->
                                    val sentId = service.sms.send(sub, from, body, "rej${System.currentTimeMillis()}")
                                    // The send tag is rej followed by the current milliseconds,
                                    // and the decline is recorded against the token's device only
                                    // when send returns true.
                                    if (sentId) service.activitySent(service.deviceOf(token), from, "decline")
                                }
                            }
                        }
                    }
                }
            }
            3 -> {
                (first as BridgeService).let { service ->
                    (second as BridgeService.ExportQuery).let { query ->
                        (third as String).let { type ->
                            (fourth as String).let { path ->
                                (fifth as String).let { id ->
                                    var savedName: String? = null
                                    var error: String? = null
                                    service.exportAudio(query) { saved, e -> savedName = saved as String?; error = e }
                                    // The log line appears only on success, and the reply below
                                    // carries saved when a name came back and error otherwise.
                                    if (savedName != null) BridgeService.log("Recordings zipped for $type: $savedName")
                                    runCatching {
                                        // The reply echoes the request id, and runCatching
                                        // swallows any failure while building or sending it.
                                        val reply = JSONObject().put("t", "export_data").put("id", id)
                                        if (savedName != null) reply.put("saved", savedName) else reply.put("error", error)
                                        service.client.send(path, reply, false)
                                    }
                                }
                            }
                        }
                    }
                }
            }
            4 -> {
                val callback = first as (Xlsx.Sheet?) -> Unit
                val words = second as Exports.Words
                val rows = third as List<ActivityEvent>
                val inv = fourth as BridgeServiceLambda3
                val byId = fifth as LinkedHashMap<String, String>
                // The callback always runs and receives null when Exports.activity throws.
                callback(
                    runCatching {
                        // At most 50,000 rows are passed, along with a flag for truncation: 60,000
                        // rows give the first 50,000 and true, while exactly 50,000 give all of
                        // them and false.
                        Exports.activity(
                            words,
                            rows.take(50000),
                            rows.size > 50000,
                            { e: ActivityEvent -> ExportSheetDeviceRef(words, byId).invoke(e.device, e.deviceName) },
                            { n: String -> inv(n) as String? }
                        )
                    }.getOrNull()
                )
            }
            5 -> {
                val future = second as CompletableFuture<Devices.Admission>
                val service = first as BridgeService
                val id = third as String
                val kind = fourth as Devices.Kind
                val msg = fifth as JSONObject
                val devices = service.devices
                val name = msg.optString("name")
                val plan = service.plan
                val inCall: (Devices.Device) -> Boolean = service::inCall
                val hw = msg.optString("hw").take(64)
                // Every read and change of the device table happens under the devices lock, and
                // the future is completed only after the lock is released.
                val admission: Devices.Admission = synchronized(devices) {
                    var device = devices.byId[id]
                    // A removed device is refused before any merging, so no twins are touched in
                    // that case.
                    if (device?.status == Devices.Status.REMOVED) {
                        return@synchronized Devices.Admission.Out(
                            "removed",
                            "This device was removed on the Android phone. " +
                                "To add it again, open Settings \u203a Connected devices on the Android phone, tap Allow again next to this device, then pair it again."
                        )
                    }
                    // Merge earlier entries of the same device into one entry under this id
                    val twins = devices.twinsOf(id, kind, name, hw)
                    // Each twin leaves the map; the first one seeds a missing entry under id with
                    // its peerId and firstSeen, keeping REPLACED status or otherwise becoming
                    // ACTIVE, and later twins only fill gaps.
                    for (twin in twins) {
                        devices.byId.remove(twin.id)
                        if (device == null) {
                            device = Devices.Device(id, kind, twin.peerId)
                            device.firstSeen = twin.firstSeen
                            device.status = if (twin.status == Devices.Status.REPLACED) Devices.Status.REPLACED else Devices.Status.ACTIVE
                            devices.byId[id] = device
                        }
                        // The alias is copied only when this entry has none or it is blank.
                        if (device.alias.isNullOrBlank()) {
                            device.alias = twin.alias
                        }
                        if (device.perms == null) {
                            // Permissions are copied into a new mutable set only when this entry
                            // has none.
                            device.perms = twin.perms?.toMutableSet()
                        }
                        // Capability flags are merged with OR, so a flag set on any twin stays
                        // set.
                        device.manager = device.manager || twin.manager
                        device.intercom = device.intercom || twin.intercom
                        device.gcall = device.gcall || twin.gcall
                        device.aiPlain = device.aiPlain || twin.aiPlain
                        // Keeps the earliest positive time: with 500 here and a twin at 300, the
                        // result is 300, and a twin at 0 is ignored.
                        if (twin.firstSeen >= 1L && twin.firstSeen < device.firstSeen) {
                            device.firstSeen = twin.firstSeen
                        }
                    }
                    if (hw.isNotBlank() && device != null) {
                        device.hw = hw
                    }
                    // Only active devices other than this id count toward the limits below.
                    val others = devices.byId.values.filter { it.status == Devices.Status.ACTIVE && it.id != id }
                    val replaced = ArrayList<Devices.Device>()
                    // Limits apply only to new or previously replaced devices, while an entry that
                    // is already active is readmitted without checks.
                    if (device == null || device.status == Devices.Status.REPLACED) {
                        if (plan.enterprise) {
                            val limit = plan.limit
                            // Enterprise plans cap the other active devices of any kind, so with a
                            // limit of 3 and 3 others active, this device is refused.
                            if (others.size >= limit) {
                                return@synchronized Devices.Admission.Out(
                                    "device_limit",
                                    "The Android phone already has $limit devices, the plan's limit. Remove one there (Settings \u203a Connected devices)."
                                )
                            }
                        } else {
                            // Other plans allow one active device per kind: a replaced device
                            // cannot reclaim a taken slot, and a new device takes the slot over
                            // unless the holder is in a call.
                            val sameKind = others.filter { it.kind == kind }
                            if (sameKind.isNotEmpty()) {
                                if (device != null) {
                                    return@synchronized Devices.Admission.Out("device_limit", androidx.tracing.Trace.msgTaken(kind))
                                }
                                if (sameKind.any(inCall)) {
                                    return@synchronized Devices.Admission.Out(
                                        "device_limit",
                                        "The other ${kind.label} on this Android phone is in a call. Try again after the call."
                                    )
                                }
                                for (other in sameKind) {
                                    // The displaced devices are marked REPLACED here and returned
                                    // in the admission.
                                    other.status = Devices.Status.REPLACED
                                }
                                replaced.addAll(sameKind)
                            }
                        }
                    }
                    if (device == null) {
                        // The peer id is p followed by the counter's current value, and the
                        // counter is then incremented.
                        device = Devices.Device(id, kind, "p" + devices.nextPeer++)
                        device.firstSeen = devices.now()
                        devices.byId[id] = device
                    }
                    // The status becomes ACTIVE whether the entry is new, merged or replaced, and
                    // name and hw are overwritten only when they are not blank.
                    device.status = Devices.Status.ACTIVE
                    if (name.isNotBlank()) {
                        device.name = name
                    }
                    if (hw.isNotBlank()) {
                        device.hw = hw
                    }
                    device.lastSeen = devices.now()
                    // Persist runs only on admission, because the refusal returns above exit
                    // before reaching it.
                    devices.persist()
                    Devices.Admission.In(device, replaced, twins)
                }
                future.complete(admission)
            }
            else -> {
                val remote = first as DatagramSocket
                val server = second as ProxyServer
                val clientAddress = third as AtomicReference<InetSocketAddress?>
                val client = fourth as ProxyServer.Client
                val relay = fifth as DatagramSocket
                // One buffer of the largest UDP datagram length is reused for every receive.
                val buffer = ByteArray(65535)
                while (!remote.isClosed) {
                    val packet = DatagramPacket(buffer, 65535)
                    // A receive failure, including one caused by the socket being closed, ends the
                    // loop.
                    if (runCatching { remote.receive(packet) }.isFailure) {
                        break
                    }
                    // Packets that arrive before the client's address is known are dropped.
                    val address = clientAddress.get() ?: continue
                    // SOCKS5 UDP header: RSV bytes are zero
                    val header = server.socks5Reply(0, packet.address, packet.port)
                    header[0] = 0
                    header[1] = 0
                    // The header is followed only by the received bytes, which are copied out of
                    // the shared buffer before the next receive.
                    val datagram = header + packet.data.copyOfRange(packet.offset, packet.offset + packet.length)
                    // Send failures are ignored, and the downstream bytes are counted for the
                    // client either way.
                    runCatching { relay.send(DatagramPacket(datagram, datagram.size, address)) }
                    server.count(client, toClient = packet.length.toLong())
                }
            }
        }
    }
}
