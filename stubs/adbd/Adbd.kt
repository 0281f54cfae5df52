/*
 * Stand-in for adbd's Wireless debugging side on the phone, a host program. While the Wireless
 * debugging setting (Settings.Global adb_wifi_enabled) is on, it offers its services by mDNS:
 * Robolectric's NsdManager shadow only records who discovers and resolves what, so this stand-in
 * answers those requests itself, with its ports on loopback.
 *   _adb-tls-connect._tcp  the adb protocol: CNXN, answered with STLS; TLS in which the client's
 *       certificate must carry a paired key; CNXN; then "shell:" streams (OPEN, OKAY, WRTE, CLSE)
 *       run by a small shell: echo, pm grant, and app_process, which runs <main>'s main(args) on a
 *       thread of this process (the class is already loaded here) as stubs/root does.
 *   _adb-tls-pairing._tcp  while "Pair device with pairing code" is open: the TLS handshake. Past
 *       it both sides would build the SPAKE2 password from the code and keying material exported
 *       from that TLS session, but under Robolectric the app can't export it (android.net.ssl.SSLSockets
 *       takes only the platform's own sockets), so a pairing stops there, before any code is
 *       checked: [paired] holds the keys paired earlier.
 */
package stubs.adbd

import android.app.Application
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.provider.Settings
import java.io.Closeable
import java.io.DataInputStream
import java.io.OutputStream
import java.math.BigInteger
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PublicKey
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.Date
import java.util.concurrent.CopyOnWriteArraySet
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.X509TrustManager
import javax.security.auth.x500.X500Principal
import org.bouncycastle.x509.X509V3CertificateGenerator
import org.robolectric.Shadows.shadowOf

class Adbd(private val app: Application) : Closeable {
    /** The public keys of the clients paired with this phone. */
    val paired: MutableSet<PublicKey> = CopyOnWriteArraySet()

    /** Whether "Pair device with pairing code" is open, which offers the pairing port. */
    @Volatile var pairingDialog = false

    private val loopback = InetAddress.getLoopbackAddress()
    private val connect = ServerSocket(0, 10, loopback)
    private val pairing = ServerSocket(0, 10, loopback)
    @Volatile private var open = true

    /** adbd's own self-signed certificate; a client on the connect port must show a paired key. */
    private val tls: SSLContext = SSLContext.getInstance("TLSv1.3").apply {
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        val certificate = X509V3CertificateGenerator().run {
            setSerialNumber(BigInteger.ONE); setIssuerDN(X500Principal("CN=adbd")); setSubjectDN(X500Principal("CN=adbd"))
            setNotBefore(Date(System.currentTimeMillis() - 86_400_000L)); setNotAfter(Date(System.currentTimeMillis() + 86_400_000L))
            setPublicKey(keys.public); setSignatureAlgorithm("SHA256withRSA"); generate(keys.private)
        }
        val store = KeyStore.getInstance("PKCS12").apply { load(null, null); setKeyEntry("adbd", keys.private, CharArray(0), arrayOf(certificate)) }
        val trust = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String?) {
                if (paired.none { it.encoded.contentEquals(chain[0].publicKey.encoded) }) throw CertificateException("not paired")
            }
            override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
            override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
        }
        init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, CharArray(0)) }.keyManagers, arrayOf(trust), null)
    }

    init {
        serve(connect, ::adb)
        serve(pairing) { socket -> upgrade(socket, clientKey = false).inputStream.read() }
        Thread(::mdns, "adbd-mdns").apply { isDaemon = true }.start()
    }

    private fun serve(server: ServerSocket, session: (Socket) -> Unit) = Thread({
        while (open) {
            val socket = runCatching { server.accept() }.getOrNull() ?: break
            Thread({ socket.use { runCatching { session(it) } } }, "adbd-session").apply { isDaemon = true }.start()
        }
    }, "adbd").apply { isDaemon = true }.start()

    private fun upgrade(socket: Socket, clientKey: Boolean) =
        (tls.socketFactory.createSocket(socket, null, socket.port, true) as SSLSocket).apply {
            useClientMode = false
            needClientAuth = clientKey
            startHandshake()
        }

    /** mDNS: each discovery of a service type offered now hears of it, and each resolve of it gets its address. */
    private fun mdns() {
        val nsd = shadowOf(app.getSystemService(NsdManager::class.java))
        val services = listOf(connect, pairing).mapIndexed { i, server ->
            NsdServiceInfo().apply {
                serviceName = "adb-localhost"
                serviceType = if (i == 0) "_adb-tls-connect._tcp" else "_adb-tls-pairing._tcp"
                @Suppress("DEPRECATION") host = loopback
                port = server.localPort
            }
        }
        val answered = HashSet<Any>()
        while (open) {
            runCatching {
                if (Settings.Global.getInt(app.contentResolver, "adb_wifi_enabled", 0) == 1) {
                    for (info in if (pairingDialog) services else services.take(1)) {
                        nsd.getDiscoveryListeners(info.serviceType).orEmpty().filter(answered::add).forEach { it.onServiceFound(info) }
                        nsd.getResolveListeners(info).orEmpty().filter(answered::add).forEach { it.onServiceResolved(info) }
                    }
                }
            }
            Thread.sleep(50)
        }
    }

    /** One adb connection on the connect port. */
    private fun adb(socket: Socket) {
        var input = DataInputStream(socket.getInputStream())
        var output = socket.getOutputStream()
        check(read(input).command == CNXN)
        write(output, STLS, VERSION, 0)
        check(read(input).command == STLS)
        val secure = upgrade(socket, clientKey = true)
        input = DataInputStream(secure.inputStream)
        output = secure.outputStream
        write(output, CNXN, VERSION, 4096, "device::ro.product.name=robolectric;\u0000".toByteArray())
        var streams = 0
        while (true) {
            val message = read(input)
            if (message.command != OPEN) continue
            val service = String(message.data).trimEnd('\u0000')
            if (!service.startsWith("shell:")) {
                write(output, CLSE, 0, message.arg0)
                continue
            }
            val id = ++streams
            write(output, OKAY, id, message.arg0)
            val said = shell(service.removePrefix("shell:"))
            if (said.isNotEmpty()) {
                write(output, WRTE, id, message.arg0, said.toByteArray())
                check(read(input).command == OKAY)
            }
            write(output, CLSE, id, message.arg0)
        }
    }

    /** adbd's shell for the commands the app sends: `;`-separated, each with its variables and redirections. */
    private fun shell(line: String): String = line.split(';').joinToString("") { command ->
        val words = command.trim().removeSuffix("&").split(Regex("\\s+"))
            .dropWhile { '=' in it }.filterNot { it.isEmpty() || it.startsWith("<") || ">" in it }
            .let { if (it.firstOrNull() == "setsid") it.drop(1) else it }
        when (words.firstOrNull()) {
            null -> ""
            "echo" -> words.drop(1).joinToString(" ") + "\n"
            // pm grant <package> <permission>
            "pm" -> { if (words.getOrNull(1) == "grant") shadowOf(app).grantPermissions(words.last()); "" }
            "app_process" -> {
                // app_process <dir> [--options] <main class> <args>
                val (main, args) = words.drop(2).dropWhile { it.startsWith("--") }.let { it.first() to it.drop(1) }
                val entry = Class.forName(main).getMethod("main", Array<String>::class.java)
                Thread({ entry.invoke(null, args.toTypedArray()) }, "app_process").apply { isDaemon = true }.start()
                ""
            }
            else -> "/system/bin/sh: ${words[0]}: inaccessible or not found\n"
        }
    }

    override fun close() {
        open = false
        connect.close()
        pairing.close()
    }

    private class Message(val command: Int, val arg0: Int, val data: ByteArray)

    private fun read(input: DataInputStream): Message {
        val header = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN)
        input.readFully(header.array())
        val command = header.getInt()
        val arg0 = header.getInt()
        header.getInt()
        val data = ByteArray(header.getInt()).also { input.readFully(it) }
        return Message(command, arg0, data)
    }

    private fun write(output: OutputStream, command: Int, arg0: Int, arg1: Int, data: ByteArray = ByteArray(0)) {
        output.write(ByteBuffer.allocate(24 + data.size).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(command).putInt(arg0).putInt(arg1).putInt(data.size)
            .putInt(data.sumOf { it.toInt() and 0xff }).putInt(command.inv()).put(data).array())
        output.flush()
    }

    private companion object {
        // The four ASCII letters of each adb command, read as a little-endian int.
        const val CNXN = 0x4E584E43
        const val STLS = 0x534C5453
        const val OPEN = 0x4E45504F
        const val OKAY = 0x59414B4F
        const val CLSE = 0x45534C43
        const val WRTE = 0x45545257
        const val VERSION = 0x01000000
    }
}
