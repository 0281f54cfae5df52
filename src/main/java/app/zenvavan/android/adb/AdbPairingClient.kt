/*
 * Pairs with the local adb daemon through its pairing port. It opens a loopback socket, layers TLS
 * over it, and builds the SPAKE2 password from the pairing code followed by 64 bytes of keying
 * material exported from that TLS session. The two sides then exchange SPAKE2 messages, and the
 * resulting cipher encrypts an 8192-byte block carrying the AdbKey public key; the peer's block is
 * decrypted and only its size is checked. Packets use the version/type/length framing of
 * writePacket and readPacket, and the steps run in a fixed order: message first, then peer info.
 */
package app.zenvavan.android.adb

import android.net.ssl.SSLSockets
import android.os.Build
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.net.ssl.SSLSocket

/**
 * Wireless-debugging pairing: TLS first, then a SPAKE2 exchange (see [PairingContext])
 * keyed with the pairing code plus the TLS exported keying material, and finally the
 * encrypted swap of public keys.
 */
class AdbPairingClient(
    private val port: Int,
    private val code: String,
    private val key: AdbKey,
    private val timeoutMs: Int,
) {

    /**
     * Returns normally only when the peer's info decrypts to exactly 8192 bytes; a wrong code
     * shows up either as initCipher returning false or as a failed decryption.
     */
    fun pair() {
        // Loopback connection to the pairing port
        val raw = if (timeoutMs > 0) {
            Socket().apply {
                connect(InetSocketAddress("127.0.0.1", this@AdbPairingClient.port), timeoutMs)
                soTimeout = timeoutMs
            }
        } else {
            Socket("127.0.0.1", port)
        }
        // use closes the raw socket on every exit, including the exceptions thrown inside.
        raw.use { socket ->
            socket.tcpNoDelay = true
            val ssl = key.sslContext.socketFactory
                .createSocket(socket, "127.0.0.1", port, true) as SSLSocket
            ssl.startHandshake()
            val input = DataInputStream(ssl.inputStream)
            val output = DataOutputStream(ssl.outputStream)

            // SSLSockets.exportKeyingMaterial is available only from API 31; older releases fall
            // back to the native export. A null from either path ends pairing.
            val exported = (if (Build.VERSION.SDK_INT >= 31) {
                SSLSockets.exportKeyingMaterial(ssl, "adb-label\u0000", null, 64)
            } else {
                PairingContext.exportKeyingMaterial(ssl, "adb-label\u0000", 64)
            }) ?: throw AdbPairingException("no keying material")
            // For example, a six-digit code gives a password of 6 + 64 = 70 bytes.
            val password = code.toByteArray() + exported

            val pairing = PairingContext.create(password)
                ?: throw AdbPairingException("SPAKE2 failed")
            // use destroys the native context even when a later step throws.
            pairing.use { context ->
                writePacket(output, PACKET_MSG, context.msg)

                // Our message goes out before the peer's is read.
                val theirMessage = readPacket(input, PACKET_MSG)
                if (!context.initCipher(theirMessage)) {
                    throw AdbPairingException("wrong pairing code")
                }

                // For example, a 700-byte key gives byte 0, the 700 key bytes and 7491 zeros, 8192
                // bytes in all; copyOf cuts a key longer than 8191 bytes.
                val info = ByteBuffer.allocate(8192).order(ByteOrder.BIG_ENDIAN).apply {
                    put(0.toByte())
                    val publicKey = key.adbPublicKey
                    // The info block reserves 8192 bytes: header byte, then up to
                    // 8191 key bytes; shorter keys are zero-padded
                    put(publicKey.copyOf(8191))
                }
                val encrypted = context.encrypt(info.array())
                    ?: throw AdbPairingException("encrypt failed")
                writePacket(output, PACKET_PEER_INFO, encrypted)

                val theirInfo = readPacket(input, PACKET_PEER_INFO)
                val decrypted = context.decrypt(theirInfo)
                    ?: throw AdbPairingException("wrong pairing code")
                // The peer's key inside the block is not read or stored.
                if (decrypted.size != 8192) {
                    throw AdbPairingException("bad peer info")
                }
            }
            // Reached only on success; on the error paths use still closes the raw socket beneath
            // the TLS layer.
            ssl.close()
        }
    }

    companion object {
        /**
         * Type bytes for the header; readPacket refuses a packet whose type differs from the one
         * expected at that step.
         */
        const val PACKET_MSG = 0.toByte()
        const val PACKET_PEER_INFO = 1.toByte()

        /** [version, type, length(4, BE)] + payload. */
        fun writePacket(output: DataOutputStream, type: Byte, payload: ByteArray) {
            // For example, a 32-byte payload of type 1 gives the header 01 01 00 00 00 20.
            val header = ByteBuffer.allocate(6).order(ByteOrder.BIG_ENDIAN)
                .put(1).put(type).putInt(payload.size)
            output.write(header.array())
            output.write(payload)
            output.flush()
        }

        /**
         * Reads exactly one packet: version must be 1, the type must match, and the length must
         * lie in 1..16384, so an empty or oversized payload is refused before anything is
         * allocated.
         */
        fun readPacket(input: DataInputStream, expectedType: Byte): ByteArray {
            val header = ByteArray(6)
            input.readFully(header)
            val buffer = ByteBuffer.wrap(header).order(ByteOrder.BIG_ENDIAN)
            val version = buffer.get()
            val type = buffer.get()
            val length = buffer.getInt()
            if (version != 1.toByte() || type != expectedType || length !in 1..16384) {
                throw AdbPairingException("unexpected pairing packet")
            }
            return ByteArray(length).also { input.readFully(it) }
        }
    }
}
