/*
 * Runs one of several small bridge-service tasks chosen by classId, using the id and value it was
 * built with. Classes 1 and 2 do no work here and only queue a class 4 or class 6 job on the
 * bridge executor, so those checks run there. Class 3 takes a usage report first and hands it to a
 * report job. Changes to shared collections lock the wakeStats, intercom or devices object.
 */
package app.zenvavan.android

class BridgeServiceJob(
    private val service: BridgeService,
    private val id: String,
    private val value: String?,
    private val classId: Int,
) : Runnable {
    override fun run() {
        when (classId) {
            0 -> {
                // A non-null result is a millisecond timestamp that gives the elapsed time in the
                // log; a second ack for the same id finds nothing, so it is neither counted nor
                // timed.
                val taken = service.bleWakes.remove(id)
                if (taken != null)
                    service.wakeStats.let { stats -> synchronized(stats) { stats.bump("ble_acked") } }
                val what = when {
                    id.startsWith("t") -> "Test"
                    service.pendingWakes.values.any { it.id == id && it.kind == "sms" } -> "Text"
                    else -> "Ring"
                }
                BridgeService.log(
                    "$what ${id.takeLast(5)}: the iPhone acked over Bluetooth" +
                        if (taken != null) " after ${System.currentTimeMillis() - taken} ms" else ""
                )
                // A null value is acked under an empty key.
                val key = value ?: ""
                service.iphones.ack(id, key)
                service.wakeAnswered(id, key)
                // With exactly one connected iPhone, also settle the wake under
                // that iPhone when the ack named a different key.
                val only = service.iphones.targets(service.connectedIPhones()).singleOrNull()
                if (only != null && only.key != key) {
                    service.iphones.ack(id, only.key)
                    service.wakeAnswered(id, only.key)
                }
            }
            // Runs the dial check on the bridge executor.
            1 -> service.bridge.execute(
                BridgeServiceJob(service, id, value, 4),
            )
            // Runs the lost-link check on the bridge executor.
            2 -> service.bridge.execute(
                BridgeServiceJob(service, id, value, 6),
            )
            3 -> {
                val health = service.aiStore.usageReport()
                service.bridge.execute(
                    BridgeServiceReportJob(service, id, value ?: "", health, 3)
                )
            }
            4 -> {
                // The reset happens only if this same request from the same client is still
                // pending and the call never left idle; a newer request or a started call leaves
                // it alone.
                if (service.dialRequested == id && service.dialBy == value && service.callState == "idle") {
                    service.dialRequested = null
                    service.dialBy = null
                    BridgeService.refuseClientMessage(service, value, "The call didn't start on the Android phone")
                }
            }
            5 -> {
                val shared = service.callNotes.visibleTo(value)
                service.sendBatches(id, "notes_batch", "notes", shared.map { service.noteJson(it, value) })
            }
            6 -> {
                // A lost link only counts as left once it has stayed gone for 15 seconds.
                val due = 15_000L
                val now = System.currentTimeMillis()
                // The lost time is read and the leave decided under the intercom lock, while
                // intercomLeft runs after the lock is released; for example, a link lost at
                // 100_000 ms and checked at 112_000 ms gives 12 s, under 15 s, so the result is
                // None.
                val leave = synchronized(service.intercom) {
                    val room = service.intercom.calls[id] ?: return@synchronized Intercom.Leave.None
                    val slot = value ?: return@synchronized Intercom.Leave.None
                    val gone = room.lost[slot] ?: return@synchronized Intercom.Leave.None
                    if (now - gone < due) Intercom.Leave.None
                    else service.intercom.left(room, slot)
                }
                service.intercomLeft(leave, "a link stayed gone", false)
            }
            7 -> {
                // Any failure while building or sending the voicemail reply is swallowed, and
                // value goes out as its error field.
                runCatching {
                    val client = service.client
                    val reply = service.voicemailState()
                    reply.put("error", value)
                    client.send(id, reply, false)
                }
            }
            // Sets or clears a device's alias, trimmed and capped at 40 characters.
            else -> {
                val devices = service.devices
                synchronized(devices) {
                    devices.byId[id]?.let { device ->
                        device.alias = value?.trim()?.take(40)?.ifEmpty { null }
                        devices.persist()
                    }
                }
                // sendCall runs even when no device matched id.
                service.sendCall()
            }
        }
    }
}
