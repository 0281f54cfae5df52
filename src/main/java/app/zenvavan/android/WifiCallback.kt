/*
 * Stamps lastNetworkChange and refreshes network names on every Wi-Fi change. On connect it also
 * reconnects wireless adb on the adb executor and schedules a wireless retry after five seconds
 * and a network redeclaration after three on the ticker.
 */
package app.zenvavan.android

import android.net.ConnectivityManager
import android.net.Network
import android.os.SystemClock

import java.util.concurrent.TimeUnit

/**
 * Wi-Fi network callback: records each change and refreshes the network names.
 */
class WifiCallback(private val bridge: BridgeService) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        bridge.lastNetworkChange = SystemClock.elapsedRealtime()
        BridgeService.log("Wi-Fi connected")
        bridge.adb.execute { bridge.reconnectWireless() }
        bridge.ticker.schedule({ bridge.retryWireless() }, 5, TimeUnit.SECONDS)
        bridge.refreshNetworkNames(true)
        bridge.ticker.schedule({ bridge.redeclareNetwork() }, 3, TimeUnit.SECONDS)
    }

    override fun onLost(network: Network) {
        bridge.lastNetworkChange = SystemClock.elapsedRealtime()
        BridgeService.log("Wi-Fi lost")
        // Loss triggers no reconnect or redeclaration, only the timestamp and name refresh.
        bridge.refreshNetworkNames(true)
    }
}
