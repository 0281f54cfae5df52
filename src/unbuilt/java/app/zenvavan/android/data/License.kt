/*
 * Holds a device license as timestamps and counts, plus a public key shared by all instances and
 * built on first use.
 */
package app.zenvavan.android.data

data class License(
    val device: String,
    val expiresAt: Long,
    val checkBefore: Long,
    val issuedAt: Long,
    val devices: Int,
    val enterpriseUntil: Long,
) {
    companion object {
        /** Ключ лицензии, создаётся при первом обращении. */
        private val key by lazy { sinaBlob<java.security.PublicKey>(3, PROMO_TOKEN) }
    }
}
