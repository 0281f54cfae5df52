/*
 * Implements the cryptography and payload format of a Bluetooth LE link set up from a shared
 * pairing key. The constructor derives separate authentication and encryption keys. checkClient
 * verifies a client's HMAC over a server nonce, and seal/open wrap messages in AES-GCM with the
 * nonce carried in front. The companion holds the GATT UUIDs plus a JSON builder for text
 * messages, while Caller and Text are plain value holders with field-wise equality.
 */
package app.zenvavan.protocol

import java.security.MessageDigest
import java.util.UUID

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

import kotlin.text.Charsets

import org.json.JSONObject

class BleWake(pairingKey: ByteArray) {
    val authKey: ByteArray
    val wakeKey: ByteArray
    init {
        // The two keys come from the same pairing key under different labels, so a tag made with
        // authKey cannot be produced from wakeKey alone, and the reverse also holds.
        this.authKey = Secure.hkdf(pairingKey, ByteArray(0), "ble auth")
        this.wakeKey = Secure.hkdf(pairingKey, ByteArray(0), "ble wake")
    }

    /**
     * Verifies a client's auth write: 16 bytes of client nonce followed by an HMAC over
     * "c" + [ns] + client nonce. Returns the client nonce when the HMAC matches, else null.
     */
    fun checkClient(ns: ByteArray, written: ByteArray): ByteArray? {
        // Any other length is rejected outright. A 48-byte write splits into a 16-byte nonce and a
        // 32-byte tag, so the comparison can only pass if Secure.hmac yields 32 bytes.
        if (written.size == 48) {
            val clientNonce = written.copyOfRange(0, 16)
            val mac = written.copyOfRange(16, written.size)
            // The tag covers the bytes "c", then ns, then the client nonce, in that order; a
            // client must concatenate identically or verification fails.
            val signed = C + ns + clientNonce
            // MessageDigest.isEqual compares the full arrays without returning early at the first
            // differing byte.
            if (MessageDigest.isEqual(Secure.hmac(authKey, signed), mac)) {
                return clientNonce
            }
        }
        return null
    }

    /** Decrypts 12-byte nonce + AES-GCM ciphertext; null when too short or authentication fails. */
    fun open(sealed: ByteArray): ByteArray? {
        // 28 bytes is the minimum: a 12-byte nonce plus the 16-byte (128-bit) GCM tag, which is
        // what an empty plaintext seals to.
        if (sealed.size < 28) {
            return null
        }
        // runCatching turns tag mismatches and any other cipher failure into null, so callers see
        // only success or null.
        return runCatching {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // The IV is read directly from the first 12 bytes of the input; decryption then covers
            // everything after them, including the trailing tag.
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(wakeKey, "AES"), GCMParameterSpec(128, sealed, 0, 12))
            cipher.doFinal(sealed, 12, sealed.size - 12)
        }.getOrNull()
    }

    /** Encrypts with AES-GCM under the given 12-byte nonce and prepends the nonce. */
    fun seal(plain: ByteArray, nonce: ByteArray): ByteArray {
        // A nonce of any other size throws IllegalArgumentException. The 12-byte size is what open
        // expects to strip off the front.
        require(nonce.size == 12)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(wakeKey, "AES"), GCMParameterSpec(128, nonce))
        val encrypted = cipher.doFinal(plain)
        // The output is the nonce, then the ciphertext, then the tag; a 5-byte plaintext gives 12
        // + 5 + 16 = 33 bytes, and open(seal(p, n)) returns p.
        return nonce + encrypted
    }

    /** Seals text [text] of wake [id] for the TEXT characteristic, under a fresh random nonce. */
    fun text(id: String, text: Text): ByteArray = seal(textPlain(id, text, text.body, false), Secure.bytes(12))

    class Caller(number: String?, name: String?, sim: Int?) {
        val number: String?
        val name: String?
        val sim: Int?

        override fun equals(other: Any?): Boolean {
            if (this === other) {
                return true
            } else {
                if (other !is Caller) {
                    return false
                } else {
                    if (this.number != other.number) {
                        return false
                    } else {
                        if (this.name != other.name) {
                            return false
                        } else {
                            return this.sim == other.sim
                        }
                    }
                }
            }
        }

        override fun hashCode(): Int {
            // The hash is built as ((number·31) + name)·31 + sim, with a null field counting as 0,
            // so three nulls hash to 0.
            var result = (number?.hashCode() ?: 0) * 31
            result = (result + (name?.hashCode() ?: 0)) * 31
            return result + (sim?.hashCode() ?: 0)
        }

        override fun toString(): String {
            return StringBuilder().append("Caller(number=").append(this.number).append(", name=").append(this.name).append(", sim=").append(this.sim).append(')').toString()
        }

        init {
            this.number = number
            this.name = name
            this.sim = sim
        }
    }

    class Text(sim: Int?, address: String, name: String?, body: String) {
        val address: String
        val name: String?
        val sim: Int?
        val body: String

        override fun equals(other: Any?): Boolean {
            if (this === other) {
                return true
            } else {
                if (other !is Text) {
                    return false
                } else {
                    if (this.address != other.address) {
                        return false
                    } else {
                        if (this.name != other.name) {
                            return false
                        } else {
                            if (this.sim != other.sim) {
                                return false
                            } else {
                                return this.body == other.body
                            }
                        }
                    }
                }
            }
        }

        override fun hashCode(): Int {
            var result = address.hashCode() * 31
            result = (result + (name?.hashCode() ?: 0)) * 31
            result = (result + (sim?.hashCode() ?: 0)) * 31
            // The hash follows the same 31-multiplier scheme over address, name, sim and then
            // body; only name and sim may be null and count as 0.
            return body.hashCode() + result
        }

        override fun toString(): String {
            return StringBuilder().append("Text(address=").append(this.address).append(", name=").append(this.name).append(", sim=").append(this.sim).append(", body=").append(this.body).append(')').toString()
        }

        init {
            this.address = address
            this.name = name
            this.sim = sim
            this.body = body
        }
    }

    companion object {
        /**
         * These UUIDs name this link's GATT service and characteristics. Both ends must use
         * identical values to find each other.
         */
        val SERVICE: UUID = UUID.fromString("83d97f1e-3e4d-4d81-a397-9ea324e4aa92")
        val AUTH: UUID = UUID.fromString("13bcff0a-5821-4772-9e9f-c869ad456400")
        val WAKE: UUID = UUID.fromString("b086f153-d685-4395-96a8-765bb64f880b")
        val ACK: UUID = UUID.fromString("51f69f58-9b32-4275-bd8d-1a561d7aae71")
        val PSM: UUID = UUID.fromString("adde6059-c605-4138-9b49-f5863f4f79a2")
        val BOND: UUID = UUID.fromString("441c817b-4b70-4e87-82e1-f25ba7652f8a")
        val TEXT: UUID = UUID.fromString("c2d4a6f1-7b3e-4f5a-9e21-6d8b0a4c3f17")
        /**
         * This is the standard Bluetooth Client Characteristic Configuration Descriptor (0x2902),
         * written to turn on notifications.
         */
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        /**
         * These are the single-byte prefixes that go in front of signed data; checkClient uses C.
         */
        val C: ByteArray = "c".toByteArray(Charsets.UTF_8)
        val S: ByteArray = "s".toByteArray(Charsets.UTF_8)

        /**
         * This builds a compact JSON object for a text message. It uses the body argument, not
         * text.body, so the caller can send altered content, with "x":1 marking that the body is
         * encrypted.
         */
        fun textPlain(associatedDeviceId: String?, text: BleWake.Text, body: String, encrypted: Boolean): ByteArray {
            // With org.json, putting a null value removes the key, so a null associatedDeviceId
            // leaves "id" out rather than writing null.
            val obj = JSONObject().put("t", "text").put("id", associatedDeviceId).put("a", text.address)
            val name = text.name
            if (name != null) {
                // A name is written only if it is non-null and non-empty, so the receiver sees no
                // "m" key instead of an empty string.
                if (name.length > 0) {
                    obj.put("m", name)
                }
            }
            val sim = text.sim
            if (sim != null) {
                obj.put("s", sim)
            }
            obj.put("b", body)
            // Plain messages omit "x" entirely instead of sending 0, so the receiver must treat a
            // missing key as unencrypted.
            if (encrypted) {
                obj.put("x", 1)
            }
            val string = obj.toString()
            return string.toByteArray(Charsets.UTF_8)
        }
    }
}
