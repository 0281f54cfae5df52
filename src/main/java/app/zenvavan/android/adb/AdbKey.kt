/*
 * The app's adb identity: a 2048-bit RSA key made once and kept in the app's files, the public key
 * in adb's own format (what pairing hands to adbd and what adbd lists as an authorized key), and a
 * TLS context that presents a self-signed certificate of that key, as wireless debugging requires
 * of its clients, and accepts adbd's own self-signed certificate.
 */
package app.zenvavan.android.adb

import android.content.Context
import android.os.Build
import java.io.ByteArrayOutputStream
import java.io.File
import java.math.BigInteger
import java.net.Socket
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.Principal
import java.security.PrivateKey
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.interfaces.RSAPrivateCrtKey
import java.security.interfaces.RSAPublicKey
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.RSAPublicKeySpec
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLEngine
import javax.net.ssl.X509ExtendedKeyManager
import javax.net.ssl.X509TrustManager

class AdbKey(context: Context) {
    val privateKey: PrivateKey
    val publicKey: RSAPublicKey

    init {
        val file = File(context.filesDir, "adbkey")
        val factory = KeyFactory.getInstance("RSA")
        val stored = runCatching { factory.generatePrivate(PKCS8EncodedKeySpec(file.readBytes())) as RSAPrivateCrtKey }.getOrNull()
        val key = stored ?: KeyPairGenerator.getInstance("RSA").run {
            initialize(2048)
            (generateKeyPair().private as RSAPrivateCrtKey).also { file.writeBytes(it.encoded) }
        }
        privateKey = key
        publicKey = factory.generatePublic(RSAPublicKeySpec(key.modulus, key.publicExponent)) as RSAPublicKey
    }

    /** The public key as adb writes it: Base64 of its RSA key struct, a name, then a NUL. */
    val adbPublicKey: ByteArray by lazy {
        val words = 2048 / 32
        val n = publicKey.modulus
        val r32 = BigInteger.ONE.shiftLeft(32)
        val n0inv = n.mod(r32).modInverse(r32).negate().mod(r32)
        val rr = BigInteger.ONE.shiftLeft(4096).mod(n)
        val out = java.nio.ByteBuffer.allocate(4 + 4 + words * 4 * 2 + 4).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        out.putInt(words).putInt(n0inv.toInt())
        littleEndian(n, words * 4).forEach { out.put(it) }
        littleEndian(rr, words * 4).forEach { out.put(it) }
        out.putInt(publicKey.publicExponent.toInt())
        (Base64.getEncoder().encodeToString(out.array()) + " zenvavan@${Build.MODEL.replace(' ', '_')}\u0000").toByteArray()
    }

    /** TLS with this key's self-signed certificate; any server certificate is taken (adbd's is self-signed). */
    val sslContext: SSLContext by lazy {
        val certificate = CertificateFactory.getInstance("X.509")
            .generateCertificate(selfSigned().inputStream()) as X509Certificate
        val store = KeyStore.getInstance("PKCS12").apply { load(null, null); setKeyEntry(ALIAS, privateKey, CharArray(0), arrayOf(certificate)) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, CharArray(0)) }
        val own = keys.keyManagers.filterIsInstance<X509ExtendedKeyManager>().first()
        // adbd asks for a certificate without naming issuers it trusts: always offer ours.
        val keyManager = object : X509ExtendedKeyManager() {
            override fun getClientAliases(keyType: String?, issuers: Array<out Principal>?) = arrayOf(ALIAS)
            override fun chooseClientAlias(keyType: Array<out String>?, issuers: Array<out Principal>?, socket: Socket?) = ALIAS
            override fun chooseEngineClientAlias(keyType: Array<out String>?, issuers: Array<out Principal>?, engine: SSLEngine?) = ALIAS
            override fun getServerAliases(keyType: String?, issuers: Array<out Principal>?) = null
            override fun chooseServerAlias(keyType: String?, issuers: Array<out Principal>?, socket: Socket?) = null
            override fun getCertificateChain(alias: String?) = own.getCertificateChain(ALIAS)
            override fun getPrivateKey(alias: String?) = own.getPrivateKey(ALIAS)
        }
        val trustAll = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
            override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
            override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
        }
        SSLContext.getInstance("TLSv1.3").apply { init(arrayOf(keyManager), arrayOf(trustAll), null) }
    }

    /** A DER X.509 v3 certificate of [publicKey], signed with [privateKey] (SHA-256 with RSA). */
    private fun selfSigned(): ByteArray {
        val sha256WithRsa = der(0x30, der(0x06, hex("2a864886f70d01010b")) + byteArrayOf(0x05, 0x00))
        val name = der(0x30, der(0x31, der(0x30, der(0x06, hex("550403")) + der(0x0c, "zenvavan".toByteArray()))))
        val utc = SimpleDateFormat("yyMMddHHmmss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val validity = der(0x30, der(0x17, utc.format(Date(System.currentTimeMillis() - 86_400_000L)).toByteArray()) +
            der(0x17, "491231235959Z".toByteArray()))
        val tbs = der(0x30, der(0xa0, der(0x02, byteArrayOf(2))) + der(0x02, BigInteger.valueOf(System.currentTimeMillis()).toByteArray()) +
            sha256WithRsa + name + validity + name + publicKey.encoded)
        val signature = Signature.getInstance("SHA256withRSA").run { initSign(privateKey); update(tbs); sign() }
        return der(0x30, tbs + sha256WithRsa + der(0x03, byteArrayOf(0) + signature))
    }

    companion object {
        private const val ALIAS = "adb"

        /**
         * What goes before the 20-byte token in the RSA block adbd verifies: PKCS#1 v1.5 type 1
         * padding and the SHA-1 DigestInfo prefix, 236 bytes for a 2048-bit key.
         */
        val PADDING: ByteArray = ByteArray(256 - 20).also { p ->
            val digestInfo = hex("3021300906052b0e03021a05000414")
            p[0] = 0; p[1] = 1
            for (i in 2 until p.size - digestInfo.size - 1) p[i] = 0xff.toByte()
            p[p.size - digestInfo.size - 1] = 0
            digestInfo.copyInto(p, p.size - digestInfo.size)
        }

        private fun hex(s: String) = ByteArray(s.length / 2) { s.substring(2 * it, 2 * it + 2).toInt(16).toByte() }

        /** One DER element: tag, definite length, content. */
        private fun der(tag: Int, content: ByteArray): ByteArray {
            val out = ByteArrayOutputStream()
            out.write(tag)
            val n = content.size
            when {
                n < 0x80 -> out.write(n)
                n < 0x100 -> { out.write(0x81); out.write(n) }
                else -> { out.write(0x82); out.write(n shr 8); out.write(n and 0xff) }
            }
            out.write(content)
            return out.toByteArray()
        }

        /** [n] as [size] little-endian bytes. */
        private fun littleEndian(n: BigInteger, size: Int): ByteArray {
            val big = n.toByteArray()
            return ByteArray(size) { i -> if (i < big.size) big[big.size - 1 - i] else 0 }
        }
    }
}
