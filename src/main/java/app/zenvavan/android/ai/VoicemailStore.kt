/*
 * Keeps voicemail state on the device: settings and messages go in the "voicemail"
 * SharedPreferences, and the greeting is kept as raw 16-bit little-endian PCM in a file. Messages
 * are stored as a single JSON array string. messages() parses it and save() rewrites it whole, so
 * edits follow read, filter, save, as in keepOnly. Read failures give null or empty values instead
 * of throwing.
 */
package app.zenvavan.android.ai

import android.content.Context
import android.content.SharedPreferences

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

import org.json.JSONArray
import org.json.JSONObject

/** On-device voicemail: the greeting, the stored messages, and the
 *  per-number told-times. */
class VoicemailStore(val context: Context) {
    /**
     * Mode 0 is Context.MODE_PRIVATE.
     */
    val prefs: SharedPreferences = context.getSharedPreferences("voicemail", 0)

    /** Voicemail feature on/off (default off — opt-in). */
    val on: Boolean
        get() = prefs.getBoolean("on", false)

    /** Max message length in seconds (default 40). */
    val maxSeconds: Int
        get() = prefs.getInt("max", 40).coerceIn(10, 120)

    val greetingFile: File get() = File(context.filesDir, "voicemail_greeting.pcm")

    fun greeting(): ShortArray? = try {
        if (greetingFile.isFile) {
            val bytes = greetingFile.readBytes()
            val buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            // An odd trailing byte is ignored, so 5 bytes give 2 samples.
            ShortArray(bytes.size / 2) { buf.short }
        } else null
    } catch (_: Throwable) { null }

    fun setGreeting(pcm: ShortArray) {
        val buf = ByteBuffer.allocate(pcm.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        pcm.forEach { buf.putShort(it) }
        // Each sample is written as 2 bytes in the byte order that greeting() reads.
        greetingFile.writeBytes(buf.array())
    }

    @Synchronized
    fun messages(): List<VoicemailMessage> {
        return try {
            // A missing key or corrupt JSON gives an empty list, and mapNotNull skips elements
            // that are not objects.
            val arr = JSONArray(prefs.getString("messages", "[]") ?: "[]")
            (0 until arr.length()).mapNotNull { i ->
                arr.optJSONObject(i)?.let {
                    VoicemailMessage(
                        id = it.optString("id"),
                        number = it.optString("number"),
                        name = it.optString("name"),
                        time = it.optLong("time"),
                        seconds = it.optInt("seconds"),
                        call = if (it.has("call")) it.optLong("call") else null,
                    )
                }
            }
        } catch (_: Throwable) { emptyList() }
    }

    /**
     * apply() writes to disk asynchronously, but later reads of prefs already see the new string.
     */
    fun save(list: List<VoicemailMessage>) =
        prefs.edit().putString("messages", JSONArray(list.map { it.toJson() }).toString()).apply()

    /** Keeps only the messages whose id passes [alive]; returns whether
     *  any were dropped. */
    @Synchronized
    fun keepOnly(alive: (String) -> Boolean): Boolean {
        val all = messages()
        val kept = all.filter { alive(it.id) }
        // The write is skipped when nothing was dropped, so the return value tells whether storage
        // changed.
        if (kept.size == all.size) return false
        save(kept)
        return true
    }

    // ── told-times (kept per number) ──────────

    fun toldTimes(): JSONObject = try {
        // Corrupt stored JSON gives an empty object.
        JSONObject(prefs.getString("told", "{}") ?: "{}")
    } catch (_: Throwable) { JSONObject() }
}
