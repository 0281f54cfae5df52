/*
 * Handles unlock, screen on/off and every other action it receives, which it treats as a hotspot
 * state change, by updating shared fields on the BridgeService. On unlock it may start the engine,
 * then clears lostWhileLocked. Hotspot changes set hotspotOn, stamp lastNetworkChange, refresh
 * network names and redeclare state on the io executor.
 */
package app.zenvavan.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock

/**
 * Receiver for screen/lock changes and for hotspot state.
 */
class ScreenReceiver(
    private val bridge: BridgeService
) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            Intent.ACTION_USER_PRESENT -> {
                // Unlocked: start the engine if it isn't connected, wireless adb is paired or root
                // is ready, and Shizuku isn't ready.
                BridgeService.log("Phone unlocked")
                if (!bridge.engine.connected &&
                    (bridge.wireless.paired || bridge.rootReady) &&
                    bridge.shizuku.state() != ShizukuEngine.State.READY) {
                    if (bridge.lostWhileLocked) {
                        BridgeService.log("Engine was lost while locked; starting it now that the phone is unlocked")
                    }
                    // startEngine runs on the adb executor, so the broadcast callback returns
                    // without waiting for it.
                    bridge.adb.execute { bridge.startEngine() }
                }
                // Cleared on every unlock, whether or not the engine was started.
                bridge.lostWhileLocked = false
            }
            Intent.ACTION_SCREEN_OFF -> BridgeService.log("Screen off")
            Intent.ACTION_SCREEN_ON -> BridgeService.log("Screen on")
            else -> {
                // Hotspot state: 13 = enabled, 11 = disabled; other states leave it unchanged.
                val state = intent.getIntExtra("wifi_state", -1)
                // True for the sticky replay delivered when the receiver is registered. That
                // replay still sets hotspotOn but is not logged and does not count as a network
                // change.
                val wasCold = isInitialStickyBroadcast
                bridge.hotspotOn = when (state) {
                    13 -> { if (!wasCold) BridgeService.log("Hotspot on"); true }
                    11 -> { if (!wasCold) BridgeService.log("Hotspot off"); false }
                    else -> bridge.hotspotOn
                }
                if (!wasCold) bridge.lastNetworkChange = SystemClock.elapsedRealtime()
                bridge.refreshNetworkNames(true)
                bridge.io.execute { bridge.redeclareState() }
            }
        }
    }
}
