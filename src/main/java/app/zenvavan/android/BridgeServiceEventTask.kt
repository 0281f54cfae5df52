/*
 * Runs one unit of work for BridgeService on one of its executors, with the kind fixed when the
 * task is built. Kind 1 routes an engine event on its "t" field. Depending on the event, it
 * updates service fields and preferences, writes the log, files reports and sends messages to
 * peers. The other kinds pass a payload to watchers or main peers, or move the engine-loss check
 * onto the bridge executor. Tasks share state only through the service and its DIAG list, which is
 * always changed under a lock on that list.
 */
package app.zenvavan.android

import android.media.AudioManager
import android.os.Build

import androidx.tracing.Trace

import app.zenvavan.android.adb.PairingNotifier
import app.zenvavan.android.global.R
import app.zenvavan.protocol.SystemLogFilter

import org.json.JSONArray
import org.json.JSONObject

// Work that BridgeService runs on its executors, picked by kind: 0 passes the payload to proxy watchers and
// refreshes the proxy state of main peers, 1 handles an event from the engine, 2 hands the engine-loss check
// to the bridge executor, 3 is that check, 4 sends the payload through the client, and any other kind sends
// it to the main peers that know about held calls.
class BridgeServiceEventTask(
    private val service: BridgeService,
    private val payload: JSONObject,
    private val kind: Int
) : Runnable {

    /**
     * Builds an engine-event task of kind 1. The swapped parameter order keeps this signature
     * distinct from the primary constructor's.
     */
    constructor(payload: JSONObject, service: BridgeService) : this(service, payload, 1)

    /**
     * Routes on the "t" field. A missing field reads as an empty string, and that value, like any
     * unknown one, matches no branch and does nothing.
     */
    private fun handleEvent() {
        val ev = payload
        val bridge = service
        when (ev.optString("t")) {
            "started" -> {
                // Stored on the service before the checks below, because the "stopped" and "diag"
                // reports later read it. If "info" is absent this becomes null, every "== true"
                // test below fails, and checkUplink is skipped.
                bridge.audioStartInfo = ev.optJSONObject("info")
                BridgeService.log("Engine audio started ${bridge.audioStartInfo}")
                if (bridge.audioStartInfo?.optBoolean("skipExhausted") == true) {
                    val prefs = bridge.prefs
                    // Clears the "not heard" answers of the stored "heard" state and closes it, and
                    // writes it back. The report keeps the state as it was before clearing and
                    // passes seven days in milliseconds (7 × 24 × 3,600,000 = 604,800,000).
                    val h = Trace.parse(prefs.prefs.getString("heard", null))
                    bridge.prefs.heard = h.copy(no = emptySet(), done = true).toJson()
                    BridgeService.log("Every way into the call was answered \"not heard\" on this phone: back to the way it had, and no more questions")
                    bridge.reports.report(
                        "audio_research", JSONObject().put("from", "heard_exhausted").put("state", JSONObject(h.toJson()))
                            .put("engine", bridge.audioStartInfo).put("android", Build.VERSION.SDK_INT)
                            .put("engine_version", bridge.engineVersion),
                        "heard_exhausted/170", 7L * 24 * 3_600_000
                    )
                }
                // With call forwarding this phone's earpiece and microphone are out of the call.
                if (bridge.audioStartInfo?.optBoolean("forwarding") == true) {
                    // The three branches exclude each other, so forwarding takes precedence even
                    // while audio is on. The other two raise call volume only when audio is on and
                    // their flag is true.
                    bridge.restoreCallVolume()
                    BridgeService.log("Samsung call forwarding: the earpiece and microphone are out of the call; call volume left up for the paired device's voice")
                } else if (bridge.audioOn && bridge.audioStartInfo?.optBoolean("bgsOpenMic") == true) {
                    bridge.fullCallVolume("MediaTek's background sound with fake headphones in, as iTell has it; nothing sounds from this phone")
                } else if (bridge.audioOn && Build.MANUFACTURER.equals("Google", ignoreCase = true) && bridge.audioStartInfo?.optBoolean("micMuted") == true) {
                    bridge.fullCallVolume("this phone's capture of the far end follows the call volume, and its microphone is muted")
                }
                bridge.audioStartInfo?.let { bridge.checkUplink(it) }
            }
            "stopped" -> {
                // One stop that follows a voicemail stop is swallowed, and the flag is reset so
                // the next stop is handled normally.
                if (bridge.voicemailStopping) {
                    bridge.voicemailStopping = false
                    return
                }
                val info = ev.optJSONObject("info")
                if (info != null) {
                    // The root probe's record of the call: the microphone it opened and what the uplink checks said.
                    info.optJSONObject("rootCall")?.let { rc ->
                        val checks = rc.optJSONArray("checks")
                        // Without a "checks" array the range is 0 until 0 and the list is empty.
                        // For example, three checks of which two say "level sent=…" log "2 uplink
                        // checks, last" followed by the second of those.
                        val levels = (0 until (checks?.length() ?: 0)).mapNotNull { i ->
                            checks?.optJSONObject(i)?.optString("said")?.takeIf { it.startsWith("level sent=") }
                        }
                        // Both an absent value and a JSON null, which optString renders as the
                        // text "null", count as no stall.
                        val stall = rc.optString("stalled").takeIf { it.isNotEmpty() && it != "null" }
                        BridgeService.log("Root call: microphone ${rc.optString("way")} (${rc.optString("firstMic").take(60)}), ${levels.size} uplink checks${levels.lastOrNull()?.let { ", last $it" } ?: ""}${stall?.let { "; stopped: $it" } ?: ""}")
                        // The key carries the current time, so every call is filed as its own
                        // report rather than sharing one key.
                        bridge.reports.report(
                            "audio_research", JSONObject().put("from", "root_call").put("call", rc)
                                .put("android", Build.VERSION.SDK_INT).put("engine_version", bridge.engineVersion),
                            "root_call/${System.currentTimeMillis()}", 0L, 4
                        )
                    }
                    // Reported once the far end's level was measured at two call volumes or more.
                    info.optJSONObject("downlinkByVolume")?.let { by ->
                        BridgeService.log("Far end's level in the capture by call volume: $by")
                        // Counts only volumes with a positive level. {"3":12,"5":0,"7":9} has two
                        // and is reported, while {"3":12} is only logged.
                        if (by.keys().asSequence().filter { by.optInt(it) > 0 }.toList().size >= 2) {
                            bridge.reports.report(
                                "audio_research", JSONObject().put("from", "downlink_volume")
                                    .put("levels", by)
                                    .put("max_volume", runCatching {
                                        // Wrapped in runCatching so that a failure to read the
                                        // maximum records -1 instead of dropping the whole report.
                                        bridge.getSystemService(AudioManager::class.java).getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)
                                    }.getOrDefault(-1))
                                    .put("kept_up", Build.MANUFACTURER.equals("Google", ignoreCase = true))
                                    .put("engine", bridge.audioStartInfo ?: JSONObject.NULL)
                                    .put("android", Build.VERSION.SDK_INT).put("engine_version", bridge.engineVersion),
                                "downlink_volume"
                            )
                        }
                    }
                    // Everything below applies only to calls whose record carries an "inject"
                    // entry.
                    if (info.has("inject")) {
                        // Read before askHeard runs, so the unproven-call report depends on the
                        // value held before this call's question.
                        val asked = bridge.heardCall
                        // Each paired frame counts as 20 ms. For example, 150 frames give 3,000
                        // ms, logged as "3 s"; the division truncates, so 2,999 ms logs as 2 s.
                        val sentMs = bridge.lastPairedFrames * 20L
                        BridgeService.log("Call audio into the call: $info; ${sentMs / 1000} s came from the paired device")
                        // Skipped for mixed calls. A null from injectProblem means no problem, and
                        // the report key includes the problem, so each distinct problem gets its
                        // own report.
                        if (!bridge.mixedCall) Trace.injectProblem(info, sentMs)?.let { problem ->
                            BridgeService.log("The paired device's voice may not have reached the call ($problem)")
                            bridge.reports.report(
                                "audio_research", JSONObject().put("from", "inject_trace").put("problem", problem)
                                    .put("trace", info).put("paired_ms", sentMs)
                                    .put("platform", bridge.peers[bridge.client.audioSlot]?.platform ?: "unknown")
                                    .put("mute_mic", bridge.prefs.prefs.getBoolean("mute_mic", true))
                                    .put("engine", bridge.audioStartInfo ?: JSONObject.NULL)
                                    .put("engine_version", bridge.engineVersion),
                                "inject/$problem"
                            )
                        }
                        bridge.askHeard(info)
                        if (asked) bridge.reportUnprovenCall(info)
                    }
                }
            }
            "syslog" -> {
                // A missing "since" reads as 0 and is always ignored.
                val since = ev.optLong("since")
                // Handled only when it answers the request still on record.
                if (since > 0L && since == bridge.reports.prefs.getLong("syslog_since", 0L)) {
                    // Cleared first, so a second answer carrying the same "since" no longer
                    // matches and is dropped.
                    bridge.reports.setSystemLogSince(0)
                    val lines = ev.optJSONArray("lines")
                    // Lines that may be about a person stay on this phone.
                    val kept = (0 until (lines?.length() ?: 0)).mapNotNull { lines?.optString(it) }
                        .filterNot { AutoReports.ABOUT_A_PERSON.containsMatchIn(it) }
                    // Filtering comes before trimming. For example, 300 lines with 40 filtered out
                    // leave 260, of which the last 120 are kept.
                    val log = JSONArray(kept.takeLast(120))
                    BridgeService.log("System log since the engine was lost: ${log.length()} lines")
                    // The match runs on the trimmed lines only, so a restart logged earlier than
                    // those 120 lines is not seen.
                    val otherClient = (0 until log.length()).map { log.optString(it) }
                        .any { it.endsWith(SystemLogFilter.ANOTHER_CLIENT) || it.contains("adbd restarting in TCP mode") }
                    if (otherClient) {
                        BridgeService.log("Another app using Wireless debugging restarted it; that ends call audio")
                        // At most one notice per 24 hours. With lastOtherAdbNotice still at 0, the
                        // first detection always shows it.
                        if (System.currentTimeMillis() - bridge.lastOtherAdbNotice > 24 * 3_600_000L) {
                            bridge.lastOtherAdbNotice = System.currentTimeMillis()
                            PairingNotifier.notice(
                                bridge, R.string.other_adb_app_title, R.string.other_adb_app_text, null, 11
                            )
                        }
                    }
                    // lost_at is the request time plus 60,000 ms. The key is the request time, so
                    // each loss gets one report.
                    bridge.reports.report(
                        "engine_lost_system_log", JSONObject()
                            .put("lost_at", since + 60000)
                            .put("lines", log.length())
                            .put("other_adb_client", otherClient)
                            .put("log", log),
                        since.toString()
                    )
                }
            }
            "tether" -> bridge.hotspotAnswered(ev.optString("reason"), ev.optBoolean("on"), ev.optBoolean("ok"))
            "diag" -> {
                // A missing result is stored as an empty object, which has neither "uid" nor
                // "test" and goes through the probe path.
                val r = ev.optJSONObject("result") ?: JSONObject()
                // A result carrying "uid" replaces every earlier one that has it. The list then
                // drops its oldest entries until at most 50 remain.
                synchronized(BridgeService.DIAG) {
                    if (r.has("uid")) BridgeService.DIAG.removeAll { it.has("uid") }
                    BridgeService.DIAG.addLast(r)
                    while (BridgeService.DIAG.size > 50) BridgeService.DIAG.removeFirst()
                }
                // Test results only end the running test and start the next one, skipping the
                // probe handling and maybeResearch below.
                if (r.has("test")) {
                    val db = if (r.has("rmsDb")) " (${r.optDouble("rmsDb")} dB)" else ""
                    BridgeService.log("Test ${r.optString("test")} · ${r.optString("method")}: ${r.optString("result")}$db")
                    bridge.testRunning = false
                    bridge.nextTest()
                    return
                }
                BridgeService.log("Engine probe: ${r.optString("device")}, interceptable=${r.opt("interceptable")}")
                // opt() returns the raw value, so only a Boolean true counts as interceptable.
                // rootIncall counts on any API level, while the other two count only from API 31
                // (S).
                val works = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                    (r.optBoolean("telephonyOutput") || r.opt("interceptable") == true)) ||
                    r.optBoolean("rootIncall")
                // Filed only when the probe ran the forwarding check and reported no telephony
                // output, under a fixed key with seven days in milliseconds.
                if (r.has("forwardingCheck") && !r.optBoolean("telephonyOutput")) bridge.reports.report(
                    "audio_research",
                    JSONObject().put("from", "samsung_probe").put("probe", r)
                        .put("engine_version", bridge.engineVersion)
                        .put("uplink", bridge.prefs.uplink ?: JSONObject.NULL),
                    "samsung_probe/170/${bridge.engineVersion}", 7L * 24 * 3_600_000
                )
                // An "ok" verdict is never touched here. When the probe works, "unlikely" is
                // cleared to null. When it fails, any verdict other than "none" or "unlikely" is
                // replaced. For example, null with no stale verdict becomes "unlikely" and
                // tellUplinkMissing runs.
                if (bridge.prefs.uplink != "ok") {
                    if (works && bridge.prefs.uplink == "unlikely") bridge.prefs.uplink = null
                    else if (!works && bridge.prefs.uplink != "none" && bridge.prefs.uplink != "unlikely") {
                        // A verdict kept from an earlier engine stands again when this engine finds no way in either.
                        val kept = bridge.staleUplink
                        if (kept != null) {
                            bridge.staleUplink = null
                            bridge.prefs.uplink = kept
                            // The engine version is recorded alongside the verdict, whether that
                            // is the restored one or the new "unlikely".
                            bridge.prefs.prefs.edit().putInt("uplink_engine", bridge.engineVersion).apply()
                            BridgeService.log("This build's engine finds no way into calls either; the earlier verdict stands")
                        } else {
                            bridge.prefs.uplink = "unlikely"
                            bridge.prefs.prefs.edit().putInt("uplink_engine", bridge.engineVersion).apply()
                            BridgeService.log(
                                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.R)
                                    "Android 11: no call audio for the paired device while the phone is locked"
                                else
                                    "No way into calls on this phone (no TELEPHONY output, interceptable=${r.opt("interceptable")}): the far end won't hear the paired device"
                            )
                            bridge.tellUplinkMissing(JSONObject().put("from", "probe").put("probe", r))
                        }
                    }
                }
                // Runs after every probe result, whatever the verdict, but never after a test
                // result.
                bridge.maybeResearch()
            }
            "research" -> {
                val ap = ev.optJSONObject("result") ?: JSONObject()
                // Clears the pending flag and stores a fixed build number under "research_build".
                bridge.researchPending = false
                bridge.prefs.prefs.edit().putInt("research_build", 170).apply()
                synchronized(BridgeService.DIAG) {
                    BridgeService.DIAG.removeAll { it.optString("test") == "research" }
                    // The result is copied through its JSON text, so adding "test" changes only
                    // the copy and the report below sends the result as it arrived. Only one
                    // research entry is kept.
                    BridgeService.DIAG.addLast(JSONObject(ap.toString()).put("test", "research"))
                    while (BridgeService.DIAG.size > 50) BridgeService.DIAG.removeFirst()
                }
                val err = ap.optString("error").takeIf { it.isNotEmpty() }
                if (err != null) BridgeService.log("Audio research failed: $err")
                val apps = ap.optJSONArray("apps")
                BridgeService.log("Audio research: ${apps?.length() ?: 0} multi-device apps (${(0 until (apps?.length() ?: 0)).joinToString(", ") { apps?.optJSONObject(it)?.optString("pkg").orEmpty() }}), ${ap.optJSONArray("audio_policy")?.length() ?: 0} audio policy lines")
                // Manual runs get a timestamped key with 0, so each is filed. Automatic runs share
                // one fixed key with seven days in milliseconds.
                if (bridge.researchManual) bridge.reports.report("audio_research", ap, "manual-${System.currentTimeMillis()}", 0L)
                else bridge.reports.report("audio_research", ap, "v170", 7L * 24 * 3_600_000)
            }
            "upgrade" -> {
                BridgeService.log("Engine from build ${bridge.engineVersion} on starting this build's engine: ${if (ev.optBoolean("ok")) "started" else "not started: " + ev.optString("reason")}")
                // The outdated engine is replaced only when starting this build's engine failed.
                if (!ev.optBoolean("ok")) bridge.replaceOutdatedEngine()
            }
            "sms_done" -> {
                val op = ev.optString("op")
                val verb = if (op == "sms_delete") "deleted" else "marked read"
                val n = ev.optInt("count")
                BridgeService.log("Texts $verb on this phone: $n${ev.optString("error").takeIf { it.isNotEmpty() }?.let { " ($it)" } ?: ""}")
                // Only for deletions, and only when deleteBy is set. "android" is true when at
                // least one text was deleted. The ids array defaults to empty when absent.
                if (op == "sms_delete") bridge.deleteBy?.let { bridge.client.send(it, JSONObject().put("t", "sms_deleted")
                    .put("ids", ev.optJSONArray("ids") ?: JSONArray()).put("android", n > 0), false) }
            }
            "appop" -> BridgeService.log(
                "${if (ev.optString("op") == "WRITE_SMS") "Deleting texts for paired phones"
                    else "Per-call control"} (${ev.optString("op")}): ${if (ev.optBoolean("ok")) "allowed"
                    else "not allowed on this phone"}"
            )
            "notif_listener" -> BridgeService.log("Marking texts read in this phone's messaging app (notification access): ${if (ev.optBoolean("ok")) "allowed" else "not allowed on this phone"}")
            "clip" -> {
                // Text is capped at 10,000 characters. Empty text sends nothing, and only
                // connected watchers that are not on Bluetooth receive it.
                val text = ev.optString("text").take(10_000)
                if (text.isNotEmpty()) bridge.clipWatchers.forEach { if (bridge.client.isConnected(it) && !bridge.client.isBluetooth(it)) try {
                    bridge.client.send(it, JSONObject().put("t", "clipboard").put("text", text), false)
                } catch (_: Throwable) {
                    // A watcher that can't be reached is skipped.
                } }
            }
            "ussd" -> bridge.ussdWaiting.remove(ev.optLong("id"))?.invoke(ev.optInt("code"), ev.optString("text"))
            "hotspot" -> {
                // Empty strings are stored as null, so unset and empty read the same.
                bridge.hotspotSsid = ev.optString("ssid").takeIf { it.isNotEmpty() }
                bridge.wifiSsid = ev.optString("wifi").takeIf { it.isNotEmpty() }
            }
            "precise" -> {
                val fg = ev.optInt("fg")
                BridgeService.log("Precise call state $fg")
                // Only the move from dialing to a foreground state of 1 acts; other values are
                // only logged. talkFrom is set only for a tracked call and only once.
                if (bridge.callState == "dialing" && fg == 1) {
                    bridge.callState = "active"
                    val tracker = bridge.tracker
                    val now = System.currentTimeMillis()
                    if (tracker.call != 0L && tracker.talkFrom == 0L) tracker.talkFrom = now
                    BridgeService.log("Far end answered")
                    bridge.sendCall()
                    bridge.aiAutoRecord()
                }
            }
            "error" -> {
                BridgeService.log("Engine error: " + ev.optString("msg"))
                // Goes to the owner, or to the audio slot when there is no owner. Audio stops
                // after the message is sent.
                bridge.client.send(
                    bridge.owner ?: bridge.client.audioSlot,
                    JSONObject(mapOf("t" to "error", "code" to "engine", "msg" to ev.optString("msg"))),
                    false
                )
                bridge.stopAudio()
            }
        }
    }

    /**
     * Picks the work by kind. None of the branches returns a result.
     */
    override fun run() {
        when (kind) {
            0 -> {
                // Only connected watchers receive the payload, and a send that throws skips that
                // watcher without stopping the loop.
                service.proxyWatchers.forEach {
                    if (service.client.isConnected(it)) try {
                        service.client.send(it, payload, false)
                    } catch (_: Throwable) {
                        // A watcher that can't be reached is skipped.
                    }
                }
                for (main in service.client.mains()) {
                    val peer = service.peers[main]
                    // The proxy state goes only to main peers that support proxy and whose
                    // recorded use differs from the current one, so unchanged peers get nothing.
                    if (peer != null && peer.features?.contains("proxy") == true && service.proxyUsing[main] != service.proxyUsingOf(main)) {
                        service.sendProxyState(main)
                    }
                }
            }
            1 -> handleEvent()
            // Re-posts the same payload as kind 3 on the service's bridge executor, so the check
            // itself runs there.
            2 -> service.bridge.execute(BridgeServiceEventTask(service, payload, 3))
            3 -> {
                // Reconnected means the pending system-log request is cleared. Otherwise the
                // payload itself is marked unrecovered, given the call-audio lines from the log,
                // and reported under "lost".
                val connected = service.engine.connected
                BridgeService.log(if (connected) "Engine back after its loss" else "Engine still lost 90 s later")
                if (connected) {
                    service.reports.setSystemLogSince(0)
                } else {
                    payload.put("recovered", false).put("log", SecondPhone.callAudioLines(Trace.logLines()))
                    service.reports.report("engine_lost", payload, "lost")
                }
            }
            // Sent without choosing a peer, unlike every other send in this task.
            4 -> service.client.send(payload)
            else -> for (main in service.client.mains()) {
                if (service.heldAware(main)) service.client.send(main, payload, false)
            }
        }
    }
}
