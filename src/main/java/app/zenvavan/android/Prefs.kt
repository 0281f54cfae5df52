/*
 * The bridge's own preferences file ("bridge"), shared by the activity and the service: the
 * pairing key, the BLE-wake switch, the engine's uplink verdict and the "were you heard" check
 * state. It also writes the engine token where the engine process reads it.
 */
package app.zenvavan.android

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import java.security.SecureRandom
import java.util.Base64

class Prefs(context: Context) {
    private val context = context.applicationContext

    val prefs: SharedPreferences = context.getSharedPreferences("bridge", Context.MODE_PRIVATE)

    /**
     * The shared pairing key: 32 random bytes as URL-safe Base64 without padding, made on first
     * use. Forgetting the pairing removes it, so the next read makes a new one.
     */
    val pairingKey: String
        @Synchronized get() = prefs.getString("pairing_key", null)
            ?: newKey().also { prefs.edit().putString("pairing_key", it).apply() }

    val bleWake: Boolean
        get() = prefs.getBoolean("ble_wake", false)

    /** What the engine found about the call uplink: "ok", "none", "unlikely" or null (unknown). */
    var uplink: String?
        get() = prefs.getString("uplink", null)
        set(value) = prefs.edit().putString("uplink", value).apply()

    /** The "were you heard" check state as JSON (HeardCheck.State), or null. */
    var heard: String?
        get() = prefs.getString("heard", null)
        set(value) = prefs.edit().putString("heard", value).apply()

    /**
     * Writes the engine token (made on first use) to files/engine.token in the app's external
     * files folder, where the engine process started from a shell reads it.
     */
    fun writeEngineTokenFile() {
        val token = synchronized(this) {
            prefs.getString("engine_token", null) ?: newKey().also { prefs.edit().putString("engine_token", it).apply() }
        }
        val dir = context.getExternalFilesDir(null) ?: return
        File(dir, "engine.token").writeText(token)
    }

    private fun newKey(): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(SecureRandom()::nextBytes))
}
