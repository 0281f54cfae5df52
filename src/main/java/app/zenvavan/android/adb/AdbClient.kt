/*
 * Speaks the adb wire protocol over one socket. connect() opens TCP and sends CNXN, then either
 * upgrades to TLS when the daemon answers STLS or runs the two-step RSA AUTH exchange, and
 * succeeds only once a CNXN reply arrives. All traffic goes through write() and read(), which
 * frame a 24-byte little-endian header plus payload on whichever streams are current, so the TLS
 * upgrade only has to swap input and output. shell() needs a successful connect() first: it opens
 * one stream, gathers WRTE payloads and acknowledges each until CLSE. close() shuts the TLS layer
 * and then the raw socket.
 */
package app.zenvavan.android.adb

import java.io.Closeable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.crypto.Cipher
import javax.net.ssl.SSLSocket

/**
 * A small synchronous adb client:
 *
 * - raw TCP first; the daemon may then ask for a TLS upgrade (STLS)
 * - otherwise AUTH(RSA): first the signed token, then the public key
 * - shell commands return their captured output
 */
internal class AdbClient(
    private val host: String?,
    private val port: Int,
    private val key: AdbKey,
    private val connectTimeoutMs: Int,
    private val readTimeoutMs: Int,
) : Closeable {

    /**
     * Stays the base connection even after a TLS upgrade, which is layered on top of it rather
     * than replacing it.
     */
    private val socket = Socket()
    private var tls: SSLSocket? = null
    /**
     * Null until connect() sets them, so write() and read() throw "not connected" before that;
     * they are replaced after the TLS handshake so later traffic is encrypted.
     */
    private var input: DataInputStream? = null
    private var output: DataOutputStream? = null

    /**
     * Names the step in progress so that a failure can be reported through AdbConnectException;
     * volatile makes the latest value visible to other threads.
     */
    @Volatile
    private var stage: String = "tcp"

    fun connect() {
        try {
            stage = "tcp"
            // The connect timeout bounds only the TCP connect; soTimeout then bounds every
            // blocking read, and its SocketTimeoutException is an IOException, so it gets wrapped
            // below.
            socket.connect(InetSocketAddress(host, port), connectTimeoutMs)
            socket.tcpNoDelay = true
            socket.soTimeout = readTimeoutMs
            input = DataInputStream(socket.getInputStream())
            output = DataOutputStream(socket.getOutputStream())

            stage = "first reply"
            // The stage is set before the write, so a failure either in sending CNXN or in reading
            // the reply is tagged "first reply".
            write(AdbMessage(CNXN, ADB_VERSION, 4096, "host::"))
            var reply = read()

            if (reply.command == STLS) {
                stage = "tls handshake"
                // The daemon asks for a TLS upgrade
                write(AdbMessage(STLS, ADB_VERSION, 0, null))
                // Layers TLS over the already connected socket; the true argument makes closing
                // the TLS socket close the raw one too.
                val upgraded = key.sslContext.socketFactory
                    .createSocket(socket, host, port, true) as SSLSocket
                upgraded.startHandshake()
                tls = upgraded
                // From here on every read and write goes through TLS; the next reply read must be
                // CNXN for the connection to succeed.
                input = DataInputStream(upgraded.getInputStream())
                output = DataOutputStream(upgraded.getOutputStream())

                stage = "after tls"
                reply = read()
            } else if (reply.command == AUTH) {
                stage = "rsa auth"
                // Phase 1: sign the daemon's token with the raw RSA private key
                val cipher = Cipher.getInstance("RSA/ECB/NoPadding")
                cipher.init(Cipher.ENCRYPT_MODE, key.privateKey)
                cipher.update(AdbKey.PADDING)
                val signature = cipher.doFinal(reply.data)
                write(AdbMessage(AUTH, 2, 0, signature))
                reply = read()
                // A CNXN here ends authentication; any other reply leads to offering the public
                // key, and whatever answers that becomes the final reply.
                if (reply.command != CNXN) {
                    // Phase 2: offer the public key
                    write(AdbMessage(AUTH, 3, 0, key.adbPublicKey))
                    reply = read()
                }
            }

            // Both the TLS and the RSA paths end here; any reply other than CNXN counts as a
            // refusal.
            if (reply.command != CNXN) {
                throw IOException("adbd refused the connection")
            }
        } catch (e: IOException) {
            // Only IOExceptions are wrapped with the stage; the IllegalArgumentException from
            // read()'s check and the Cipher exceptions pass through unchanged.
            throw AdbConnectException(stage, e)
        }
    }

    /** Runs [command] in a shell and returns everything the daemon wrote back. */
    fun shell(command: String): String {
        val builder = StringBuilder()
        // Local stream id 1 is used on every call, so one shell stream at a time; arg0 of the
        // daemon's replies is echoed back as the remote id in OKAY and CLSE.
        write(AdbMessage(OPEN, 1, 0, "shell:$command"))
        val reply = read()
        // Any other reply to OPEN matches neither branch and yields an empty string.
        when (reply.command) {
            // adbd acknowledged the OPEN, the shell's output follows until its CLSE
            OKAY -> {
                while (true) {
                    val message = read()
                    val data = message.data
                    if (message.command == CLSE) {
                        // Answers the daemon's CLSE with our own before leaving the loop.
                        write(AdbMessage(CLSE, 1, message.arg0, null))
                        break
                    }
                    if (message.command != WRTE) {
                        throw IOException(
                            "unexpected adb message 0x${Integer.toHexString(message.command)} " +
                                "(arg0 ${message.arg0}, arg1 ${message.arg1}, ${data?.size ?: 0} bytes)"
                        )
                    }
                    if (data != null) {
                        builder.append(String(data, Charsets.UTF_8))
                    }
                    // Acknowledges this WRTE so the daemon sends the next chunk.
                    write(AdbMessage(OKAY, 1, message.arg0, null))
                }
            }
            // ...or it closed the stream right away
            CLSE -> write(AdbMessage(CLSE, 1, reply.arg0, null))
        }
        // For example, WRTE "a", WRTE "b" and then CLSE return "ab".
        return builder.toString()
    }

    fun write(message: AdbMessage) {
        val stream = output ?: throw IOException("not connected")
        // One record: the 24-byte little-endian header followed by the payload
        val payload = message.data
        // For example, a 10-byte payload gives a 34-byte record, and a null payload gives only the
        // 24-byte header.
        val length = 24 + (payload?.size ?: 0)
        val buffer = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN)
        buffer.putInt(message.command)
        buffer.putInt(message.arg0)
        buffer.putInt(message.arg1)
        // Length, checksum and magic are taken from AdbMessage as stored and not recomputed here.
        buffer.putInt(message.dataLength)
        buffer.putInt(message.dataCrc32)
        buffer.putInt(message.magic)
        payload?.let { buffer.put(it) }
        // Header and payload go out in one write and are flushed at once.
        stream.write(buffer.array())
        stream.flush()
    }

    fun read(): AdbMessage {
        val stream = input ?: throw IOException("not connected")
        val header = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN)
        // readFully blocks until all 24 bytes arrive, or throws EOFException if the stream ends
        // first.
        stream.readFully(header.array())
        val command = header.getInt()
        val arg0 = header.getInt()
        val arg1 = header.getInt()
        val dataLength = header.getInt()
        val dataCrc32 = header.getInt()
        val magic = header.getInt()

        // Rejects a negative or oversized length from the wire before it sizes an allocation; the
        // cap is 1048576 bytes.
        if (dataLength !in 0..1048576) {
            throw IOException("bad adb message length")
        }
        val data = ByteArray(dataLength)
        stream.readFully(data)

        // For example, a payload of bytes 0x01 and 0xFF sums to 256, which must equal dataCrc32;
        // masking with 0xff keeps the signed bytes unsigned, and an empty payload skips the sum.
        val message = AdbMessage(command, arg0, arg1, dataLength, dataCrc32, magic, data)
        // The magic is the command's complement, the checksum a plain sum of the payload bytes
        require(command == magic.inv() && (dataLength == 0 || data.sumOf { it.toInt() and 0xff } == dataCrc32)) {
            "bad adb message"
        }
        return message
    }

    /**
     * Each close runs in runCatching, so a failure on the TLS layer still lets the raw socket
     * close, and close() never throws.
     */
    override fun close() {
        runCatching { tls?.close() }
        runCatching { socket.close() }
    }
}

// adb commands: their four ASCII letters read as a little-endian int
private const val CNXN = 0x4E584E43
private const val STLS = 0x534C5453
private const val AUTH = 0x48545541
private const val OPEN = 0x4E45504F
private const val OKAY = 0x59414B4F
private const val CLSE = 0x45534C43
private const val WRTE = 0x45545257

/**
 * Sent as arg0 of both CNXN and STLS.
 */
private const val ADB_VERSION = 0x01000000
