/*
 * The engine itself: a process with shell rights (started over wireless debugging, by Shizuku or
 * by the root helper) that links to the app's loopback server on port 47199 with the token
 * handshake and then does, on the app's behalf, what only such a process may: call audio, the
 * system log, app-op and notification-listener grants, the hotspot, USSD codes, the clipboard and
 * the precise call state. It answers each command with the event the app expects, and links again
 * whenever the link drops; when the app's service stays away after a link it starts it again.
 * Commands run one at a time on the work thread; slow ones (research, system log, tests) on their
 * own thread; audio frames go straight to the call.
 */
package app.zenvavan.android.engine

import android.content.ClipboardManager
import android.content.Context
import android.media.AudioManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Looper
import android.os.Process
import android.telephony.PreciseCallState
import android.telephony.SubscriptionManager
import android.telephony.TelephonyCallback
import android.telephony.TelephonyManager
import android.util.Log
import app.zenvavan.protocol.Frame
import app.zenvavan.protocol.FrameReader
import app.zenvavan.protocol.FrameWriter
import app.zenvavan.protocol.Secure
import app.zenvavan.protocol.SystemLogFilter
import org.json.JSONArray
import org.json.JSONObject
import java.net.ConnectException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.Executors
import kotlin.system.exitProcess

class EngineClient(private val base: Context?, private val token: String) {

    @Volatile private var running = true
    @Volatile private var socket: Socket? = null
    @Volatile private var writer: FrameWriter? = null

    private val startedAt = System.currentTimeMillis()
    private var revives = 0
    private var lastRevive: String? = null
    private var linkedOnce = false
    /** Since when the app's server has refused every link, 0 while it answers. */
    private var awaySince = 0L
    private var lastReviveAt = 0L

    private val context: Context by lazy { ShellEnv.create(base) }
    private val audio: AudioManager by lazy { ShellEnv.audioManager(context) }

    private val work = Executors.newSingleThreadExecutor { r -> Thread(r, "engine-work").apply { isDaemon = true } }
    private val slow = Executors.newSingleThreadExecutor { r -> Thread(r, "engine-slow").apply { isDaemon = true } }

    /** The app's audio settings, as its last "config" command gave them. */
    @Volatile private var config = JSONObject()
    @Volatile private var call: CallAudio? = null
    private var clipListener: ClipboardManager.OnPrimaryClipChangedListener? = null
    private var callWatch: TelephonyCallback? = null

    /**
     * Links to the app and serves it until [shutdown]; each lost link is tried again. Started from
     * a shell (app_process), the calling thread is the process's main thread: it then turns the
     * main looper, on which the system delivers the clipboard's callbacks, while the link runs on
     * its own thread.
     */
    fun runForever() {
        runCatching { FakeHeadphone.unplugLeftOver(audio) }.getOrNull()?.let { Log.i(TAG, "left-over fake headphones: $it") }
        val main = Looper.getMainLooper()
        if (main != null && Looper.myLooper() == main) {
            val link = Thread({ serve(); main.quitSafely() }, "engine-link")
            link.start()
            Looper.loop()
            link.join()
        } else serve()
    }

    private fun serve() {
        while (running) {
            val failure = runCatching { linkOnce() }.exceptionOrNull()
            if (!running) break
            if (failure != null) Log.w(TAG, "link ended: $failure")
            // The app turned this engine away for good: a newer build's engine is linked, or the
            // app's token is another one now.
            if (failure?.message?.let { m -> REFUSED.any { m.contains(it) } } == true) break
            if (failure is ConnectException) reviveApp() else awaySince = 0
            Thread.sleep(RETRY_MS)
        }
        running = false
    }

    fun shutdown() {
        running = false
        work.execute { stopCall(false) }
        runCatching { socket?.close() }
    }

    private fun linkOnce() {
        Socket().use { s ->
            socket = s
            s.connect(InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 3000)
            s.tcpNoDelay = true
            val reader = FrameReader(s.getInputStream())
            val out = FrameWriter(s.getOutputStream())
            Secure.clientHandshake(reader, out, token.toByteArray(), "engine", hello(s))
            writer = out
            linkedOnce = true
            awaySince = 0
            Log.i(TAG, "linked to the app")
            try {
                while (true) when (val frame = reader.read() ?: break) {
                    is Frame.Json -> { val m = frame.message; work.execute { runCatching { handle(m) }.onFailure { fail(m, it) } } }
                    is Frame.Audio -> call?.inject(frame.pcm)
                    else -> {}
                }
            } finally {
                writer = null
                // The call's audio has no one to go to: end it, as "stop" would.
                work.execute { stopCall(false) }
            }
        }
    }

    private fun hello(s: Socket): JSONObject {
        val peer = when (val p = LoopbackPeer.of(s)) {
            is LoopbackPeer.Result.Uid -> "uid ${p.uid}"
            LoopbackPeer.Result.Missing -> "no row"
            LoopbackPeer.Result.Unreadable -> "unreadable"
        }
        return JSONObject().put("version", VERSION).put("uid", Process.myUid()).put("pid", Process.myPid())
            .put("started", startedAt).put("revives", revives).put("last_revive", lastRevive ?: JSONObject.NULL)
            .put("root", RootPcm.instance != null).put("peer_check", peer)
    }

    /** The app's service went away after a link: start it again, at most once a minute. */
    private fun reviveApp() {
        if (!linkedOnce) return
        val now = System.currentTimeMillis()
        if (awaySince == 0L) awaySince = now
        if (now - awaySince < 10_000 || now - lastReviveAt < 60_000) return
        lastReviveAt = now
        val r = shell("am", "start-foreground-service", "-n", "$APP/app.zenvavan.android.BridgeService")
        revives++
        lastRevive = "${java.text.SimpleDateFormat("MM-dd HH:mm:ss", java.util.Locale.US).format(java.util.Date(now))}: ${r.second.trim().take(80)}"
        Log.i(TAG, "app service started again: $lastRevive")
    }

    private fun send(type: String, vararg pairs: Pair<String, Any?>) {
        val w = writer ?: return
        runCatching { w.send(type, *pairs) }.onFailure { Log.w(TAG, "send $type failed: $it") }
    }

    private fun fail(msg: JSONObject, t: Throwable) {
        Log.w(TAG, "${msg.optString("t")} failed", t)
        send("error", "msg" to "${msg.optString("t")}: ${t.message ?: t.javaClass.simpleName}".take(200))
    }

    private fun handle(msg: JSONObject) {
        when (val t = msg.optString("t")) {
            "shutdown" -> {
                Log.i(TAG, "asked to shut down")
                stopCall(false)
                running = false
                runCatching { socket?.close() }
                exitProcess(0)
            }
            "config" -> config = msg
            "key" -> shell("input", "keyevent", msg.optInt("code").toString())
            "start" -> startCall()
            "stop" -> stopCall(true)
            "probe" -> send("diag", "result" to probe())
            "syslog" -> slow.execute {
                val since = msg.optLong("since")
                send("syslog", "since" to since, "lines" to JSONArray(systemLog(since)))
            }
            "appop" -> {
                val op = msg.optString("op")
                send("appop", "op" to op, "ok" to (shell("appops", "set", APP, op, "allow").first == 0))
            }
            "notif_listener" -> send("notif_listener",
                "ok" to (shell("cmd", "notification", "allow_listener", msg.optString("component")).first == 0))
            "watch_call" -> watchCall()
            "clip_watch" -> clipWatch(msg.optBoolean("on"))
            "test_capture", "test_inject" -> slow.execute {
                val method = msg.optInt("method")
                // A failed test names its method as a finished one does, so a later result replaces it.
                val name = (if (t == "test_capture") CaptureContract.METHODS else InjectContract.METHODS).getOrElse(method) { "$method" }
                send("diag", "result" to runCatching { test(t, method, msg.optLong("ms", 3000)) }
                    .getOrElse { JSONObject().put("test", t).put("method", name).put("result", "failed: $it".take(120)) })
            }
            "research" -> slow.execute {
                send("research", "result" to runCatching { AudioResearch.run() }.getOrElse { JSONObject().put("error", "$it".take(200)) })
            }
            "tether" -> {
                val on = msg.optBoolean("on")
                Tethering.set(context, on) { ok, detail ->
                    send("tether", "reason" to msg.optString("reason"), "on" to on, "ok" to ok, "detail" to detail)
                    work.execute { reportHotspot() }
                }
            }
            "hotspot" -> reportHotspot()
            "ussd" -> {
                val id = msg.optLong("id")
                val sub = msg.optInt("sub", -1).takeIf { it >= 0 } ?: SubscriptionManager.getDefaultSubscriptionId()
                UssdRequest.send(sub, msg.optString("code"), 30_000) { code, text ->
                    send("ussd", "id" to id, "code" to code, "text" to (text ?: ""))
                }
            }
            "upgrade" -> upgrade(msg)
            "whitelist" -> shell("cmd", "deviceidle", "whitelist", "+" + msg.optString("pkg", APP))
            "sms_delete", "sms_read" -> smsOp(t, msg.optJSONArray("ids") ?: JSONArray())
            else -> Log.i(TAG, "unknown command $t")
        }
    }

    private fun startCall() {
        if (call != null) return
        val c = CallAudio(context, audio, config) { pcm -> writer?.let { w -> runCatching { w.sendAudio(pcm) } } }
        call = c
        send("started", "info" to c.start())
    }

    private fun stopCall(tell: Boolean) {
        val c = call ?: return
        call = null
        val info = c.stop()
        if (tell) send("stopped", "info" to info)
    }

    /** What this phone offers for call audio. */
    private fun probe(): JSONObject {
        val r = JSONObject().put("device", "${Build.MANUFACTURER} ${Build.MODEL}").put("android", Build.VERSION.SDK_INT)
            .put("soc", ShellEnv.soc()).put("uid", Process.myUid())
        val outputs = runCatching { audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS).map { it.type } }.getOrDefault(emptyList())
        r.put("outputs", JSONArray(outputs)).put("telephonyOutput", 18 in outputs)
        if (Build.VERSION.SDK_INT >= 31) r.put("interceptable", runCatching {
            AudioManager::class.java.getMethod("isPstnCallAudioInterceptable").invoke(audio) as Boolean
        }.getOrElse { "$it".take(80) })
        val helper = RootPcm.instance
        if (helper != null) {
            val said = helper.probe()
            r.put("root", said.take(200)).put("rootIncall", said.startsWith("probe") && said.contains("incall", ignoreCase = true))
        } else r.put("rootIncall", false)
        if (Build.MANUFACTURER.equals("samsung", ignoreCase = true)) {
            r.put("forwardingCheck", JSONArray(listOf("global", "secure", "system").flatMap { ns ->
                shell("settings", "list", ns).second.lines().filter { FORWARDING_SETTING.containsMatchIn(it) }.map { "$ns/$it".take(120) }
            }.take(20)))
        }
        r.put("notes", JSONArray(ShellEnv.getNotes().takeLast(10)))
        return r
    }

    /** One capture or inject method tried for [ms], while no call's audio runs. */
    private fun test(kind: String, method: Int, ms: Long): JSONObject {
        val result = JSONObject().put("test", kind)
        if (call != null) return result.put("method", method).put("result", "busy with a call")
        if (kind == "test_capture") {
            result.put("method", CaptureContract.METHODS.getOrElse(method) { "$method" })
            val r = CallAudio.openRecord(context, audio, method)
            try {
                r.startRecording()
                val buf = ShortArray(CallAudio.FRAME)
                var sum = 0.0; var n = 0L
                val end = System.currentTimeMillis() + ms
                while (System.currentTimeMillis() < end) {
                    val got = r.read(buf, 0, buf.size)
                    if (got <= 0) break
                    val rms = CallAudio.rms(buf.copyOf(got)); sum += rms * rms; n++
                }
                val db = if (n == 0L || sum == 0.0) -120.0 else 20 * kotlin.math.log10(kotlin.math.sqrt(sum / n) / 32768.0)
                result.put("rmsDb", Math.round(db * 10) / 10.0)
                    .put("result", if (n == 0L) "no audio" else if (db < -80) "silent" else "ok")
            } finally { r.stop(); r.release() }
        } else {
            result.put("method", InjectContract.METHODS.getOrElse(method) { "$method" })
            // A 440 Hz tone through that method alone, with nothing captured.
            val c = CallAudio(context, audio, JSONObject(config.toString()).put("inject", method + 1).put("capture", -1).put("mute_mic", false)) {}
            val info = c.start()
            val tone = ShortArray(CallAudio.FRAME)
            var phase = 0.0
            val end = System.currentTimeMillis() + ms
            while (System.currentTimeMillis() < end) {
                for (i in tone.indices) { tone[i] = (3000 * kotlin.math.sin(phase)).toInt().toShort(); phase += 2 * Math.PI * 440 / CallAudio.RATE }
                c.inject(tone.copyOf())
                Thread.sleep(CallAudio.FRAME_MS)
            }
            val stopped = c.stop().optJSONObject("inject")
            result.put("result", if (stopped == null) "failed: ${info.optJSONObject("injectTried") ?: "no way opened"}".take(160)
                else "played ${stopped.optLong("playedMs")} ms, route ${stopped.opt("route")}")
        }
        return result
    }

    /** The system log lines since [since] that may tell why the engine was lost. */
    private fun systemLog(since: Long): List<String> {
        val from = "%d.%03d".format(since / 1000, since % 1000)
        val lines = shell("logcat", "-d", "-b", "main,system,events", "-v", "threadtime", "-T", from).second.lines()
        val tags = SystemLogFilter.ABOUT_US_TAGS + SystemLogFilter.ADB_TAGS + SystemLogFilter.USB_TAGS
        return lines.filter { line ->
            if (SystemLogFilter.NOISE.containsMatchIn(line)) return@filter false
            if (SystemLogFilter.OWN_COMMANDS.any { line.contains(it.toString()) }) return@filter false
            if (SystemLogFilter.SETTING_PUT.containsMatchIn(line)) return@filter true
            val tag = SystemLogFilter.LINE.find(line)?.groupValues?.get(1) ?: return@filter false
            when {
                tag in SystemLogFilter.USB_TAGS -> SystemLogFilter.USB_WHY.containsMatchIn(line)
                tag in tags -> true
                else -> SystemLogFilter.BLOCKER_TAG.containsMatchIn(tag)
            }
        }.takeLast(400)
    }

    /** Reports when the foreground call is answered (precise call state), Android 12 on. */
    private fun watchCall() {
        if (callWatch != null) return
        if (Build.VERSION.SDK_INT < 31) { send("error", "msg" to "the precise call state needs Android 12"); return }
        val tm = context.getSystemService(TelephonyManager::class.java)
        val cb = object : TelephonyCallback(), TelephonyCallback.PreciseCallStateListener {
            override fun onPreciseCallStateChanged(state: PreciseCallState) {
                send("precise", "fg" to state.foregroundCallState)
            }
        }
        tm.registerTelephonyCallback(work, cb)
        callWatch = cb
    }

    private fun clipWatch(on: Boolean) {
        val clipboard = context.getSystemService(ClipboardManager::class.java) ?: return
        clipListener?.let { clipboard.removePrimaryClipChangedListener(it) }
        clipListener = null
        if (!on) return
        val l = ClipboardManager.OnPrimaryClipChangedListener {
            val text = runCatching { clipboard.primaryClip?.getItemAt(0)?.coerceToText(context)?.toString() }.getOrNull()
            if (!text.isNullOrEmpty()) send("clip", "text" to text)
        }
        clipboard.addPrimaryClipChangedListener(l)
        clipListener = l
    }

    /** The hotspot's network name while it is on, and the Wi-Fi this phone is on. */
    private fun reportHotspot() {
        val wifi = context.getSystemService(WifiManager::class.java)
        val ssid = runCatching {
            val on = WifiManager::class.java.getMethod("isWifiApEnabled").invoke(wifi) as Boolean
            if (!on) null else {
                val config = WifiManager::class.java.getMethod("getSoftApConfiguration").invoke(wifi)
                config?.javaClass?.getMethod("getSsid")?.invoke(config) as String?
            }
        }.getOrNull()
        @Suppress("DEPRECATION")
        val current = runCatching { wifi.connectionInfo?.ssid }.getOrNull()
            ?.removeSurrounding("\"")?.takeIf { it.isNotEmpty() && it != WifiManager.UNKNOWN_SSID && it != "<unknown ssid>" }
        send("hotspot", "ssid" to (ssid ?: ""), "wifi" to (current ?: ""))
    }

    /** Starts the engine of the app's newer build beside this one; that one takes the link over. */
    private fun upgrade(msg: JSONObject) {
        val classpath = msg.optString("classpath")
        if (classpath.isEmpty() || base != null) {
            send("upgrade", "ok" to false, "reason" to if (base != null) "runs as a Shizuku service" else "no classpath")
            return
        }
        val r = shell("sh", "-c", "CLASSPATH=$classpath setsid app_process /system/bin $MAIN $token </dev/null >/dev/null 2>&1 &")
        send("upgrade", "ok" to (r.first == 0), "reason" to r.second.trim().take(120))
    }

    private fun smsOp(op: String, ids: JSONArray) {
        val list = (0 until ids.length()).map { ids.optLong(it) }.filter { it > 0 }
        val where = "_id IN (${list.joinToString(",") { "?" }})"
        val args = list.map { it.toString() }.toTypedArray()
        val result = runCatching {
            val uri = Uri.parse("content://sms")
            if (list.isEmpty()) 0
            else if (op == "sms_delete") context.contentResolver.delete(uri, where, args)
            else context.contentResolver.update(uri, android.content.ContentValues().apply { put("read", 1); put("seen", 1) }, where, args)
        }
        send("sms_done", "op" to op, "count" to result.getOrDefault(0), "ids" to ids,
            "error" to (result.exceptionOrNull()?.toString()?.take(120) ?: ""))
    }

    companion object {
        private const val TAG = "ZenvavanEngine"
        /** This build's engine; the app replaces engines of other builds. */
        const val VERSION = 170
        const val PORT = 47199
        private const val RETRY_MS = 2000L
        private const val APP = "app.zenvavan.android.global"
        private const val MAIN = "app.zenvavan.android.engine.EngineMain"
        /** Refusals after which linking again is no use. */
        private val REFUSED = listOf("newer build", "bad engine token", "wrong pairing key")
        private val FORWARDING_SETTING = Regex("(?i)mdec|call_?fork|continuity|cmc|call_?text|other_devices")

        /** Runs a command; its exit code and its output (with errors), or -1 and the failure. */
        fun shell(vararg args: String): Pair<Int, String> = runCatching {
            val p = ProcessBuilder(*args).redirectErrorStream(true).start()
            val text = p.inputStream.bufferedReader().readText()
            p.waitFor() to text
        }.getOrElse { -1 to it.toString() }
    }
}
