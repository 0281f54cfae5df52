/*
 * The engine's side of one call's audio: it records the far end with the first capture method
 * that opens and hands each 20 ms frame to the app, and plays the paired device's frames into the
 * call with the chosen inject method. start() says which ways it took ("started" info); stop()
 * closes everything and reports what the call's audio did ("stopped" info): the inject trace that
 * the app judges (Trace.injectProblem), the root helper's record, and the far end's level at each
 * call volume. The inject thread, the capture thread and the link thread share only the counters,
 * which are volatile or atomic.
 */
package app.zenvavan.android.engine

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.os.Build
import android.os.SystemClock
import android.util.Log
import app.zenvavan.android.HeardCheck
import org.json.JSONObject
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.log10
import kotlin.math.sqrt

internal class CallAudio(
    private val context: Context,
    private val audio: AudioManager,
    /** The app's settings: "capture" and "inject" picker indexes, "mute_mic", "skip" (methods answered not heard). */
    private val config: JSONObject,
    /** Receives each captured 20 ms frame. */
    private val out: (ShortArray) -> Unit,
) {
    private var record: AudioRecord? = null
    private var track: AudioTrack? = null
    private var root: RootPcm? = null
    private var rootCheck: RootCallCheck? = null
    private val headphone = FakeHeadphone(audio)
    private var micWasMuted: Boolean? = null
    @Volatile private var running = false
    private val threads = mutableListOf<Thread>()
    private val queue = LinkedBlockingDeque<ShortArray>()

    private var injectMethod = -1
    private var captureMethod = -1
    private var expectTelephony = false
    private val startedAt = SystemClock.uptimeMillis()
    private val captured = AtomicLong()
    private val inFrames = AtomicLong()
    private val voiceFrames = AtomicLong()
    private val written = AtomicLong() // samples
    private val errors = AtomicLong()
    @Volatile private var routeChanges = 0
    @Volatile private var route: Int? = null
    @Volatile private var stuck = false
    /** Far-end level sums by call volume: volume -> (sum of levels, frames). */
    private val levels = HashMap<Int, Pair<Long, Long>>()

    /** Opens capture and inject; the returned info goes out as the "started" event. */
    fun start(): JSONObject {
        val info = JSONObject()
        running = true
        val capture = openCapture(info)
        if (capture == null) info.put("captureError", "no capture method opened")
        openInject(info)
        info.put("capture", captureMethod).put("inject", injectMethod)
            .put("way", InjectContract.WAYS.getOrNull(injectMethod) ?: JSONObject.NULL)
        micWasMuted = audio.isMicrophoneMute
        if (config.optBoolean("mute_mic", true) && rootCheck == null) audio.isMicrophoneMute = true
        info.put("micMuted", audio.isMicrophoneMute)
        capture?.let { r -> threads += Thread({ captureLoop(r) }, "engine-capture").apply { isDaemon = true; start() } }
        threads += Thread({ injectLoop() }, "engine-inject").apply { isDaemon = true; start() }
        rootCheck?.start()
        return info
    }

    /** A frame of the paired device's voice; the oldest are dropped when the player falls behind. */
    fun inject(pcm: ShortArray) {
        if (!running) return
        inFrames.incrementAndGet()
        if (rms(pcm) > VOICE_RMS) voiceFrames.incrementAndGet()
        queue.offerLast(pcm)
        while (queue.size > MAX_QUEUED) queue.pollFirst()
    }

    /** Closes everything; the returned info goes out as the "stopped" event. */
    fun stop(): JSONObject {
        running = false
        queue.offerLast(ShortArray(0))
        threads.forEach { it.join(1500) }
        val info = JSONObject()
        rootCheck?.let { info.put("rootCall", it.finish()) }
        val t = track
        val played = if (t != null) runCatching { t.playbackHeadPosition.toLong() * 1000 / RATE }.getOrDefault(0L)
            else written.get() * 1000 / RATE
        if (injectMethod >= 0) info.put("inject", JSONObject()
            .put("method", injectMethod).put("way", InjectContract.WAYS[injectMethod])
            .put("ms", SystemClock.uptimeMillis() - startedAt)
            .put("expectTelephony", expectTelephony)
            .put("route", route ?: JSONObject.NULL)
            .put("routeEnd", runCatching { t?.routedDevice?.type }.getOrNull() ?: JSONObject.NULL)
            .put("routeChanges", routeChanges)
            .put("writtenMs", written.get() * 1000 / RATE)
            .put("playedMs", played)
            .put("errors", errors.get())
            .put("stuck", stuck)
            .put("inFrames", inFrames.get())
            .put("voiceMs", voiceFrames.get() * FRAME_MS))
        val byVolume = JSONObject()
        synchronized(levels) { levels.forEach { (v, s) -> byVolume.put(v.toString(), s.first / maxOf(1L, s.second)) } }
        if (byVolume.length() > 0) info.put("downlinkByVolume", byVolume)
        info.put("captured", captured.get())
        runCatching { record?.stop() }; runCatching { record?.release() }
        runCatching { track?.stop() }; runCatching { track?.release() }
        root?.let { info.put("rootClose", it.close()) }
        if (headphone.plugged) info.put("headphones", headphone.unplug())
        micWasMuted?.let { if (rootCheck == null) audio.isMicrophoneMute = it }
        return info
    }

    private fun openCapture(info: JSONObject): AudioRecord? {
        val chosen = config.optInt("capture", 0)
        val order = if (chosen in 1..CaptureContract.METHODS.size) listOf(chosen - 1)
            else listOf(CaptureContract.EXTRACTION, CaptureContract.VOICE_CALL, CaptureContract.VOICE_DOWNLINK,
                CaptureContract.VOICE_COMMUNICATION, CaptureContract.MIC)
        val tried = JSONObject()
        for (m in order) {
            val r = runCatching { openRecord(context, audio, m) }.onFailure { tried.put(m.toString(), "$it".take(120)) }.getOrNull()
                ?: continue
            captureMethod = m
            record = r
            if (tried.length() > 0) info.put("captureTried", tried)
            return r
        }
        info.put("captureTried", tried)
        return null
    }

    private fun openInject(info: JSONObject) {
        val chosen = config.optInt("inject", 0)
        val skip = config.optJSONArray("skip")?.let { a -> (0 until a.length()).map { a.optInt(it) }.toSet() }.orEmpty()
        val order = if (chosen in 1..InjectContract.METHODS.size) listOf(chosen - 1) else {
            val all = listOf(InjectContract.INJECTION, InjectContract.TELEPHONY_OUTPUT, InjectContract.ROOT,
                InjectContract.ROOT_HEADPHONES, InjectContract.FORWARDING, InjectContract.BACKGROUND_SOUND,
                InjectContract.TAGGED, InjectContract.VOICE_COMMUNICATION, InjectContract.VOICE_CALL_STREAM,
                InjectContract.HEADPHONES)
            // Ways answered "not heard" are left out; once every such way is, the call goes back
            // to the plain ways and the app asks no more.
            if (HeardCheck.SKIPPABLE.all { it in skip }) info.put("skipExhausted", true)
            all.filterNot { it in skip && it in HeardCheck.SKIPPABLE }
        }
        val tried = JSONObject()
        for (m in order) {
            val ok = runCatching { openInjectMethod(m, info) }.onFailure { tried.put(m.toString(), "$it".take(120)) }.getOrDefault(false)
            if (ok) { injectMethod = m; break }
            if (headphone.plugged) headphone.unplug()
        }
        if (tried.length() > 0) info.put("injectTried", tried)
    }

    private fun openInjectMethod(m: Int, info: JSONObject): Boolean {
        when (m) {
            InjectContract.ROOT, InjectContract.ROOT_HEADPHONES -> {
                val helper = RootPcm.instance ?: error("no root helper")
                if (m == InjectContract.ROOT_HEADPHONES) info.put("headphones", headphone.plug())
                val said = helper.open(RATE)
                if (!said.startsWith("ok")) error(said)
                root = helper
                rootCheck = RootCallCheck(helper, audio, config.optBoolean("mute_mic", true)) { captured.get() }
                    .also { info.put("rootMute", it.begin()) }
                return true
            }
            InjectContract.INJECTION -> {
                if (Build.VERSION.SDK_INT < 31) error("needs Android 12")
                track = AudioManager::class.java.getMethod("getCallUplinkInjectionAudioTrack", AudioFormat::class.java)
                    .invoke(audio, format(AudioFormat.CHANNEL_OUT_MONO)) as AudioTrack
                expectTelephony = true
            }
            InjectContract.TELEPHONY_OUTPUT -> {
                val tx = audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS).firstOrNull { it.type == AudioDeviceInfo.TYPE_TELEPHONY }
                    ?: error("no telephony output")
                track = newTrack(AudioAttributes.USAGE_VOICE_COMMUNICATION, null).also { it.setPreferredDevice(tx) }
                expectTelephony = true
            }
            InjectContract.HEADPHONES, InjectContract.BACKGROUND_SOUND -> {
                val plugged = headphone.plug()
                info.put("headphones", plugged)
                if (plugged.has("error")) error(plugged.optString("error"))
                if (m == InjectContract.BACKGROUND_SOUND) info.put("bgsOpenMic", plugged.optBoolean("listed"))
                track = newTrack(if (m == InjectContract.HEADPHONES) AudioAttributes.USAGE_VOICE_COMMUNICATION else AudioAttributes.USAGE_MEDIA, null)
            }
            InjectContract.FORWARDING -> {
                if (!Build.MANUFACTURER.equals("samsung", ignoreCase = true)) error("Samsung only")
                info.put("forwarding", true)
                track = newTrack(AudioAttributes.USAGE_VOICE_COMMUNICATION, null)
            }
            InjectContract.TAGGED -> track = newTrack(AudioAttributes.USAGE_VOICE_COMMUNICATION, "uplink")
            InjectContract.VOICE_CALL_STREAM -> track = newTrack(-1, null)
            else -> track = newTrack(AudioAttributes.USAGE_VOICE_COMMUNICATION, null)
        }
        val t = track ?: return false
        if (t.state != AudioTrack.STATE_INITIALIZED) { t.release(); track = null; error("track not initialized") }
        t.addOnRoutingChangedListener(AudioTrack.OnRoutingChangedListener { routeChanges++ }, null)
        t.play()
        return true
    }

    private fun newTrack(usage: Int, tag: String?): AudioTrack {
        val attributes = AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
        // -1: the old voice-call stream, as an app before attributes would play it.
        if (usage < 0) @Suppress("DEPRECATION") attributes.setLegacyStreamType(AudioManager.STREAM_VOICE_CALL)
        else attributes.setUsage(usage)
        if (tag != null) AudioAttributes.Builder::class.java.getMethod("addTag", String::class.java).invoke(attributes, tag)
        return AudioTrack.Builder().setAudioAttributes(attributes.build()).setAudioFormat(format(AudioFormat.CHANNEL_OUT_MONO))
            .setTransferMode(AudioTrack.MODE_STREAM)
            .setBufferSizeInBytes(maxOf(AudioTrack.getMinBufferSize(RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), FRAME * 8))
            .build()
    }

    private fun captureLoop(r: AudioRecord) {
        runCatching {
            r.startRecording()
            val buf = ShortArray(FRAME)
            while (running) {
                val n = r.read(buf, 0, FRAME)
                if (n <= 0) { if (n < 0) break else continue }
                val frame = buf.copyOf(n)
                captured.incrementAndGet()
                val volume = audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL)
                val level = level(frame)
                synchronized(levels) { val s = levels[volume] ?: (0L to 0L); levels[volume] = (s.first + level) to (s.second + 1) }
                out(frame)
            }
        }.onFailure { Log.w(TAG, "capture ended: $it") }
    }

    private fun injectLoop() {
        var lastHead = -1
        var sameSince = 0L
        while (running) {
            val pcm = queue.pollFirst(200, TimeUnit.MILLISECONDS) ?: continue
            if (pcm.isEmpty()) break
            val h = root
            if (h != null) {
                if (h.write(pcm)) written.addAndGet(pcm.size.toLong()) else errors.incrementAndGet()
                continue
            }
            val t = track ?: continue
            val n = t.write(pcm, 0, pcm.size)
            if (n < 0) { errors.incrementAndGet(); continue }
            written.addAndGet(n.toLong())
            if (route == null) route = runCatching { t.routedDevice?.type }.getOrNull()
            // A head that does not move for a second while frames are written: the output is stuck.
            val head = t.playbackHeadPosition
            val now = SystemClock.uptimeMillis()
            if (head != lastHead) { lastHead = head; sameSince = now } else if (now - sameSince > 1000) stuck = true
        }
    }

    companion object {
        private const val TAG = "ZenvavanEngine"
        const val RATE = 16_000
        const val FRAME_MS = 20L
        const val FRAME = 320
        private const val MAX_QUEUED = 10
        private const val VOICE_RMS = 300.0

        fun format(channel: Int): AudioFormat = AudioFormat.Builder().setSampleRate(RATE)
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT).setChannelMask(channel).build()

        /** Opens capture method [m] (an index of CaptureContract) and checks it records. */
        fun openRecord(context: Context, audio: AudioManager, m: Int): AudioRecord {
            val r = if (m == CaptureContract.EXTRACTION) {
                if (Build.VERSION.SDK_INT < 31) error("needs Android 12")
                AudioManager::class.java.getMethod("getCallDownlinkExtractionAudioRecord", AudioFormat::class.java)
                    .invoke(audio, format(AudioFormat.CHANNEL_IN_MONO)) as AudioRecord
            } else {
                val min = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
                val builder = AudioRecord.Builder().setAudioSource(CaptureContract.SOURCES[m])
                    .setAudioFormat(format(AudioFormat.CHANNEL_IN_MONO)).setBufferSizeInBytes(maxOf(min, FRAME * 8))
                if (Build.VERSION.SDK_INT >= 31) builder.setContext(context)
                builder.build()
            }
            if (r.state != AudioRecord.STATE_INITIALIZED) { r.release(); error("record not initialized") }
            return r
        }

        fun rms(pcm: ShortArray): Double {
            if (pcm.isEmpty()) return 0.0
            var sum = 0.0
            for (s in pcm) sum += s.toDouble() * s
            return sqrt(sum / pcm.size)
        }

        /** The frame's level in dB below full scale, or -120 for silence. */
        fun rmsDb(pcm: ShortArray): Double = rms(pcm).let { if (it < 1.0) -120.0 else 20 * log10(it / 32768.0) }

        /** A level that is positive when something is heard: dB above -90 dBFS, at least 0. */
        fun level(pcm: ShortArray): Long = (rmsDb(pcm) + 90).toLong().coerceAtLeast(0L)
    }
}
