/*
 * Owns one native SPAKE2 pairing context through the handle from nativeConstruct; create() returns
 * null for a zero handle, so every instance holds a non-zero one. msg is fetched once at
 * construction, and AdbPairingClient passes the peer's message to initCipher before calling
 * encrypt or decrypt. close() frees the native context. The companion loads the "adbpairing"
 * library and also offers keying-material export for releases without SSLSockets.
 */
package app.zenvavan.android.adb

import javax.net.ssl.SSLSocket

/**
 * Thin JNI wrapper over the SPAKE2 pairing context of the native "adbpairing" library.
 */
class PairingContext private constructor(private val ptr: Long) : AutoCloseable {

    /**
     * Read during construction from the already built native context; this array is sent as our
     * SPAKE2 message.
     */
    val msg: ByteArray = nativeMsg(ptr)

    fun initCipher(theirMsg: ByteArray): Boolean = nativeInitCipher(ptr, theirMsg)

    fun encrypt(data: ByteArray): ByteArray? = nativeEncrypt(ptr, data)

    fun decrypt(data: ByteArray): ByteArray? = nativeDecrypt(ptr, data)

    /**
     * Frees the native context; AdbPairingClient reaches it through use.
     */
    override fun close() = nativeDestroy(ptr)

    companion object {

        // Instances come only from create(), so the library is loaded before any native method is
        // reached.
        init {
            System.loadLibrary("adbpairing")
        }

        // Returns the native result, and a null becomes "no keying material" in AdbPairingClient.
        fun exportKeyingMaterial(socket: SSLSocket, label: String, length: Int): ByteArray? = nativeExportKeyingMaterial(socket, label, length)

        @JvmStatic
        private external fun nativeConstruct(password: ByteArray): Long

        @JvmStatic
        private external fun nativeMsg(ptr: Long): ByteArray

        @JvmStatic
        private external fun nativeInitCipher(ptr: Long, theirMsg: ByteArray): Boolean

        @JvmStatic
        private external fun nativeEncrypt(ptr: Long, data: ByteArray): ByteArray?

        @JvmStatic
        private external fun nativeDecrypt(ptr: Long, data: ByteArray): ByteArray?

        @JvmStatic
        private external fun nativeDestroy(ptr: Long)

        @JvmStatic
        private external fun nativeExportKeyingMaterial(socket: SSLSocket, label: String, length: Int): ByteArray?

        /** @return null when native context creation fails. */
        fun create(password: ByteArray): PairingContext? {
            // Zero is the failure value of nativeConstruct.
            val ptr = nativeConstruct(password)
            return if (ptr == 0L) null else PairingContext(ptr)
        }
    }
}
