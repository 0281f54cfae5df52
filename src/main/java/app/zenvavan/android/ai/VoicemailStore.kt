/*
 * Keeps voicemail state on the device: settings and messages go in the "voicemail"
 * SharedPreferences, and the greeting is kept as raw 16-bit little-endian PCM in a file. Messages
 * are stored as a single JSON array string. messages() parses it and save() rewrites it whole, so
 * edits follow read, filter, save, as in keepOnly. Read failures give null or empty values instead
 * of throwing.
 */
package app.zenvavan.android.ai

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.net.Uri
import app.zenvavan.android.BridgeServiceLambda82
import app.zenvavan.android.SerialRunnable
import app.zenvavan.android.Xlsx
import app.zenvavan.android.decode
import app.zenvavan.android.ui.GreetingRecorder
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

import java.io.ByteArrayOutputStream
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
    var on: Boolean
        get() = prefs.getBoolean("on", false)
        set(value) = prefs.edit().putBoolean("on", value).apply()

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

    fun saveGreeting(pcm: ShortArray) = setGreeting(pcm)

    /** Takes an audio file the user picked as the greeting; false when it can't be read. */
    fun importGreeting(ctx: Context, uri: Uri): Boolean {
        val file = File(ctx.cacheDir, "greeting-import")
        return try {
            val input = ctx.contentResolver.openInputStream(uri) ?: return false
            input.use { i -> file.outputStream().use { i.copyTo(it) } }
            // At most two minutes are kept.
            val pcm = Xlsx.decode(file)?.let { it.copyOf(minOf(it.size, 120 * 16000)) } ?: return false
            if (pcm.isEmpty()) return false
            setGreeting(pcm)
            true
        } catch (_: Throwable) {
            false
        } finally {
            file.delete()
        }
    }

    /**
     * Records a greeting from the microphone at 16 kHz until the caller's coroutine is cancelled
     * or 60 s have passed, telling [onSecond] each whole second; null when nothing was recorded.
     * The reading loop runs on its own thread (SerialRunnable 13). Throws SecurityException
     * without the microphone permission.
     */
    suspend fun record(onSecond: (Int) -> Unit): ShortArray? {
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            throw SecurityException("RECORD_AUDIO")
        }
        val rate = 16000
        val min = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val ar = AudioRecord(MediaRecorder.AudioSource.MIC, rate, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT, maxOf(min, rate))
        if (ar.state != AudioRecord.STATE_INITIALIZED) { ar.release(); return null }
        val g = GreetingRecorder().apply { out = ByteArrayOutputStream(); running = true }
        var reader: Thread? = null
        try {
            ar.startRecording()
            reader = Thread(SerialRunnable(13, g, ar), "greeting").apply { start() }
            var told = 0
            while (told < 60) {
                delay(200)
                val seconds = g.seconds()
                if (seconds > told) { told = seconds; onSecond(told) }
            }
        } catch (_: CancellationException) {
            // Cancelling the caller (the stop button) ends the take with what was heard.
        } finally {
            g.running = false
            runCatching { reader?.join(1000) }
            runCatching { ar.stop() }
            ar.release()
        }
        return g.samples().takeIf { it.isNotEmpty() }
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
        prefs.edit().putString("messages", (BridgeServiceLambda82(28, list).invoke() as JSONArray).toString()).apply()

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
