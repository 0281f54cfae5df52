/*
 * Runs beside a placed call, choosing how the microphone is silenced and checking that choice
 * against levels reported by a RootPcm helper. The calls come in order. begin() records the prior
 * Android mute and picks the first way. start() launches a daemon thread that polls every 3 s.
 * finish() stops that thread, reopens the kernel mute if it is closed, restores Android's mute and
 * returns a JSON report. The poll thread and finish() share way and running, and both fill the
 * changes array.
 */
package app.zenvavan.android.engine

import android.media.AudioManager
import android.os.SystemClock
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject

/**
 * Watches the mic mute through a placed call.
 *
 * It polls the root helper's own measure — `sent` (the uplink) against `wrote` (what the
 * helper writes) — in dB, and moves between the kernel's mute and the phone's own mute
 * by those numbers:
 *   - wrote at voice, uplink silent       → switch to Android.
 *   - nothing written, uplink heard twice → switch to Android.
 *   - Android's mute was silent too       → switch back to the kernel's.
 */
class RootCallCheck(
    private val root: RootPcm,
    private val audio: AudioManager,
    private val muteMic: Boolean,
    private val capturedFrames: () -> Long,
) {
    /**
     * Base for ms(), so every timestamp in the report is milliseconds since construction.
     */
    private val startedAt = SystemClock.uptimeMillis()
    private val checks = JSONArray()
    private val changes = JSONArray()
    private var micWasMuted = false
    private var firstMic: String? = null
    private var kernelClosed = false // the kernel's mute is closed by us and ours to reopen
    private var dump: String? = null
    private var stalled: String? = null
    /**
     * One of "none", "kernel" or "android". It is written by the poll thread and read by finish().
     */
    @Volatile private var way = "none"
    @Volatile private var running = false

    private var leaks = 0 // switch to Android only on two looks in a row
    private var touched = false // begin() took over the mute
    private var kernelSent: Double? = null // HIGHEST uplink level seen on the kernel's way
    private var androidSent: Double? = null
    private var androidTried = false // Android's mute was tried after a silent kernel uplink
    // Checks to run; extended after a switch.
    private var budget = CHECKS
    private var thread: Thread? = null

    /** Opens the mute way and returns which one took. */
    fun begin(): String {
        // Recorded even when muteMic is false, but put back in finish() only when touched is set.
        micWasMuted = audio.isMicrophoneMute
        // Without muteMic nothing is changed and way stays "none", so judge() ignores every
        // measure.
        if (!muteMic) return way
        touched = true
        // Try the kernel's mute first; fall back to Android's own.
        if (!toKernel("start")) toAndroid("start: the kernel's way refused")
        return way
    }

    fun start() {
        // Set before the thread starts, so pause() in the first pass does not see false and exit
        // at once.
        running = true
        thread = Thread(
            { runCatching { loop() }.onFailure { Log.w(TAG, "root call check: $it") } },
            "engine-root-check",
        ).apply { isDaemon = true; start() }
    }

    /** Stops the checks, restores the mute and reports what was seen. */
    fun finish(): JSONObject {
        running = false
        // Waits at most 4.8 s, one poll interval plus 1.8 s. pause() notices the stop within 100
        // ms, but a level measure already under way still has to return.
        thread?.join(EVERY_MS + 1_800L)
        // Done after the join, so normally the loop has already stopped switching ways.
        if (kernelClosed) {
            changes.put(JSONObject().put("at", ms()).put("end", root.mic(false).take(160)))
            kernelClosed = false
        }
        // The user's earlier mute is put back only when begin() took the mute over.
        if (touched) audio.isMicrophoneMute = micWasMuted
        return JSONObject()
            .put("helper", root.hello ?: JSONObject.NULL)
            .put("muteMic", muteMic)
            .put("firstMic", firstMic ?: JSONObject.NULL)
            .put("way", way)
            .put("changes", changes)
            .put("checks", checks)
            .put("kernelSent", kernelSent ?: JSONObject.NULL)
            .put("androidSent", androidSent ?: JSONObject.NULL)
            .put("stalled", stalled ?: JSONObject.NULL)
            .put("stats", root.lastStats ?: JSONObject.NULL)
            .put("dump", dump ?: JSONObject.NULL)
            .put("ms", ms())
    }

    private fun loop() {
        var b = 0
        // pause() returns false once finish() clears running, ending the loop between checks.
        // budget is re-read on each pass because judge() can make it grow.
        while (b < budget && pause(EVERY_MS)) {
            // The helper's dump is taken once, at the first check.
            if (dump == null) dump = root.dump().take(DUMP_MAX)
            // Frames captured during the measure tell a stall from a quiet stretch.
            val frames0 = capturedFrames()
            val said = root.level(LEVEL_MS)
            // frames counts only what was captured while the measure ran. On a successful measure,
            // fewer than MIN_FRAMES (20) ends the loop as a stall.
            val frames = capturedFrames() - frames0
            if (!running) break // asked to stop mid-measure
            // b counts only measures that finished while still running. It is what budget and
            // MAX_MISSES are compared against.
            b++
            val entry = JSONObject().put("at", ms()).put("way", way).put("said", said.take(SAID_MAX))
                .put("captured", frames)
            // The report keeps only the first 24 checks, but later ones still drive judge().
            if (checks.length() < MAX_CHECKS) checks.put(entry)
            when {
                said.startsWith("level sent=") -> {
                    // The downlink capture stood still: keep that as the finding and stop.
                    if (frames < MIN_FRAMES) {
                        stalled = "the downlink capture got $frames frames in a $LEVEL_MS ms measure"
                        break
                    }
                    // Captured before judge() so a switch it makes can be seen right after.
                    val w = way
                    // A reply missing either number skips judging for this pass, though the pass
                    // still counts against the budget.
                    val sent = value(said, "sent") ?: continue
                    val wrote = value(said, "wrote") ?: continue
                    // If judge() switches ways at check 7 of 8, then 7 + 5 > 8 and the budget
                    // becomes 11. A switch at check 2 leaves the budget at 8, since 6 checks still
                    // remain.
                    judge(sent, wrote)
                    // After a switch, extend the budget so the new way gets checks of its own.
                    if (way != w && b + 5 > budget) budget = b + CHECKS_AFTER_CHANGE
                }
                // The helper could not measure: give up once enough checks have passed.
                said.contains("no Voice") || said.contains("no free") || said.startsWith("err") -> {
                    // A miss on the third counted check or later ends the loop. Earlier misses,
                    // and replies matching no branch, just wait for the next pass.
                    if (b >= MAX_MISSES) break
                }
            }
        }
    }

    private fun judge(sent: Double, wrote: Double) {
        if (!touched) return // Android's own mute stands untouched; nothing to correct yet
        // Example on the kernel's way: wrote at -30 dB with sent at -75 dB means voice was written
        // but the uplink is below SILENT_DB, so Android's mute is tried.
        val written = wrote > VOICE_DB
        if (way == "kernel") {
            if (written) {
                // Keep the highest uplink level seen on the kernel's way.
                val best = kernelSent
                if (best == null || sent > best) kernelSent = sent
                // androidTried lets this switch happen at most once per call, so a silent uplink
                // cannot bounce the mute between the two ways.
                if (sent < SILENT_DB && !androidTried) {
                    androidTried = true
                    toAndroid("voice written at $wrote dB, uplink silent at $sent dB")
                }
                // Any check with voice written breaks a run of leak readings.
                leaks = 0
            } else if (sent > LEAK_DB) {
                // Example: sent at -40 then -38 dB with nothing written gives leaks 1, then 2, and
                // the second reading switches to Android. A quiet reading between them resets the
                // count.
                if (++leaks >= 2) toAndroid("nothing written, uplink at $sent dB: the phone's microphone is heard")
            } else {
                leaks = 0 // the uplink went quiet: no evidence either way
            }
        } else if (way == "android" && written) {
            // Keep the highest uplink level seen on Android's way.
            val best = androidSent
            if (best == null || sent > best) androidSent = sent
            // Android's mute was silent too and nothing leaked: back to the kernel's mute.
            if (androidTried && sent < SILENT_DB && leaks == 0) {
                toKernel("Android's mute was silent too ($sent dB): back to the kernel's, as iTell")
            }
        }
    }

    private fun toKernel(why: String): Boolean {
        // The helper's first reply is kept as firstMic for the report, whether or not it closed
        // the mic.
        val reply = root.mic(true)
        if (firstMic == null) firstMic = reply
        // A refused close is still logged in changes, but way and Android's mute stay as they
        // were.
        if (!reply.startsWith("mic closed")) {
            changes.put(JSONObject().put("at", ms()).put("to", "kernel").put("why", why).put("said", reply.take(160)))
            return false
        }
        kernelClosed = true
        // Android's mute is turned off so the uplink level reflects the kernel's mute alone.
        audio.isMicrophoneMute = false
        way = "kernel"
        changes.put(JSONObject().put("at", ms()).put("to", "kernel").put("why", why).put("said", reply.take(160)))
        return true
    }

    private fun toAndroid(why: String) {
        // Reopens the kernel mute before muting Android's. kernelClosed is cleared so finish()
        // does not reopen it a second time.
        if (kernelClosed) {
            changes.put(JSONObject().put("at", ms()).put("kernel", root.mic(false).take(160)))
            kernelClosed = false
        }
        audio.isMicrophoneMute = true // from this line on the phone's own microphone carries nothing but silence
        way = "android"
        changes.put(JSONObject().put("at", ms()).put("to", "android").put("why", why))
    }

    /** Reads `key=<number>` out of the helper's reply. */
    private fun value(said: String, key: String): Double? =
        Regex("\\b$key=(-?[0-9.]+)").find(said)?.groupValues?.get(1)?.toDoubleOrNull()

    /** Sleeps the poll interval in short slices, so finish() is not kept waiting. */
    private fun pause(ms: Long): Boolean {
        // With the 3 s interval this is about 30 slices of 100 ms, so a stop is noticed within one
        // slice.
        val end = SystemClock.uptimeMillis() + ms
        while (running && SystemClock.uptimeMillis() < end) Thread.sleep(100)
        return running
    }

    private fun ms() = SystemClock.uptimeMillis() - startedAt

    companion object {
        private const val TAG = "ZenvavanEngine"
        private const val CHECKS = 8 // ~24 s of checks
        private const val CHECKS_AFTER_CHANGE = 4 // checks kept for the new way after a switch
        private const val MAX_MISSES = 3 // checks after which a measure that could not be taken ends the loop
        private const val MAX_CHECKS = 24 // checks kept in the report
        /** Poll interval between level checks. */
        private const val EVERY_MS = 3_000L
        private const val LEVEL_MS = 800 // the level window the check itself measures over
        private const val MIN_FRAMES = 20L // fewer frames than this in a measure means the capture stalled
        private const val SILENT_DB = -70.0 // below this the uplink counts as silent
        private const val VOICE_DB = -45.0 // above this the helper wrote voice
        private const val LEAK_DB = -45.0 // above this, with nothing written, the uplink is heard
        private const val SAID_MAX = 200 // how much of the helper's reply is kept per check
        private const val DUMP_MAX = 3_600 // how much of the helper's dump is kept
    }
}
