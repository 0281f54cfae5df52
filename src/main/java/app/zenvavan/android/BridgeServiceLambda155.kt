/*
 * Packs four unrelated Runnables into one class. classId is set by the public constructor that was
 * chosen, and it decides how run casts the generic payload, flag, subject and owner fields. Id 0
 * sends an alerts JSON to eligible peers. Id 1 records that a phone was seen and may flush daily
 * wake statistics. Id 2 builds the performance sheet and hands it to a callback, and id 3 updates
 * a device's manager flag and permissions and then disconnects its slots. Each constructor fixes
 * the types its branch casts to, so a new branch needs its own constructor.
 */
package app.zenvavan.android

import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

// Four runnables share this class; classId picks the one to run.
internal class BridgeServiceLambda155 private constructor(
    private val classId: Int,
    private val payload: Any?,
    private val flag: Boolean,
    private val subject: Any?,
    private val owner: Any?,
) : Runnable {

    /**
     * Id 0: payload is the alert JSON, flag forces sending, subject is an optional single slot,
     * and owner is the service.
     */
    constructor(
        jsonObject: JSONObject,
        boolean: Boolean,
        string: String?,
        bridgeService: BridgeService,
    ) : this(
        0,
        jsonObject,
        boolean,
        string,
        bridgeService
    )

    /**
     * Id 1: subject is the phone key, payload is a name that is applied only when flag is true,
     * and owner is the service.
     */
    constructor(
        string: String?,
        bridgeService: BridgeService,
        entry: String?,
        boolean: Boolean,
    ) : this(
        1,
        entry,
        boolean,
        string,
        bridgeService
    )

    /**
     * Id 2: owner holds the rows, subject holds the Words, payload is the sheet callback, and flag
     * is passed on to Exports.cutRow.
     */
    constructor(function1: (Xlsx.Sheet) -> Any?, wordsVar: Exports.Words, list: List<PerfRow>, boolean: Boolean) : this(
        2,
        function1,
        boolean,
        wordsVar,
        list
    )

    /**
     * Id 3: subject is the device id, payload is the requested permissions, and flag is the new
     * manager value.
     */
    constructor(bridgeService: BridgeService, string: String, boolean: Boolean, set: Set<String>) : this(
        3,
        set,
        boolean,
        string,
        bridgeService
    )

    override fun run() {
        when (classId) {
            0 -> {
                val jSONObject = payload as JSONObject
                val boolean = flag
                val string = subject as String?
                val bridgeService = owner as BridgeService
                val blob = jSONObject.toString()
                // A broadcast of unchanged alerts is skipped. With flag false and no slot, a blob
                // equal to alertsSent sends nothing, while a forced send or a single target always
                // goes through.
                if (boolean || string != null || blob != bridgeService.alertsSent) {
                    // Only broadcasts update alertsSent, so a send to one slot does not suppress
                    // the next broadcast of the same content.
                    if (string == null) {
                        bridgeService.alertsSent = blob
                    }
                    val slots = if (string != null) listOf(string) else bridgeService.client.mains()

                    for (slot in slots) {
                        // A slot is skipped unless it is an AI peer and its device is allowed
                        // ai_reports under the current plan. A failing send is caught, so one slot
                        // cannot stop the rest.
                        if (!bridgeService.aiPeer(slot)) continue
                        if (!bridgeService.devices.allowed(bridgeService.client.deviceOfSlot(slot), "ai_reports", bridgeService.plan)) continue
                        runCatching {
                            bridgeService.client.send(slot, jSONObject, false)
                        }
                    }
                }
            }
            1 -> {
                val string2 = subject as String?
                val bridgeService2 = owner as BridgeService
                val entry = payload as String?
                val boolean2 = flag
                if (string2 != null) {
                    val iPhones = bridgeService2.iphones
                    // The name is written only when flag is true and it differs from the stored
                    // name, and that change is persisted at once.
                    val name: String? = if (boolean2) entry else null
                    val currentTimeMillis = System.currentTimeMillis()
                    val of = synchronized(iPhones) {
                        val phone = iPhones.of(string2)
                        if (name != null && phone.name != name) {
                            phone.name = name
                            iPhones.persist()
                        }
                        // Persist the last-seen time at most once an hour
                        val persistedAt = persistedSeenAt.getOrPut(string2) { phone.seenAt }
                        if (currentTimeMillis - persistedAt > 60 * 60 * 1000L) {
                            phone.seenAt = currentTimeMillis
                            iPhones.persist()
                            persistedSeenAt[string2] = currentTimeMillis
                        } else {
                            // Within the hour only the in-memory time changes. For example, with
                            // a last persisted time of 0, a time of 1,800,000 ms leaves storage
                            // untouched, while 3,600,001 ms persists.
                            phone.seenAt = currentTimeMillis
                        }
                        phone
                    }
                    // A flagged call also resets background and awaySince on the returned phone,
                    // outside the iphones lock and without persisting.
                    if (boolean2) {
                        of.background = false
                        of.awaySince = 0L
                    }
                }
                // updateWakeLock runs even when no phone key was given.
                bridgeService2.updateWakeLock()
                if (string2 != null) {
                    bridgeService2.wakeAnswered(null, string2)
                }
                val wakeStats = bridgeService2.wakeStats
                val reports = bridgeService2.reports
                synchronized(wakeStats) {
                    // The stored counters are scanned only after 24 hours have passed since
                    // wakeStats.since(), and the scan stops at the first positive Long outside
                    // OWN_KEYS.
                    if (System.currentTimeMillis() - wakeStats.since() >= 24 * 3600 * 1000L) {
                        val it3 = wakeStats.prefs.all.entries.iterator()
                        j@ while (true) {
                            // Report only when some counter other than the own keys is positive
                            while (true) {
                                val z: Boolean
                                // Running out of entries means no counter is positive, so the loop
                                // exits without reporting or clearing. The 24-hour check then
                                // passes again on the next run.
                                if (!it3.hasNext()) break@j
                                val entry2 = it3.next()
                                val key = entry2.key

                                val value = entry2.value
                                if (WakeStats.OWN_KEYS.contains(key)) z = false
                                else if (!(value is Long)) z = false
                                else z = value > 0L

                                if (z) {
                                    break
                                }
                            }

                            val json = wakeStats.json()
                            // A minimum gap of 24 hours goes to reports.report. Afterwards every
                            // counter is cleared and since is reset to now, which starts a new
                            // window.
                            reports.report("wake_stats", json, minGapMs = 24 * 3600 * 1000L)
                            val currentTimeMillis = System.currentTimeMillis()
                            wakeStats.prefs.edit().clear().putLong("since", currentTimeMillis).apply()
                            break@j

                        }
                    }
                }
            }
            2 -> {
                @Suppress("UNCHECKED_CAST")
                val function3 = payload as (Xlsx.Sheet) -> Any?
                val wordsVar = subject as Exports.Words
                @Suppress("UNCHECKED_CAST")
                val list = owner as List<PerfRow>
                val boolean3 = flag
                // The title and each header pass through wordsVar.t with an English and a second
                // string. The thirteen headers match the thirteen values in each row and the
                // thirteen widths below.
                val title = wordsVar.t("Performance", "\u0639\u0645\u0644\u06a9\u0631\u062f \u0647\u0645\u06a9\u0627\u0631\u0647\u0627")
                val headers = listOf(
                    wordsVar.t("Device", "\u062f\u0633\u062a\u06af\u0627\u0647"),
                    wordsVar.t("Answered", "\u062c\u0648\u0627\u0628 \u062f\u0627\u062f\u0647"),
                    wordsVar.t("Called", "\u062a\u0645\u0627\u0633 \u06af\u0631\u0641\u062a\u0647"),
                    wordsVar.t("Talk time", "\u0632\u0645\u0627\u0646 \u0645\u06a9\u0627\u0644\u0645\u0647"),
                    wordsVar.t("Talk (seconds)", "\u0645\u06a9\u0627\u0644\u0645\u0647 (\u062b\u0627\u0646\u06cc\u0647)"),
                    wordsVar.t("Rang, nobody answered", "\u0632\u0646\u06af \u062e\u0648\u0631\u062f \u0648 \u062c\u0648\u0627\u0628 \u0646\u062f\u0627\u062f"),
                    wordsVar.t("Average pick-up (s)", "\u0645\u06cc\u0627\u0646\u06af\u06cc\u0646 \u0628\u0631\u062f\u0627\u0634\u062a\u0646 (\u062b\u0627\u0646\u06cc\u0647)"),
                    wordsVar.t("Texts sent", "\u067e\u06cc\u0627\u0645\u06a9 \u0641\u0631\u0633\u062a\u0627\u062f\u0647"),
                    wordsVar.t("Average reply (s)", "\u0645\u06cc\u0627\u0646\u06af\u06cc\u0646 \u067e\u0627\u0633\u062e \u067e\u06cc\u0627\u0645\u06a9 (\u062b\u0627\u0646\u06cc\u0647)"),
                    wordsVar.t("Transfers given", "\u0627\u0646\u062a\u0642\u0627\u0644 \u062f\u0627\u062f\u0647"),
                    wordsVar.t("Transfers taken", "\u0627\u0646\u062a\u0642\u0627\u0644 \u06af\u0631\u0641\u062a\u0647"),
                    wordsVar.t("Survey average", "\u0645\u06cc\u0627\u0646\u06af\u06cc\u0646 \u0646\u0638\u0631\u0633\u0646\u062c\u06cc"),
                    wordsVar.t("Survey answers", "\u067e\u0627\u0633\u062e \u0646\u0638\u0631\u0633\u0646\u062c\u06cc")
                )

                val arrayList = ArrayList<List<Any?>>()
                for (row in list) {
                    // Talk time is written as h:mm:ss with Locale.ROOT, so 3725 seconds gives
                    // 1:02:05, and the raw seconds follow in the next column. A survey count of
                    // zero becomes null rather than 0.
                    val talkSeconds = row.talkSeconds
                    arrayList.add(
                        listOf(
                            Exports.deviceName(
                                wordsVar,
                                row.device,
                                row.name ?: ""
                            ),
                            row.answered,
                            row.dialed,
                            String.format(Locale.ROOT, "%d:%02d:%02d", talkSeconds / 3600, talkSeconds / 60 % 60, talkSeconds % 60),
                            talkSeconds,
                            row.missedRang,
                            row.pickAvg,
                            row.smsSent,
                            row.replyAvg,
                            row.transfersOut,
                            row.transfersIn,
                            row.surveyAvg,
                            if (row.surveyN > 0) row.surveyN else null
                        )
                    )
                }

                // The row from Exports.cutRow, which depends on the flag, is appended after all
                // device rows.
                val rows = arrayList + Exports.cutRow(wordsVar, boolean3)
                val widths = listOf(26, 11, 11, 12, 13, 18, 16, 12, 16, 13, 13, 14, 13)

                // The sheet is handed to the callback, not returned, so run itself produces
                // nothing.
                function3.invoke(Xlsx.Sheet(title, headers, rows, widths))
            }
            else -> {
                val bridgeService3 = owner as BridgeService
                val str3 = subject as String
                val boolean4 = flag
                @Suppress("UNCHECKED_CAST")
                val set = payload as Set<String>
                val devices = bridgeService3.devices
                synchronized(devices) {
                    // An unknown device id ends the run with nothing changed, disconnected or
                    // sent.
                    val device = devices.byId.get(str3) ?: return
                    val arrayList4 = ArrayList<String>()
                    for (e in set) {
                        // Names outside Devices.PERMISSIONS are dropped, and duplicates collapse
                        // once the list becomes a set.
                        if (Devices.PERMISSIONS.contains(e)) {
                            arrayList4.add(e)
                        }
                    }
                    val mutableSet = arrayList4.toMutableSet()
                    // If manager is unchanged and the filtered set equals the stored perms, or
                    // DEFAULT_ON when none are stored, run returns before persisting,
                    // disconnecting or calling sendPeers.
                    if (device.manager == boolean4) {
                        val localSet = device.perms
                        if ((localSet ?: Devices.DEFAULT_ON) == mutableSet) {
                            return
                        }
                    }
                    device.manager = boolean4
                    device.perms = mutableSet
                    devices.persist()
                }
                // Every slot of the device is disconnected only after the change has been
                // persisted, and sendPeers runs last.
                val slots = bridgeService3.client.slotsOfDevice(str3)
                val client = bridgeService3.client
                for (slot in slots) {
                    client.disconnect(slot)
                }
                bridgeService3.sendPeers()
            }
        }
    }

    private companion object {
        // Last time each phone's seenAt was persisted from here, keyed by phone key.
        private val persistedSeenAt = ConcurrentHashMap<String, Long>()
    }
}
