/*
 * Turns the stored license capsule, its signature, the session token and the clock fields into one
 * License.State. getLicenseState verifies the capsule against License.key and memoizes the result
 * per capsule. It then runs its checks in a fixed order: a missing or failed capsule, a missing
 * token, another device or a rolled-back clock all give CHECK_NEEDED before expiry and the offline
 * grace are considered. Each read may also move the stored time frontier forward.
 */
package app.zenvavan.android.data

import android.content.Context
import android.content.ContextWrapper
import android.provider.Settings
import android.util.Base64
import org.json.JSONObject
import java.security.Signature

/**
 * The local half of the license: the signed capsule we accepted, the session token and the
 * clock anchors.
 *
 * The capsule is re-verified from its signature when it is read; the stored copy is never
 * trusted as an authority. A bad capsule simply doesn't count.
 */
class AccountStore(wrapper: ContextWrapper) {

    val prefs = wrapper.applicationContext.getSharedPreferences("account", Context.MODE_PRIVATE)

    /** This device's ANDROID_ID, the subject a license capsule is bound to. */
    val deviceId: String = Settings.Secure.getString(wrapper.contentResolver, Settings.Secure.ANDROID_ID)
        ?: "unknown"

    /**
     * Holds the last capsule seen, keyed by its data and signature joined together, with its
     * parsed License. The License is null when the signature or the JSON failed, so a bad capsule
     * is not re-verified on every read either. The pair is always replaced as a whole.
     */
    @Volatile internal var cached: Pair<String, License?>? = null

    fun getLicenseState(): License.State {
        val data = prefs.getString("license_data", null)
        val sig = if (data != null) prefs.getString("license_sig", null) else null
        val license = if (data != null && sig != null) {
            // Signature verification is not free: do it once per capsule, not once per read.
            val key = data + sig
            val hit = cached
            if (hit != null && hit.first == key) hit.second else {
                // Any exception from decoding, verifying or reading a required JSON field is
                // caught by getOrNull and gives null, the same as a failed signature.
                val parsed = runCatching {
                    val bytes = Base64.decode(data, Base64.DEFAULT)
                    val verifier = Signature.getInstance("SHA256withECDSA")
                    verifier.initVerify(License.key)
                    verifier.update(bytes)
                    if (!verifier.verify(Base64.decode(sig, Base64.DEFAULT))) null
                    else {
                        val j = JSONObject(String(bytes, Charsets.UTF_8))
                        License(
                            j.getString("device"),
                            j.getLong("exp"),
                            j.getLong("until"),
                            j.getLong("iat"),
                            j.optInt("devices"),
                            j.optLong("ent"),
                        )
                    }
                }.getOrNull()
                cached = key to parsed
                parsed
            }
        } else null
        if (license == null) return License.State.CHECK_NEEDED

        if (prefs.getString("token", null) == null) return License.State.CHECK_NEEDED

        // The local clock corrected by the stored offset. The frontier only moves forward, and
        // only once the clock has passed it by more than a minute.
        val now = System.currentTimeMillis() + prefs.getLong("clock_offset", 0)
        val seen = prefs.getLong("time_seen", 0)
        if (now > seen + 60_000) {
            prefs.edit().putLong("time_seen", now).apply()
        }
        // A capsule for another device, or a clock more than an hour behind the frontier or the
        // capsule's signing time, needs a check.
        if (deviceId != license.device || now < maxOf(seen, license.issuedAt) - 3_600_000) {
            return License.State.CHECK_NEEDED
        }

        if (now >= license.expiresAt) return License.State.EXPIRED

        // Past the offline grace the license has to be confirmed again.
        if (now >= license.checkBefore) return License.State.CHECK_NEEDED
        return License.State.ACTIVE
    }
}
