/*
 * Finds the first non-VPN Wi-Fi network and its first IPv4 link address, gathers the remembered
 * peers inside that address's subnet and, with all, the sweep of its /24, then sends each a single
 * zero byte on UDP port 9 over a socket bound to that network. Job runs send and only ever clears
 * busy, in a finally, so a send that throws still releases it.
 */
package app.zenvavan.android

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.util.Log
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicBoolean

/** Sends a one-byte UDP packet to port 9 of the remembered peers on the Wi-Fi subnet, and on
 * request to every address of that subnet. */
class LanKnock(val context: Context) {
    companion object {
        /** The first Wi-Fi network that is not a VPN. */
        private fun wifi(system: ConnectivityManager): Network? = system.allNetworks.firstOrNull { network ->
            system.getNetworkCapabilities(network)?.let {
                it.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        && !it.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
            } == true
        }

        /** An IPv4 address's four bytes as one big-endian Int. */
        @JvmStatic
        fun toInt(address: ByteArray): Int = (address[0].toInt() and 0xFF shl 24) or
                (address[1].toInt() and 0xFF shl 16) or (address[2].toInt() and 0xFF shl 8) or
                (address[3].toInt() and 0xFF)
    }

    val prefs = context.getSharedPreferences("knock", Context.MODE_PRIVATE)
    val busy = AtomicBoolean(false)

    /** The remembered peer addresses, stored comma-separated. */
    fun known(): ArrayList<String> = (prefs.getString("peers", "") ?: "")
        .split(',').filterTo(ArrayList()) { it.isNotEmpty() }

    /** Knocks on the remembered peers in this phone's Wi-Fi subnet and, with [all], on every
     * address of the subnet (at most a /24); returns how many addresses were knocked on. */
    fun send(all: Boolean): Int {
        val system = context.getSystemService(ConnectivityManager::class.java) ?: return 0
        val network = wifi(system) ?: return 0
        val properties = system.getLinkProperties(network) ?: return 0
        // A network with no IPv4 address gets no knocks.
        val door = properties.linkAddresses.firstOrNull { it.address is Inet4Address } ?: return 0
        val mine = toInt(door.address.address)
        // The mask keeps the top prefixLength bits, so 24 gives -1 shl 8 = 0xFFFFFF00; prefixes 0
        // and 32 return 0.
        val subnet = when (door.prefixLength) {
            in 1..31 -> -1 shl (32 - door.prefixLength)
            else -> return 0
        }
        val targets = LinkedHashSet<Int>()
        // Remembered peers count only when they are in this phone's subnet.
        known().mapNotNull { runCatching { toInt(InetAddress.getByName(it).address) }.getOrNull() }
            .filter { it and subnet == mine and subnet }.forEach(targets::add)
        if (all) {
            // Subnets wider than a /24 are narrowed to this phone's /24.
            val limit = if (door.prefixLength < 24) -256 else subnet
            val network24 = mine and limit
            for (device in (network24 + 1) until (network24 or limit.inv())) targets.add(device)
        }
        // This phone's own address is never knocked on.
        targets.remove(mine)
        if (targets.isEmpty()) return 0
        DatagramSocket().use { socket ->
            val bias = byteArrayOf(0)
            // Binding sends the packets through Wi-Fi even when another network is the default; if
            // binding fails, the socket stays unbound.
            runCatching { network.bindSocket(socket) }
            for (device in targets) {
                val door = InetAddress.getByAddress(byteArrayOf(
                    (device ushr 24).toByte(), (device ushr 16).toByte(),
                    (device ushr 8).toByte(), device.toByte()))
                // A failed send to one address is ignored and the loop goes on.
                runCatching { socket.send(DatagramPacket(bias, bias.size,
                    InetSocketAddress(door, 9))) }
                // Paces the full sweep.
                if (all) Thread.sleep(4)
            }
        }
        // The count includes addresses whose send failed.
        return targets.size
    }

    /** Runs one knock and clears [busy] when done. */
    class Job(private val knock: LanKnock, private val all: Boolean) : () -> Unit {
        override fun invoke() {
            try {
                val doors = knock.send(all = all)
                if (all && doors > 0) Log.d("Zenvavan", "asked the Wi-Fi for $doors addresses")
            } catch (error: Throwable) {
                Log.d("Zenvavan", "knock failed: $error")
            } finally {
                knock.busy.set(false)
            }
        }
    }
}
