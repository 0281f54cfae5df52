package app.zenvavan.android.proxy

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * A small local proxy: listens on the configured ports and relays each client connection to its
 * destination, dialled directly or through a local SOCKS5 upstream, counting traffic per client.
 */
class ProxyServer(
    val config: Config,
    private val acceptsOn: (String) -> Unit,
    private val log: (String) -> Unit,
) {
    data class Config(
        val httpPort: Int?,
        val socksPort: Int?,
        val user: String?,
        val password: String?,
        val upstreamPort: Int?,
    ) {
        val auth get() = user != null && password != null
    }

    class Client(val address: String) {
        val up = AtomicLong()
        val down = AtomicLong()
        val open = AtomicInteger()
        @Volatile var lastSeen = System.currentTimeMillis()
    }

    val up = AtomicLong()
    val down = AtomicLong()
    val open = AtomicInteger()
    val clients = ConcurrentHashMap<String, Client>()
    /** Proxy ports that could not be opened. */
    val failedPorts = mutableListOf<Int>()

    private val pool = Executors.newCachedThreadPool { Thread(it, "bridge-proxy").apply { isDaemon = true } }
    private val servers = mutableListOf<ServerSocket>()
    private val sockets: MutableSet<Socket> = ConcurrentHashMap.newKeySet()
    @Volatile private var stopped = false

    private fun count(client: Client, toUpstream: Long = 0, toClient: Long = 0) {
        if (toUpstream > 0) { up.addAndGet(toUpstream); client.up.addAndGet(toUpstream) }; if (toClient > 0) { down.addAndGet(toClient); client.down.addAndGet(toClient) }; client.lastSeen = System.currentTimeMillis()
    }

    /** Open a serving socket on all addresses; collects any failure into [failedPorts]. */
    private fun listen(port: Int, handler: (Socket, String) -> Unit) {
        runCatching {
            ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress(port), 64) }
        }.onSuccess { s ->
            servers += s
            pool.execute { while (!stopped) try { val c = s.accept(); pool.execute { handler(c, plain(c.inetAddress)) } } catch (e: IOException) { if (stopped) return@execute } }
        }.onFailure {
            log("Proxy: port $port could not be opened (${it.message})")
            synchronized(failedPorts) { failedPorts += port }
        }
    }

    /** Value of the named header in [headers], or null when it is absent. */
    private fun header(name: String, headers: ArrayList<String>): String? =
        headers.firstOrNull { it.startsWith("$name:", ignoreCase = true) }?.let { it.substringAfter(':').trim() }

    /** Dial the destination — directly, or through the local SOCKS5 upstream port. */
    private fun connectOut(port: Int, host: String): Socket? = runCatching {
        val s = if (config.upstreamPort != null) Socket(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", config.upstreamPort!!))) else Socket()
        if (config.upstreamPort != null) s.connect(InetSocketAddress.createUnresolved(host, port), 15000)  // remote resolves
        else s.connect(InetSocketAddress(host, port), 15000)
        s.tcpNoDelay = true; s
    }.getOrNull()

    /** Textual address without zone id; IPv4-mapped IPv6 addresses are shown as plain IPv4. */
    private fun plain(address: InetAddress): String {
        val b = address.address
        if (b.size == 16 && b.take(10).all { it == 0.toByte() } && b[10] == (-1).toByte() && b[11] == (-1).toByte())
            return InetAddress.getByAddress(b.copyOfRange(12, 16)).hostAddress ?: ""
        return address.hostAddress?.substringBefore('%') ?: ""
    }

    /** Read a zero-terminated string of at most 255 bytes. */
    private fun readZeroTerminated(input: DataInputStream): String {
        val buf = ByteArrayOutputStream()
        while (buf.size() < 255) {
            val b = input.read()
            if (b <= 0) break
            buf.write(b)
        }
        return buf.toString()
    }

    private fun readSocksAddress(input: DataInputStream): String? = when (input.read()) {
        1 -> { val b = ByteArray(4); input.readFully(b); plain(InetAddress.getByAddress(b)) }
        3 -> { val b = ByteArray(input.read()); input.readFully(b); b.toString(Charsets.UTF_8) }
        4 -> { val b = ByteArray(16); input.readFully(b); plain(InetAddress.getByAddress(b)) }
        else -> null
    }

    private fun socks5Reply(code: Int, addr: InetAddress, port: Int): ByteArray {
        val a = (addr as? Inet4Address)?.address ?: (addr as? Inet6Address)?.address ?: ByteArray(4)
        return byteArrayOf(5, code.toByte(), 0, if (a.size == 16) 4 else 1) + a + byteArrayOf((port shr 8).toByte(), port.toByte())
    }

    // ── shared relay ──

    private fun relay(client: Socket, input: FilterInputStream, output: OutputStream, remote: Socket, c: Client) {
        sockets += remote
        val lastActivity = AtomicLong(System.currentTimeMillis())
        client.soTimeout = 30_000; remote.soTimeout = 30_000
        val back = pool.submit {
            runCatching { copy(remote.getInputStream(), output, lastActivity) { count(c, toClient = it) } }
            runCatching { client.shutdownOutput() }   // half-close: the remote said it's done, the client's side lives on
        }
        try {
            copy(input, remote.getOutputStream(), lastActivity) { count(c, toUpstream = it) }
            runCatching { remote.shutdownOutput() }
            runCatching { back.get() }
        } finally {
            sockets -= remote; runCatching { remote.close() }
        }
    }

    /** Copy until EOF, tolerating read timeouts — only 10 min of total silence ends the copy. */
    private fun copy(input: InputStream, output: OutputStream, lastActivity: AtomicLong, count: (Long) -> Unit) {
        val buf = ByteArray(32 * 1024)
        try {
            while (!stopped) {
                val n = try { input.read(buf) } catch (e: SocketTimeoutException) {
                    if (System.currentTimeMillis() - lastActivity.get() > 600_000) break   // 10 min of total silence
                    continue
                }
                if (n < 0) break
                output.write(buf, 0, n); output.flush(); lastActivity.set(System.currentTimeMillis()); count(n.toLong())
            }
        } catch (e: IOException) {
        }
    }
}
