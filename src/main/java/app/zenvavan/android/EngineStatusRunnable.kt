/*
 * Applies engine connection changes and client sends to the shared BridgeService state.
 * ClientSendRunnable forwards a JSON payload to the client, either to every client or over a copy
 * of the slot list taken under that list's lock. EngineStatusRunnable handles one engine up or
 * down event. It logs the event, resets the engine fields and tells the client, and stops audio on
 * loss. An unexpected loss gets a delayed report. On connect it re-sends watchers, permission
 * requests and call handling to the engine.
 */
package app.zenvavan.android

import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.ComponentName
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock

import app.zenvavan.android.adb.PairingNotifier
import app.zenvavan.android.global.R

import java.util.concurrent.TimeUnit

import org.json.JSONObject

// Hands a message to the client: filtered over a snapshot of its slots, or sent as is.
class ClientSendRunnable(private val filtered: Boolean, private val service: BridgeService, private val payload: JSONObject?) : Runnable {
    /**
     * The payload must be non-null in both modes, since each branch dereferences it with !!.
     */
    override fun run() {
        if (filtered) {
            val client = service.client
            val json = payload!!
            // Copying the slots under the list's own lock lets sendFiltered walk a fixed list
            // while other code adds or removes slots.
            val targets = synchronized(client.slots) { client.slots.toList() }
            client.sendFiltered(targets, json)
        } else service.client.send(payload!!)
    }
}

// true  -> the engine came up
// false -> it went down
class EngineStatusRunnable(private val service: BridgeService, private val up: Boolean, private val payload: JSONObject?) : Runnable {
    override fun run() {
        // A missing or empty peer_check field is shown as old engine.
        BridgeService.log(if (up) "Engine connected (uid ${payload?.optInt("uid")}, link check: ${payload?.optString("peer_check").orEmpty().ifEmpty { "old engine" }})" else "Engine disconnected")
        if (up && payload?.has("pid") == true) {
            // upSec is wall-clock age from the started timestamp with integer division, so a start
            // 90 500 ms ago gives 90 s.
            val pid = payload.optInt("pid"); val upSec = (System.currentTimeMillis() - payload.optLong("started")) / 1000; val revives = payload.optInt("revives")
            BridgeService.log((if (pid == service.lastEnginePid) "Same engine as before (pid $pid, up $upSec s)" else "Engine pid $pid, up $upSec s") + if (revives > 0) "; it restarted this app's service $revives times, last: ${payload.optString("last_revive")}" else "")
            // The stored pid lets the next connect tell a reconnect of the same engine process
            // from a new one.
            service.lastEnginePid = pid
        }
        service.client.send("status", "engine" to up)
        service.refreshNotification()
        // On loss, the flag is cleared, the audio slot is told audio is off, and the Wi-Fi lock is
        // released and dropped.
        if (!up && service.audioOn) {
            service.audioOn = false
            service.client.send(service.client.audioSlot, JSONObject().put("t", "audio").put("on", false), false)
            service.wifiLock?.release(); service.wifiLock = null
        }
        // On loss the version becomes 0 and the root flag false. A connect payload without a
        // version also gives 0.
        service.engineVersion = if (up) payload?.optInt("version") ?: 0 else 0
        service.engineThroughRoot = up && payload?.optBoolean("root") == true
        // This runs on the io executor for both up and down. prepModem is called only when
        // developerOptionsSource returns a value.
        service.io.execute { service.wireless.developerOptionsSource()?.let { service.prepModem("on") } }
        if (service.engineThroughRoot) BridgeService.log("Engine runs with the Zenvavan Root app's root helper")
        // a "no way into the call" verdict recorded by another engine build is checked again by this one
        if (up && service.engineVersion == 170) {
            // When the engine reports version 170, this clears outdated-engine and upgrade
            // tracking and cancels notification id 18.
            service.outdatedSince = 0; service.upgradeAsked = 0; service.lastFinishNotice = 0
            (service.getSystemService(NotificationManager::class.java)) .cancel(18)
            // Only a stored none or unlikely verdict saved under a different engine version is
            // cleared. It is kept in staleUplink before uplink is set to null.
            if ((service.prefs.uplink == "none" || service.prefs.uplink == "unlikely") && service.prefs.prefs.getInt("uplink_engine", 0) != service.engineVersion) {
                BridgeService.log("The 'no way into the call' verdict came from engine build ${service.prefs.prefs.getInt("uplink_engine", 0)}; this build's engine checks again")
                service.staleUplink = service.prefs.uplink; service.prefs.uplink = null
            }
        }
        if (!up) service.researchPending = false
        if (up) {
            // re-instate persistent watchers after an engine restart
            if (service.clipWatchers.isNotEmpty()) service.engine.send("clip_watch", "on" to true)
            // engineUpAt is the start of the uptime measured on loss. The expected-end and USB
            // notice flags restart for the new session.
            service.engineUpAt = SystemClock.elapsedRealtime(); service.engineEndExpected = false; service.usbNoticeShown = false
            service.checkUsbNotice()
        } else {
            // an unexpected loss after at least 20 s of uptime is logged and reported
            val uptime = if (service.engineUpAt > 0) SystemClock.elapsedRealtime() - service.engineUpAt else 0L; service.engineUpAt = 0
            // A loss 25 s after connect with no expected end qualifies, while one at 19 s does
            // not.
            if (!service.engineEndExpected && uptime >= 20_000) {
                val now = SystemClock.elapsedRealtime()
                val detail = service.switches().put("uptime_s", uptime / 1000).put("in_call", service.callState != "idle")
                    .put("developer_options", service.wireless.developerOptionsSource() != null).put("developer_options_from", service.wireless.developerOptionsSource() ?: JSONObject.NULL)
                if (service.lastNetworkChange > 0) detail.put("since_network_change_s", (now - service.lastNetworkChange) / 1000)
                // A switch turned off by someone else within the last 10 minutes is attached to
                // the report and logged.
                if (service.switchedOffAt > 0 && now - service.switchedOffAt < 10 * 60_000) {
                    detail.put("switched_off", service.switchedOff).put("switched_off_s_before", (now - service.switchedOffAt) / 1000)
                    BridgeService.log("${service.switchedOff} was switched off by someone else ${(now - service.switchedOffAt) / 1000} s before")
                }
                // screen off or keyguard locked
                val locked = runCatching { !service.getSystemService(PowerManager::class.java).isInteractive || service.getSystemService(KeyguardManager::class.java).isKeyguardLocked }.getOrDefault(false)
                detail.put("locked", locked); detail.put("app_open", service.appOpen)
                if (!service.appOpen && service.appLeftAt > 0) detail.put("app_left_s", (System.currentTimeMillis() - service.appLeftAt) / 1000)
                // Hotspot is known only if switches() put it into the detail.
                BridgeService.log("Engine lost after ${uptime / 1000} s: USB debugging ${BridgeService.onOff(service.wireless.usbDebuggingOn)}, Wireless debugging ${BridgeService.onOff(service.wireless.wirelessDebuggingOn)}, Wi-Fi ${BridgeService.onOff(service.wireless.onWifi)}, hotspot ${if (detail.has("hotspot")) BridgeService.onOff(detail.optBoolean("hotspot")) else "unknown"}${if (locked) ", screen off or locked" else ""}")
                if (locked) {
                    // repeated losses while locked get a notice, at most once a day
                    val now = System.currentTimeMillis(); service.lostWhileLocked = true
                    // lockedLosses holds wall-clock times from the last 24 hours. Older entries
                    // are dropped before this loss is added.
                    service.lockedLosses.removeAll { now - it > 24L * 60 * 60_000 }; service.lockedLosses.add(now)
                    // Two locked losses 6 hours apart give size 2 and raise notice 17, unless one
                    // was raised in the previous 24 hours. A third soon after stays silent.
                    if (service.lockedLosses.size >= 2 && now - service.lastTrustNotice > 24L * 60 * 60_000) {
                        service.lastTrustNotice = now
                        BridgeService.log("Engine lost twice while locked: telling the user how to keep it (Always allow on this network)")
                        // One manufacturer gets its own notice text.
                        PairingNotifier.notice(service, R.string.keep_locked_title, if (Build.MANUFACTURER.equals("samsung", ignoreCase = true)) R.string.keep_locked_text_samsung else R.string.keep_locked_text, PairingNotifier.developerSettings(), 17)
                    }
                }
                // The system log is marked from one minute before the loss. The report is sent 90
                // s later on the ticker with the detail built now.
                service.reports.setSystemLogSince(System.currentTimeMillis() - 60_000); service.ticker.schedule({ service.reportEngineLoss(detail) }, 90, TimeUnit.SECONDS)
            }
            // The flag is reset on every loss, so an expected end covers only the disconnect it
            // was set for.
            service.engineEndExpected = false
        }
        if (up) {
            service.replaceOutdatedEngine()
            if (!service.engineThroughRoot && service.root.installed()) service.refreshRoot()
            service.swapToRoot("engine linked")
            service.engine.send("probe")
            // resume a system log capture started within the last 12 hours
            val since = service.reports.prefs.getLong("syslog_since", 0); if (since > 0) {
                // A start 11 hours old is re-sent to the engine, while one 13 hours old clears the
                // stored start.
                if (System.currentTimeMillis() - since < 12 * 60 * 60_000) service.engine.send("syslog", "since" to since)
                else service.reports.setSystemLogSince(0)
            }
            service.refreshNetworkNames(true)
            // Each missing permission or listener is asked of the engine on every connect while
            // the app does not see it in place.
            if (!service.calls.companionAllowed()) service.engine.send("appop", "op" to "MANAGE_ONGOING_CALLS")
            if (!service.sms.canWrite) service.engine.send("appop", "op" to "WRITE_SMS")
            if (SmsNotifications.instance == null) service.engine.send("notif_listener", "component" to ComponentName(service, SmsNotifications::class.java).flattenToString())
            service.getSystemService(NotificationManager::class.java).cancel(8)
        }
        // On loss, queued tests are dropped and the running flag is cleared.
        if (!up) { service.pendingTests.clear(); service.testRunning = false }
        // resume call handling when the engine comes up during a call
        if (up && service.callState != "idle") {
            if (service.callState == "dialing") service.engine.send("watch_call")
            // Audio restarts only for a bridged call that is active or dialing.
            if (service.bridged && (service.callState == "active" || service.callState == "dialing")) service.startAudio()
        }
    }
}
