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
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import app.zenvavan.android.BridgeServiceLambda168

/**
 * A small local proxy: listens on the configured ports and relays each client connection to its
 * destination, dialled directly or through a local SOCKS5 upstream, counting traffic per client.
 */
class ProxyServer(
    val config: Config,
    /** Whether a connection that arrived on this local address may be served. */
    private val acceptsOn: (InetAddress) -> Boolean,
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

    val pool = Executors.newCachedThreadPool { Thread(it, "bridge-proxy").apply { isDaemon = true } }
    val servers = mutableListOf<ServerSocket>()
    val sockets: MutableSet<Socket> = ConcurrentHashMap.newKeySet()
    @Volatile var stopped = false

    fun count(client: Client, toUpstream: Long = 0, toClient: Long = 0) {
        if (toUpstream > 0) { up.addAndGet(toUpstream); client.up.addAndGet(toUpstream) }; if (toClient > 0) { down.addAndGet(toClient); client.down.addAndGet(toClient) }; client.lastSeen = System.currentTimeMillis()
    }

    /** Open a serving socket on all addresses; collects any failure into [failedPorts]. */
    fun listen(port: Int, handler: (Socket, String) -> Unit) {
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

    fun socks5Reply(code: Int, addr: InetAddress, port: Int): ByteArray {
        val a = (addr as? Inet4Address)?.address ?: (addr as? Inet6Address)?.address ?: ByteArray(4)
        return byteArrayOf(5, code.toByte(), 0, if (a.size == 16) 4 else 1) + a + byteArrayOf((port shr 8).toByte(), port.toByte())
    }

    // ── serving ──

    /**
     * Runs one client connection: refuses it when it did not arrive on an accepted local address,
     * counts it as open for the client's address while [serve] runs, and closes it afterwards.
     */
    private fun session(socket: Socket, address: String, serve: (Client) -> Unit) {
        sockets += socket
        val c = clients.getOrPut(address) { Client(address) }
        try {
            if (stopped || !acceptsOn(socket.localAddress)) return
            open.incrementAndGet(); c.open.incrementAndGet()
            try { serve(c) } finally { open.decrementAndGet(); c.open.decrementAndGet() }
        } catch (e: IOException) {
        } finally {
            sockets -= socket; runCatching { socket.close() }
        }
    }

    /** Read one header line (up to CRLF or LF) as ISO-8859-1; null at end of stream or past 8 KB. */
    private fun readLine(input: InputStream): String? {
        val buf = ByteArrayOutputStream()
        while (true) {
            val b = input.read()
            if (b < 0) return if (buf.size() == 0) null else buf.toString(Charsets.ISO_8859_1.name())
            if (b == '\n'.code) return buf.toString(Charsets.ISO_8859_1.name()).trimEnd('\r')
            if (buf.size() >= 8192) return null
            buf.write(b)
        }
    }

    private fun answer(output: OutputStream, status: String, headers: String = "", body: String = "") {
        val bytes = body.toByteArray(Charsets.UTF_8)
        output.write(("HTTP/1.1 $status\r\n$headers" + "Content-Length: ${bytes.size}\r\nConnection: close\r\n\r\n").toByteArray(Charsets.ISO_8859_1))
        output.write(bytes); output.flush()
    }

    /** Whether the Basic credentials in [value] (a Proxy-Authorization header) are the configured ones. */
    private fun authorized(value: String?): Boolean {
        if (!config.auth) return true
        if (value == null || !value.startsWith("Basic ", ignoreCase = true)) return false
        val given = runCatching { String(java.util.Base64.getDecoder().decode(value.substring(6).trim()), Charsets.UTF_8) }.getOrNull()
        return given == "${config.user}:${config.password}"
    }

    /**
     * HTTP proxy: CONNECT tunnels, plain http:// requests forwarded one per connection, and the PAC
     * file at /proxy.pac (served without credentials, since a system fetching it cannot give any).
     */
    fun serveHttp(socket: Socket, address: String) = session(socket, address) { c ->
        val input = java.io.BufferedInputStream(socket.getInputStream())
        val output = socket.getOutputStream()
        val first = readLine(input) ?: return@session
        val parts = first.split(' ')
        if (parts.size < 3) { answer(output, "400 Bad Request"); return@session }
        val (method, target) = parts
        val headers = ArrayList<String>()
        while (true) {
            val line = readLine(input) ?: return@session
            if (line.isEmpty()) break
            headers += line
        }
        if (target.startsWith("/")) {
            if (target == "/proxy.pac" && config.httpPort != null) {
                val here = plain(socket.localAddress)
                val host = if (here.contains(':')) "[$here]" else here
                answer(output, "200 OK", "Content-Type: application/x-ns-proxy-autoconfig\r\n",
                    "function FindProxyForURL(url, host) {\n  return \"PROXY $host:${config.httpPort}; DIRECT\";\n}\n")
            } else answer(output, "404 Not Found")
            return@session
        }
        if (!authorized(header("Proxy-Authorization", headers))) {
            answer(output, "407 Proxy Authentication Required", "Proxy-Authenticate: Basic realm=\"Zenvavan\"\r\n")
            return@session
        }
        if (method.equals("CONNECT", ignoreCase = true)) {
            val host = target.substringBeforeLast(':').removePrefix("[").removeSuffix("]")
            val port = target.substringAfterLast(':', "443").toIntOrNull() ?: 443
            val remote = connectOut(port, host) ?: run { answer(output, "502 Bad Gateway"); return@session }
            output.write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray(Charsets.ISO_8859_1)); output.flush()
            relay(socket, input, output, remote, c)
            return@session
        }
        val url = runCatching { java.net.URI(target) }.getOrNull()
        val host = url?.host
        if (url == null || host == null || !url.scheme.equals("http", ignoreCase = true)) {
            answer(output, "400 Bad Request"); return@session
        }
        val port = if (url.port > 0) url.port else 80
        val remote = connectOut(port, host) ?: run { answer(output, "502 Bad Gateway"); return@session }
        // The request goes on in origin form, without the proxy's own headers, and the connection
        // ends with the answer.
        val path = (url.rawPath ?: "").ifEmpty { "/" } + (url.rawQuery?.let { "?$it" } ?: "")
        val head = StringBuilder("$method $path ${parts[2]}\r\n")
        for (h in headers) {
            val name = h.substringBefore(':').trim()
            if (name.startsWith("Proxy-", ignoreCase = true) || name.equals("Connection", ignoreCase = true) ||
                name.equals("Keep-Alive", ignoreCase = true)) continue
            head.append(h).append("\r\n")
        }
        head.append("Connection: close\r\n\r\n")
        val bytes = head.toString().toByteArray(Charsets.ISO_8859_1)
        runCatching { remote.getOutputStream().write(bytes) }.onFailure { runCatching { remote.close() }; return@session }
        count(c, toUpstream = bytes.size.toLong())
        relay(socket, input, output, remote, c)
    }

    /** SOCKS5 (RFC 1928) with user/password (RFC 1929) when auth is on: CONNECT and UDP ASSOCIATE. */
    fun serveSocks(socket: Socket, address: String) = session(socket, address) { c ->
        val input = java.io.BufferedInputStream(socket.getInputStream())
        val data = DataInputStream(input)
        val output = socket.getOutputStream()
        if (data.read() != 5) return@session
        val methods = ByteArray(data.readUnsignedByte()).also { data.readFully(it) }
        val method = if (config.auth) 2 else 0
        if (methods.none { it.toInt() == method }) { output.write(byteArrayOf(5, 0xFF.toByte())); output.flush(); return@session }
        output.write(byteArrayOf(5, method.toByte())); output.flush()
        if (config.auth) {
            if (data.read() != 1) return@session
            val user = ByteArray(data.readUnsignedByte()).also { data.readFully(it) }.toString(Charsets.UTF_8)
            val password = ByteArray(data.readUnsignedByte()).also { data.readFully(it) }.toString(Charsets.UTF_8)
            val ok = user == config.user && password == config.password
            output.write(byteArrayOf(1, if (ok) 0 else 1)); output.flush()
            if (!ok) return@session
        }
        if (data.read() != 5) return@session
        val command = data.read()
        data.read()
        val host = readSocksAddress(data)
        val port = data.readUnsignedShort()
        val unspecified = InetAddress.getByAddress(ByteArray(4))
        if (host == null) { output.write(socks5Reply(8, unspecified, 0)); output.flush(); return@session }
        when (command) {
            1 -> {
                val remote = connectOut(port, host)
                if (remote == null) { output.write(socks5Reply(5, unspecified, 0)); output.flush(); return@session }
                output.write(socks5Reply(0, remote.localAddress, remote.localPort)); output.flush()
                relay(socket, input, output, remote, c)
            }
            3 -> associate(socket, input, output, c)
            else -> { output.write(socks5Reply(7, unspecified, 0)); output.flush() }
        }
    }

    /**
     * UDP ASSOCIATE: a relay socket on the address the client reached, and a socket toward the
     * destinations. Datagrams from the client lose their SOCKS header and go out; answers come back
     * with one (BridgeServiceLambda168). The association lasts as long as the TCP connection.
     */
    private fun associate(socket: Socket, input: InputStream, output: OutputStream, c: Client) {
        val relay = DatagramSocket(InetSocketAddress(socket.localAddress, 0))
        val remote = DatagramSocket()
        val clientAddress = AtomicReference<InetSocketAddress?>(null)
        try {
            output.write(socks5Reply(0, socket.localAddress, relay.localPort)); output.flush()
            pool.execute(BridgeServiceLambda168(remote, this, clientAddress, c, relay, 6))
            pool.execute {
                val buffer = ByteArray(65535)
                while (!relay.isClosed) {
                    val packet = DatagramPacket(buffer, buffer.size)
                    if (runCatching { relay.receive(packet) }.isFailure) break
                    // Only the client that opened the association may use it.
                    if (packet.address != socket.inetAddress) continue
                    clientAddress.set(InetSocketAddress(packet.address, packet.port))
                    val datagram = DataInputStream(java.io.ByteArrayInputStream(packet.data, packet.offset, packet.length))
                    val target = runCatching {
                        datagram.readUnsignedShort()
                        // Fragments are not supported, so a fragmented datagram is dropped.
                        if (datagram.read() != 0) null
                        else readSocksAddress(datagram)?.let { h -> InetSocketAddress(h, datagram.readUnsignedShort()) }
                    }.getOrNull() ?: continue
                    val payload = ByteArray(datagram.available()).also { datagram.readFully(it) }
                    runCatching { remote.send(DatagramPacket(payload, payload.size, target)) }
                    count(c, toUpstream = payload.size.toLong())
                }
            }
            // The TCP connection only holds the association open.
            while (!stopped && input.read() >= 0) Unit
        } catch (e: IOException) {
        } finally {
            relay.close(); remote.close()
        }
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
