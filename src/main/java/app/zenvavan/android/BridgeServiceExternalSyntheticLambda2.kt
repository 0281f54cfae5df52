/*
 * Returns one value per classId for BridgeService: it builds the service's stores, renders JSON
 * snapshots of settings, reminders and scheduled texts, answers small status checks, or queues
 * jobs on the io or bridge executors and returns Unit. Every result comes back as Any?, so each
 * caller must know which classId yields which type. Stores get their load and save callbacks
 * either as lambdas bound to the service or as the pair from service.jsonFile for a named file.
 * List snapshots are taken under the store's own lock, and their JSON is built afterwards from the
 * returned list.
 */
package app.zenvavan.android

import app.zenvavan.android.ai.AiStore
import app.zenvavan.android.ai.VoicemailStore
import app.zenvavan.android.dashboard.DashTrail
import app.zenvavan.android.dashboard.Dashboard

import org.json.JSONArray
import org.json.JSONObject

import java.io.File

class BridgeServiceExternalSyntheticLambda2(private val service: BridgeService, private val classId: Int) : () -> Any?{
    override fun invoke(): Any? {
        return when (classId) {
            0 -> {
                // Only the absence of the "iphones" pref matters here; its content is never read.
                val missing = service.prefs.prefs.getString("iphones", null) == null
                        IPhones(
                            { BridgeServiceLambda8(service, 4).invoke() as String? },
                            { text: String -> BridgeServiceLambda3(service, 20).invoke(text) },
                            { BridgeServiceLambda8(service, 5).invoke() as Int },
                        ).also { iphones ->
                            // Without a saved iPhone list, hand over the stored push tokens.
                            if (missing) {
                                iphones.tokens(
                                    "",
                                    service.prefs.prefs.getString("voip_token", null),
                                    service.prefs.prefs.getString("alert_token", null),
                                    service.prefs.prefs.getBoolean("push_sandbox", false)
                                )
                            }
                        }
            }
            1 -> {
                                    // Builds the org payload from the biz fields plus the
                                    // store-level recordAllAccepted flag. The record flag is
                                    // always true, and the object is tagged t=org and carries the
                                    // dashboard info.
                                    val biz = service.aiStore.biz
                                    val recordAllAccepted = service.aiStore.recordAllAccepted
                                    biz.run {
                                        JSONObject().put("hours", hours.toJson())
                                            .put("routing", routing)
                                            .put("record_all", recordAll)
                                            .put("record_all_accepted", recordAllAccepted)
                                            .put("record", true)
                                            .put("activity_days", activityDays)
                                            .put("dnd_words", JSONArray(dndWords))
                                            .put("survey", survey)
                                            .put("survey_text", surveyText)
                                            .put("survey_sim", surveySim)
                                            .put("survey_min", surveyMin)
                                            .put("perf_self", perfSelf)
                                            .put("statuses", JSONArray(statuses))
                                    }.put("t", "org").put("dash", service.dashboard.info())
            }
            2 -> {
                                    AiStore(service)
            }
            3 -> {
                                    // Settings are read once, with the backup choices passed in,
                                    // and then flattened. per_day is always 0 and record_per_day
                                    // always 120, whatever s holds.
                                    val s = service.aiStore.settings(service.aiBackupOptions())
                                    // The versions array keeps at most the first 30 entries. Every
                                    // service is listed with relay forced to false and a wallet
                                    // key only when that flag is true, so a missing wallet key
                                    // means false. wallet_info is added only when s.walletInfo is
                                    // non-null.
                                    JSONObject()
                                        .put("enabled", s.enabled).put("accepted", s.accepted)
                                        .put("service", s.service).put("model", s.model)
                                        .put("key", s.hasKey).put("today", s.today)
                                        .put("per_day", 0)
                                        .put("per_hour", s.perHour)
                                        .put("classify", s.classify)
                                        .put("classified_today", s.classifiedToday)
                                        .put(
                                            "classify_per_day",
                                            s.classifyPerDay
                                        )
                                        .put("classify_accepted", s.classifyAccepted)
                                        .put("relay", s.relay)
                                        .put("relay_accepted", s.relayAccepted)
                                        .put("backup", s.backup)
                                        .put(
                                            "backup_options",
                                            JSONArray(s.backupOptions.map {
                                                // Each backup option is reduced to its id and name.
                                                JSONObject().put(
                                                    "id",
                                                    it.id
                                                ).put(
                                                    "name",
                                                    it.name
                                                )
                                            })
                                        )
                                        .put(
                                            "versions",
                                            JSONArray(s.versions.take(30))
                                        )
                                        .put("biz", s.biz.toJson())
                                        .put("auto_accepted", s.autoAccepted)
                                        .put("nightly_accepted", s.nightlyAccepted)
                                        .put("auto_today", s.autoToday)
                                        .put("secretary_accepted", s.secretaryAccepted)
                                        .put(
                                            "record_all_accepted",
                                            s.recordAllAccepted
                                        )
                                        .put("record_today", s.recordToday)
                                        .put("record_per_day", 120)
                                        .put(
                                            "models",
                                            JSONArray(s.models.map { it.toJson() })
                                        )
                                        .put("priced", "2026-12-01")
                                        .put("services", JSONArray(s.services.map { info ->
                                            JSONObject().put("id", info.id).put("name", info.name)
                                                .put("relay", false)
                                                .apply { if (info.wallet) put("wallet", true) }
                                        }))
                                        .put("wallet", s.wallet)
                                        .put("wallet_accepted", s.walletAccepted)
                                        .also { j -> s.walletInfo?.let { j.put("wallet_info", it.toJson()) } }
            }
            4 -> {
                                    val reminders = service.reminders
                                    // The list is sorted by due while the reminders lock is held.
                                    // The JSON below is then built from the returned list outside
                                    // the lock.
                                    val all = synchronized(reminders) {
                                        reminders.list.sortedBy(Reminders.Reminder::due)
                                    }
                                    JSONObject().put("t", "reminders")
                                        .put(
                                            "list",
                                            JSONArray(all.map(Reminders.Reminder::toJson))
                                        )
            }
            5 -> {
                                    VoicemailStore(service)
            }
            6 -> {
                                    WakeStats(service)
            }
            7 -> {
                                    // Everything still waiting, plus what finished in
                                    // the last three days.
                                    val scheduledTexts = service.scheduledTexts
                                    val all = synchronized(scheduledTexts) {
                                        // now comes from the store itself. A waiting text always
                                        // stays, whatever its doneAt holds. Any other text stays
                                        // only if less than 3 × 86,400,000 = 259,200,000 ms have
                                        // passed since doneAt, so one finished two days ago stays
                                        // and one finished four days ago is dropped.
                                        val now = scheduledTexts.now()
                                        scheduledTexts.list.filter {
                                            it.state == ScheduledTexts.State.WAITING ||
                                                    now - it.doneAt < 3 * 86_400_000L
                                        }.sortedBy(ScheduledTexts.Text::due)
                                    }
                                    JSONObject().put("t", "scheduled")
                                        .put(
                                            "list",
                                            JSONArray(all.map(ScheduledTexts.Text::toJson))
                                        )
            }
            8 -> {
                                    // The trail is a JSONL file in the app's private files
                                    // directory.
                                    DashTrail(File(service.filesDir, "dash_trail.jsonl"))
            }
            9 -> {
                                    // The dashboard needs service.dashHost and service.dashTrail
                                    // when it is built.
                                    Dashboard(service.dashHost, service.dashTrail)
            }
            10 -> {
                                    EnterpriseStats(service)
            }
            11 -> {
                                    // Load and save are supplied as callbacks bound to the service
                                    // by classId, the same pattern IPhones and Favorites use.
                                    Devices(
                                        { BridgeServiceLambda8(service, 3).invoke() as String? },
                                        { text: String -> BridgeServiceLambda3(service, 19).invoke(text) }
                                    )
            }
            12 -> {
                                    Favorites(
                                        { BridgeServiceLambda8(service, 6).invoke() as String? },
                                        { text: String -> BridgeServiceLambda3(service, 21).invoke(text) }
                                    )
            }
            13 -> {
                                    // jsonFile returns a load/save pair for the named file, which
                                    // is destructured into the two constructor arguments. Cases
                                    // 14–16 and 28 follow the same pattern.
                                    val (load, save) = service.jsonFile("call_notes.json")
                                    CallNotes(load, save)
            }
            14 -> {
                                    val (load, save) = service.jsonFile("surveys.json")
                                    Surveys(load, save)
            }
            15 -> {
                                    val (load, save) = service.jsonFile("do_not_send.json")
                                    DoNotSend(load, save)
            }
            16 -> {
                                    val (load, save) = service.jsonFile("customers.json")
                                    Customers(load, save)
            }
            17 -> {
                                    service.voicemailState()
            }
            18 -> {
                                    ActivityDb(service, "activity.db", null, 1)
            }
            19 -> {
                                    // After a SIM change, call subscriptions are renewed first and
                                    // follow-up work is then queued on io. The log shows the SIM
                                    // count at that moment, which may be before the queued job has
                                    // run.
                                    service.calls.resubscribe()
                                    service.io.execute(BridgeServiceAction(service, 4))
                                    BridgeService.log("SIM cards changed: ${service.sims.sims.size}")
                                    // Unit is returned so that this case still yields a value like
                                    // the others.
                                    Unit
            }
            20 -> {
                service.io.execute(BridgeServiceAction(service, 7))
                Unit
            }
            21 -> {
                                    // The first value is the hotspot state: a known hotspotOn
                                    // wins, and the interface is checked directly only when
                                    // hotspotOn is null. The second value is true only for a
                                    // connected engine that reports version 170.
                                    Pair(
                                        service.hotspotOn ?: BridgeService.hotspotInterfaceUp(),
                                        service.engine.connected && service.engineVersion == 170
                                    )
            }
            22 -> {
                                    // This is true exactly when refusal() gives no reason.
                                    service.refusal() == null
            }
            23 -> {
                // Cases 23–25 only queue different jobs on the bridge executor and return at once,
                // without waiting for those jobs.
                service.bridge.execute(BridgeServiceAction(service, 2))
                Unit
            }
            24 -> {
                service.bridge.execute(BridgeServiceAction(service, 8))
                Unit
            }
            25 -> {
                service.bridge.execute(BridgeServiceAction(service, 9))
                Unit
            }
            26 -> {
                                    service.prefs.pairingKey
            }
            27 -> {
                                    // This is true for every call state except "idle", ringing
                                    // included.
                                    service.callState != "idle"
            }
            28 -> {
                                    val (load, save) = service.jsonFile("reminders.json")
                                    Reminders(load, save)
            }
            else -> {
                                    // Every classId not matched above, including any above 28,
                                    // builds the scheduled-texts store from scheduled_texts.json.
                                    val (load, save) = service.jsonFile("scheduled_texts.json")
                                    ScheduledTexts(load, save)
            }
        }
    }

}
