/*
 * Keys and the handshake of a frame link. Both ends know a shared key (the pairing key, a device's
 * own key, a one-time code, a computer's link secret or the engine token). The client's hello
 * carries a 16-byte nonce nc; the server answers {"t":"challenge","nonce":ns}; the client proves
 * the key with {"t":"proof","proof":HMAC(key, "c"+ns+nc)}; the server checks it and proves the key
 * back with {"t":"proven","proof":HMAC(key, "s"+nc+ns)}. From then on every frame payload is
 * sealed with AES-GCM, one key per direction, both derived from the key and the two nonces.
 * Nonces and proofs travel as Base64.
 */
package app.zenvavan.protocol

import java.io.IOException
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

object Secure {
    private val random = SecureRandom()

    // Prefixes of what each side signs, as in BleWake.
    private val C = "c".toByteArray(Charsets.UTF_8)
    private val S = "s".toByteArray(Charsets.UTF_8)

    // Protocol version a hello carries (ClientServer checks it).
    private const val VERSION = 2

    fun bytes(n: Int): ByteArray = ByteArray(n).also(random::nextBytes)

    /** HMAC-SHA256: 32 bytes. */
    fun hmac(key: ByteArray, data: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").run { init(SecretKeySpec(key, "HmacSHA256")); doFinal(data) }

    /** HKDF-SHA256 (RFC 5869) with one block of output: 32 bytes. An empty salt counts as 32 zero bytes. */
    fun hkdf(key: ByteArray, salt: ByteArray, info: String): ByteArray {
        val prk = hmac(if (salt.isEmpty()) ByteArray(32) else salt, key)
        return hmac(prk, info.toByteArray(Charsets.UTF_8) + 1.toByte())
    }

    /**
     * The bytes of a pairing key's text: 32 bytes written as URL-safe Base64 without padding (43
     * characters), the form of the shared pairing key and of each device's own key. Whitespace is
     * ignored, so a key shown in groups reads the same. Null for anything else, an empty text
     * included.
     */
    fun pairingKeyBytes(text: String): ByteArray? =
        runCatching { Base64.getUrlDecoder().decode(text.filterNot { it.isWhitespace() }) }
            .getOrNull()?.takeIf { it.size == 32 }

    /**
     * The public id of a one-time code: the first 8 bytes of SHA-256("kid:" + code) in hex. A peer
     * that holds the code sends it as its hello's "kid", so the code itself never travels.
     */
    fun codeId(code: String): String =
        MessageDigest.getInstance("SHA-256").digest("kid:$code".toByteArray(Charsets.UTF_8))
            .take(8).joinToString("") { "%02x".format(it) }

    /**
     * The server side, run on a hello that has been read. Null when the peer proved [key] and the
     * link is keyed; otherwise why it is refused, "wrong pairing key" when the proof fails.
     */
    @Throws(IOException::class)
    fun serverHandshake(hello: JSONObject, reader: FrameReader, out: FrameWriter, key: ByteArray): String? {
        val nc = decode(hello.optString("nonce"))?.takeIf { it.size == 16 } ?: return "the hello has no nonce"
        val ns = bytes(16)
        out.send("challenge", "nonce" to encode(ns))
        val proof = (reader.read() as? Frame.Json)?.message?.takeIf { it.optString("t") == "proof" }
            ?: return "expected the proof"
        // A proof that does not decode is as wrong as one that does not match.
        val sent = decode(proof.optString("proof")) ?: return "wrong pairing key"
        if (!MessageDigest.isEqual(hmac(key, C + ns + nc), sent)) return "wrong pairing key"
        out.send("proven", "proof" to encode(hmac(key, S + nc + ns)))
        keyLink(reader, out, key, nc, ns, server = true)
        return null
    }

    /**
     * The client side: sends [hello] as this link's hello (it gains "t", "v", [role] and the
     * nonce), proves [key] and checks the server's proof. Throws when the server refuses or does
     * not prove the key; the frames that follow are keyed.
     */
    @Throws(IOException::class)
    fun clientHandshake(reader: FrameReader, out: FrameWriter, key: ByteArray, role: String, hello: JSONObject) {
        val nc = bytes(16)
        out.send(hello.put("t", "hello").put("v", VERSION).put("role", role).put("nonce", encode(nc)))
        val challenge = answer(reader, "challenge")
        val ns = decode(challenge.optString("nonce"))?.takeIf { it.size == 16 }
            ?: throw IOException("the challenge has no nonce")
        out.send("proof", "proof" to encode(hmac(key, C + ns + nc)))
        val proven = answer(reader, "proven")
        val proof = decode(proven.optString("proof")) ?: ByteArray(0)
        if (!MessageDigest.isEqual(hmac(key, S + nc + ns), proof)) throw IOException("the server did not prove the key")
        keyLink(reader, out, key, nc, ns, server = false)
    }

    /** The next frame as a JSON message of type [t]; an error frame or anything else throws. */
    private fun answer(reader: FrameReader, t: String): JSONObject {
        val message = (reader.read() as? Frame.Json)?.message ?: throw IOException("no $t")
        if (message.optString("t") == "error")
            throw IOException(message.optString("msg").ifEmpty { message.optString("code") })
        if (message.optString("t") != t) throw IOException("expected $t, got ${message.optString("t")}")
        return message
    }

    private fun keyLink(reader: FrameReader, out: FrameWriter, key: ByteArray, nc: ByteArray, ns: ByteArray, server: Boolean) {
        val up = hkdf(key, nc + ns, "client to server")
        val down = hkdf(key, nc + ns, "server to client")
        reader.key(FrameCipher(if (server) up else down, Cipher.DECRYPT_MODE))
        out.key(FrameCipher(if (server) down else up, Cipher.ENCRYPT_MODE))
    }

    private fun encode(bytes: ByteArray) = Base64.getEncoder().encodeToString(bytes)

    private fun decode(text: String): ByteArray? = runCatching { Base64.getDecoder().decode(text) }.getOrNull()
}

/**
 * AES-GCM for one direction of a keyed link: the n-th frame is sealed or opened under nonce n
 * (8 bytes big-endian after 4 zero bytes), with its type byte as associated data.
 */
internal class FrameCipher(key: ByteArray, private val mode: Int) {
    private val key = SecretKeySpec(key, "AES")
    private var count = 0L

    fun apply(type: Byte, payload: ByteArray): ByteArray {
        val nonce = ByteBuffer.allocate(12).putLong(4, count++).array()
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(mode, key, GCMParameterSpec(128, nonce))
        cipher.updateAAD(byteArrayOf(type))
        return cipher.doFinal(payload)
    }
}
