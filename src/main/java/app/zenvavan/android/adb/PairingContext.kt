/*
 * Owns one SPAKE2 pairing context (see Spake2: the native "adbpairing" library it once wrapped is
 * not there, so the exchange runs on the JDK's SHA-512, HKDF-SHA256 and AES-GCM). msg is made at
 * construction, and AdbPairingClient passes the peer's message to initCipher before calling
 * encrypt or decrypt. The cipher is AES-128-GCM keyed by HKDF-SHA256 of the SPAKE2 key with info
 * "adb pairing_auth aes-128-gcm key"; each direction counts its own 64-bit nonce (little-endian in
 * the first 8 of 12 bytes). close() forgets the keys. The companion also offers keying-material
 * export for releases without SSLSockets.
 */
package app.zenvavan.android.adb

import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.SSLSocket

/**
 * The SPAKE2 pairing context of wireless debugging's pairing.
 */
class PairingContext private constructor(private var spake: Spake2?) : AutoCloseable {

    /**
     * Read during construction from the already built context; this array is sent as our
     * SPAKE2 message.
     */
    val msg: ByteArray = spake!!.msg

    private var key: SecretKeySpec? = null
    private var encSequence = 0L
    private var decSequence = 0L

    fun initCipher(theirMsg: ByteArray): Boolean {
        val material = spake?.process(theirMsg) ?: return false
        key = SecretKeySpec(hkdf(material, "adb pairing_auth aes-128-gcm key".toByteArray(), 16), "AES")
        return true
    }

    fun encrypt(data: ByteArray): ByteArray? = crypt(Cipher.ENCRYPT_MODE, data, encSequence++)

    fun decrypt(data: ByteArray): ByteArray? = crypt(Cipher.DECRYPT_MODE, data, decSequence++)

    private fun crypt(mode: Int, data: ByteArray, sequence: Long): ByteArray? = runCatching {
        val nonce = ByteArray(12)
        for (i in 0 until 8) nonce[i] = (sequence ushr (8 * i)).toByte()
        Cipher.getInstance("AES/GCM/NoPadding").run {
            init(mode, key ?: return null, GCMParameterSpec(128, nonce))
            doFinal(data)
        }
    }.getOrNull()

    /**
     * Forgets the keys; AdbPairingClient reaches it through use.
     */
    override fun close() {
        spake = null
        key = null
    }

    companion object {

        // Returns the TLS layer's exported keying material, and a null becomes "no keying
        // material" in AdbPairingClient. Before Android 12 the platform's Conscrypt socket
        // exports it itself.
        fun exportKeyingMaterial(socket: SSLSocket, label: String, length: Int): ByteArray? = runCatching {
            socket.javaClass.getMethod("exportKeyingMaterial", String::class.java, ByteArray::class.java, Int::class.javaPrimitiveType)
                .invoke(socket, label, null, length) as ByteArray?
        }.getOrNull()

        /** HKDF-SHA256 (RFC 5869) with no salt. */
        private fun hkdf(material: ByteArray, info: ByteArray, length: Int): ByteArray {
            val prk = Mac.getInstance("HmacSHA256").run { init(SecretKeySpec(ByteArray(32), "HmacSHA256")); doFinal(material) }
            val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(prk, "HmacSHA256")) }
            var block = ByteArray(0)
            val out = java.io.ByteArrayOutputStream()
            var i = 1
            while (out.size() < length) {
                mac.update(block); mac.update(info); mac.update(i++.toByte())
                block = mac.doFinal()
                out.write(block)
            }
            return out.toByteArray().copyOf(length)
        }

        /** @return null when the context cannot be made. */
        fun create(password: ByteArray): PairingContext? =
            runCatching { PairingContext(Spake2(password)) }.getOrNull()
    }
}
