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
    /** What the stored capsule allows now; see AccountStore.getLicenseState. */
    enum class State { ACTIVE, EXPIRED, CHECK_NEEDED }

    companion object {
        /** Ключ лицензии, создаётся при первом обращении. */
        internal val key by lazy { sinaBlob<java.security.PublicKey>(3, PROMO_TOKEN) }
    }
}

/** The licence key in its hidden form; this build carries none. */
private const val PROMO_TOKEN = ""

/**
 * Opens a hidden value. No key to open it is built into this build, so it always fails: every
 * capsule then counts as unverified and the licence needs a check.
 */
private fun <T> sinaBlob(kind: Int, blob: String): T =
    throw IllegalStateException("no licence key in this build (kind $kind, ${blob.length} chars)")
