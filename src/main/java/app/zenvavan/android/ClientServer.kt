/*
 * Runs the client-facing frame server: it names a slot for each incoming hello, checks the
 * protocol version, keys the handshake, decides admission and then routes traffic per slot. Main,
 * push and widget slots are handed to the BridgeService `listener`, mostly on its `bridge`
 * executor. Files slots are served inline through `FileServer`. Link slots only receive a pairing
 * link. Device rules come from `rules` when it is set, and without it every admission and
 * permission check passes. The slot-keyed maps (`slotDevices`, `ownKeySlots`, `fileWriters`,
 * `mainAddresses`) tie later frames and disconnects back to the device that opened the slot.
 */
package app.zenvavan.android

import android.os.Build
import android.os.Environment
import android.telephony.TelephonyManager
import androidx.tracing.Trace
import app.zenvavan.protocol.FrameReader
import app.zenvavan.protocol.FrameWriter
import app.zenvavan.protocol.Secure
import app.zenvavan.android.ui.Pairing
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress
import java.util.Locale
import java.util.TreeMap
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.abs

/**
 * `refusal`, when it returns a pair, refuses every connection except link channels and Bluetooth
 * files/link attempts, because `admit` checks it before anything else applies; `pairingKey`
 * supplies the shared key text that `secure` parses.
 */
class ClientServer(
    private val pairingKey: () -> String,
    private val refusal: () -> Pair<String, String?>?,
    // kid → secret of a one-time notification pairing code, and spending that secret.
    private val notifyCode: (String) -> String?,
    private val spendNotifyCode: (String) -> Boolean,
    private val files: FileServer,
    private val listener: BridgeService,
) : FrameServer("client", 47100, null) {
    /**
     * Read in `secure` only while unexpired, and consumed in `onConnected`: the first link slot
     * gets it and it is cleared even when no link was sent.
     */
    @Volatile
    var linkOffer: LinkOffer? = null

    /**
     * A computer being connected: the secret its link channel proves, the pairing link it is
     * given, and the time the offer ends.
     */
    class LinkOffer(val secret: ByteArray, val pairLink: String, val expires: Long) {
        // Set once the link went out to the computer.
        @Volatile
        var taken = false
    }

    // Told the peer address of every main channel.
    @Volatile
    var onMainAddress: ((InetAddress) -> Unit)? = null

    /**
     * While null, `admit` admits everything, `filter` passes messages unchanged, `mayPromote`
     * allows and `secure` falls back to the shared key.
     */
    @Volatile
    var rules: RootHelper? = null

    // slot → main slot of the device behind it; not kept for link and notify slots.
    private val slotDevices = java.util.concurrent.ConcurrentHashMap<String, String>()

    // A main slot is its own device; any other slot maps through `slotDevices`.
    fun deviceOfSlot(slot: String): String? =
        if (slot == "main" || slot.startsWith("main#")) slot else slotDevices[slot]

    /**
     * Both limits are 15 seconds.
     */
    override val readTimeoutMs = 15_000
    override val handshakeDeadlineMs = 15_000L

    // Slots whose client said it authenticates with its own device key.
    val ownKeySlots = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()

    /**
     * Only LAN source addresses are accepted. Loopback is accepted too when the system property
     * zenvavan.peers.loopback is "true": runs on a computer, where a peer stand-in connects to
     * 127.0.0.1.
     */
    override fun acceptsOn(from: InetAddress): Boolean = Pairing.isLanAddress(from) ||
        (from.isLoopbackAddress && System.getProperty("zenvavan.peers.loopback") == "true")

    // Times of wrong pairing keys, per source.
    private val strikes = java.util.concurrent.ConcurrentHashMap<Any, MutableList<Long>>()

    // Checked once, on first use.
    private val opusAvailable by kotlin.lazy { Opus.available() }

    // Numbers the widget, link and files slots.
    private val fileSlots = AtomicInteger()

    // files slot → its writer.
    private val fileWriters = ConcurrentHashMap<String, FrameWriter>()

    // main slot → the address its client connected from.
    val mainAddresses = ConcurrentHashMap<String, InetAddress>()

    /**
     * True only when the hello lists "opus" among its audio codecs and the codec is available; for
     * example `{"audio":{"codecs":["pcm16","opus"]}}` qualifies. Because `opusAvailable` is
     * evaluated after the list check, `Opus.available()` first runs only when some client asks for
     * opus.
     */
    override fun wantsOpus(payload: JSONObject): Boolean =
        payload.optJSONObject("audio")?.optJSONArray("codecs")?.let { codecs ->
            (0 until codecs.length()).any { codecs.optString(it) == "opus" } && opusAvailable
        } ?: false

    /**
     * Returns null to admit, or a refusal code and message. The checks run in order: Bluetooth
     * files/link are refused, link is admitted, then the global refusal applies, notify is
     * admitted, and with no rules everything is admitted. After that, main devices go through
     * `context.admit` and other roles through the removed/replaced/permission checks.
     */
    override fun admit(hello: JSONObject, bluetooth: Boolean): Pair<String, String?>? {
        if (bluetooth && hello.optString("role") in setOf("files", "link"))
            return "bt" to "Join the same Wi-Fi or the hotspot for files"
        // The link channel is always let through.
        if (hello.optString("role") == "link") return null
        refusal()?.let { return it }
        if (hello.optString("role") == "notify") return null
        val rules = this.rules ?: return null
        val mainSlot = mainSlotOf(hello)
        val role = hello.optString("role", "main")
        // Clients that know about device limits get the real refusal code; others see "subscription".
        val knowsLimit = hello.optJSONArray("features")?.let { a ->
            (0 until a.length()).any { a.optString(it) == "device_limit" }
        } ?: false
        // Only role "main" (the default when the hello has no role) asks the device registry for a
        // seat.
        if (role == "main") {
            val kind = Devices.Kind.of(hello.optString("platform", "ios"))
            val future = CompletableFuture<Devices.Admission>()
            val context = rules.context
            // The admission runs on the bridge executor. This thread waits at most 3 seconds, and
            // a timeout or an exception turns into a null admission.
            context.bridge.execute { future.complete(context.admit(mainSlot, kind, hello)) }
            val admission = runCatching { future.get(3L, TimeUnit.SECONDS) }.getOrNull()
            return when (admission) {
                is Devices.Admission.In -> {
                    // Evictions and merges are queued on the bridge and the device is admitted
                    // without waiting for them.
                    if (admission.evicted.isNotEmpty())
                        rules.context.bridge.execute { rules.context.dropEvicted(admission) }
                    if (admission.merged.isNotEmpty())
                        rules.context.bridge.execute { rules.context.mergeDevices(admission, rules) }
                    null
                }
                is Devices.Admission.Out -> {
                    // Enterprise plans count the refusal as "seat_removed" for code "removed" and
                    // as "seat_limit" for any other code.
                    if (rules.context.plan.enterprise)
                        rules.context.enterpriseStats.count(
                            if (admission.code == "removed") "seat_removed" else "seat_limit",
                        )
                    BridgeService.log(hello.optString("name", "A device") + " turned away: " + admission.code)
                    (if (knowsLimit) admission.code else "subscription") to admission.message
                }
                // A timed-out or failed admission tells the client to retry rather than refusing
                // it.
                null -> "busy" to "The Android phone is busy. Trying again."
            }
        }
        val context = rules.context
        // Device records are keyed by main slot name, so a push or files hello is checked against
        // the device it belongs to.
        val device = context.devices.get(mainSlot)
        if (device?.status == Devices.Status.REMOVED) {
            val devices = rules.context.devices
            val storedKey = rules.context.prefs.pairingKey
            // The message is built under the registry lock, so the kind and the pairing check read
            // one consistent state.
            val message = synchronized(devices) {
                Trace.msgRemoved(device.kind, devices.comesBackByPairing(mainSlot, storedKey))
            }
            return (if (knowsLimit) "removed" else "subscription") to message
        }
        // A replaced device is refused only when its hello carries a device id; id-less hellos
        // fall through.
        if (device != null && device.status == Devices.Status.REPLACED && hello.optString("device").isNotEmpty()) {
            val message = if (rules.context.plan.enterprise)
                "The Android phone already has ${rules.context.plan.limit} devices, the plan's limit. Remove one there (Settings \u203a Connected devices)."
            else Trace.msgTaken(device.kind)
            return (if (knowsLimit) "device_limit" else "subscription") to message
        }
        // A files channel needs the device's "files" permission under the current plan.
        if (role == "files" && !rules.context.devices.allowed(mainSlot, "files", rules.context.plan))
            return "permission" to "Files are not allowed on this device (set on the Android phone)."
        return null
    }

    /**
     * Returns the message to deliver to this slot, possibly rewritten, or null to drop it.
     * Messages marked "internal" skip all checks.
     */
    override fun filter(slot: String, message: JSONObject): JSONObject? {
        val rules = this.rules ?: return message
        val device = deviceOfSlot(slot)
        val context = rules.context
        if (message.has("internal")) return message
        val t = message.optString("t")
        // While an intercom call exists for the device, `call` is renamed and `call2`/`waiting`
        // are dropped. For example, `t="call"` to "main#X" whose peer lists "intercom" becomes
        // `t="line"`, while the same message to a push slot is dropped.
        if (t == "call" || t == "call2" || t == "waiting") {
            val call = context.intercom.of(device)
            val peerHasIntercom = (slot == "main" || slot.startsWith("main#")) && device != null &&
                context.peers[device]?.features?.contains("intercom") == true
            // While an intercom call runs, a client with the intercom sees `call` as `line`; others see nothing.
            val simMessage = when {
                call == null -> Intercom.SimMessage.AS_IS
                t == "call" && peerHasIntercom -> Intercom.SimMessage.LINE
                else -> Intercom.SimMessage.NONE
            }
            when (simMessage) {
                Intercom.SimMessage.AS_IS -> {}
                Intercom.SimMessage.LINE ->
                    return rules.permitted(message, slot, device)?.let { JSONObject(it.toString()).put("t", "line") }
                Intercom.SimMessage.NONE -> return null
            }
        }
        return rules.permitted(message, slot, device)
    }

    /**
     * Allows slots with no device record and active devices. The slot name itself is looked up as
     * the device id.
     */
    override fun mayPromote(slot: String): Boolean {
        val rules = this.rules ?: return true
        val status = rules.context.devices.get(slot)?.status
        return status == null || status == Devices.Status.ACTIVE
    }

    /**
     * The recorder is fed every buffer even when audio is off. Statistics and engine forwarding
     * happen only when `audioOn` is set.
     */
    override fun onAudio(slot: String, samples: ShortArray) {
        listener.recorder?.near(samples)
        // In an internal call the device's voice goes to the group mixer.
        listener.lineMixer?.push(deviceOfSlot(slot) ?: slot, samples)
        if (!listener.audioOn) return
        val pairedAudio = listener.pairedAudio
        // Counters are updated under the `pairedAudio` lock, and partial-frame state carries
        // across calls. For example, a 200-sample buffer followed by a 120-sample one closes one
        // frame.
        synchronized(pairedAudio) {
            pairedAudio.samples += samples.size.toLong()
            for (s in samples) {
                val level = abs(s.toInt())
                if (level > pairedAudio.partPeak) pairedAudio.partPeak = level
                // 320 samples: one 20 ms frame at 16 kHz.
                if (++pairedAudio.partSamples == 320) {
                    val partPeak = pairedAudio.partPeak
                    if (partPeak > pairedAudio.peak) pairedAudio.peak = partPeak
                    // A frame whose peak exceeds 300 counts as a sound frame. A frame peaking at
                    // 450 raises `peak` if it was lower and increments `soundFrames`.
                    if (partPeak > 300) pairedAudio.soundFrames++
                    pairedAudio.partSamples = 0
                    pairedAudio.partPeak = 0
                }
            }
        }
        // The samples go to the engine after the statistics are taken.
        listener.engine.sendAudio(samples)
    }

    /**
     * Sends each slot's hello according to its kind, either files, widget, notify or link, or the
     * full hello for main and push slots. It then registers the client with `listener` and may
     * send the daily enterprise report.
     */
    override fun onConnected(slot: String, payload: JSONObject, client: FrameWriter) {
        // Link and notify slots belong to no device. Every other slot maps to the main slot
        // derived from its hello.
        if (!slot.startsWith("link") && !slot.startsWith("notify"))
            slotDevices[slot] = mainSlotOf(payload)
        // The membership is removed as well as added, because a reconnect on the same slot may
        // switch between own and shared keys.
        if (payload.optString("key") == "own") ownKeySlots.add(slot) else ownKeySlots.remove(slot)
        // A link channel only receives the pairing link, then is closed.
        if (slot.startsWith("link")) {
            linkOffer?.let { offer ->
                client.send("pair", "link" to offer.pairLink, "name" to Build.MODEL)
                // Marks the offer as used so its holder can tell the link went out.
                offer.taken = true
            }
            linkOffer = null
            disconnect(slot)
            return
        }
        // A files channel gets its own hello and nothing else.
        if (slot.startsWith("files")) {
            // The writer is the key `FileServer` uses for this slot's uploads, and
            // `onData`/`onJson` find it through this map.
            fileWriters[slot] = client
            client.send(JSONObject()
                .put("t", "hello").put("v", MPRW_VERSION)
                .put("access", Environment.isExternalStorageManager())
                .put("upload", true))
            return
        }
        // Missing or empty features give an empty set, and duplicates collapse.
        val features = payload.optJSONArray("features")?.let { a ->
            (0 until a.length()).map { a.optString(it) }.toSet()
        } ?: emptySet()
        val name = payload.optString("name", "client")
        val platform = payload.optString("platform", "ios")
        val isMain = slot == "main" || slot.startsWith("main#")
        // Only main slots appear in `listener.peers`, so the connected count logged later counts
        // main devices only.
        if (isMain) listener.peers[slot] = BridgeService.Peer(name, platform, features)
        if (isMain)
            listener.dashTrailLink(slot, true)
        val isPush = slot == "push" || slot.startsWith("push#")
        // Widgets get the full feature list, unfiltered by device permissions, and are not
        // registered with the listener.
        if (slot == "widget" || slot.startsWith("widget#")) {
            client.send(JSONObject().put("t", "hello").put("v", MPRW_VERSION)
                .put("features", JSONArray(listener.features())))
            return
        }
        if (slot == "notify" || slot.startsWith("notify#")) {
            client.send(JSONObject().put("t", "hello").put("v", MPRW_VERSION)
                .put("device", "${Build.MANUFACTURER} ${Build.MODEL}"))
            // Notify slots are announced to the listener on the bridge thread and skip the client
            // registration below.
            listener.bridge.execute { listener.onNotifyConnected(slot) }
            return
        }
        val ok = JSONObject()
            .put("t", "hello").put("v", MPRW_VERSION)
            .put("device", "${Build.MANUFACTURER} ${Build.MODEL}")
            .put("engine", listener.engine.connected)
            // The codec was chosen for this slot during the handshake.
            .put("audio", JSONObject()
                .put("codec", synchronized(listener.client.slots) {
                    // The slot table is read under its own lock, because the handshake wrote the
                    // codec into it on another thread.
                    if (listener.client.slots[slot]?.opus != null) "opus" else "pcm16"
                })
                .put("rate", FRAME_RATE).put("frameMs", FRAME_MS))
        val advertised = listener.features()
        // The unfiltered list is kept as what this phone can do. Only the filtered copy goes to
        // the client.
        listener.advertised = advertised.toSet()
        // Features the device has no permission for are not announced.
        val me = listener.client.deviceOfSlot(slot)
        // A feature with no permission mapping is always kept. A mapped one needs that permission
        // for this device under the plan.
        val kept = advertised.filter { f ->
            BridgeService.PERM_OF_FEATURE[f]?.let { listener.devices.allowed(me, it, listener.plan) } ?: true
        }.toMutableList()
        kept += "devices"; kept += "ble_on"
        // In an enterprise only managers may switch the hotspot.
        if (!listener.plan.enterprise || listener.devices.isManager(me, listener.plan)) kept += "hotspot"
        if (!listener.plan.enterprise && "contacts_merge" in kept) kept += "contacts_auto"
        if (!listener.plan.enterprise && listener.aiPlanFor(slot)) kept += "ai"
        if (listener.plan.enterprise) {
            if (listener.devices.allowed(me, "colleagues", listener.plan)) kept += "colleagues"
            if (listener.devices.allowed(me, "transfer", listener.plan)) kept += "transfer"
            if (listener.devices.allowed(me, "intercom", listener.plan)) kept += listOf("intercom", "gcall")
            // Any one of the four AI permissions is enough to announce "ai".
            if (listOf("ai_use", "ai_settings", "ai_bulk", "ai_reports")
                    .any { listener.devices.allowed(me, it, listener.plan) }) kept += "ai"
            if (listener.devices.isManager(me, listener.plan)) kept += listOf("manager", "activity")
            if (listener.devices.allowed(me, "number", listener.plan) &&
                (listener.devices.isManager(me, listener.plan) ||
                    listener.devices.allowed(me, "contacts_edit", listener.plan))) kept += "dnd"
            // "perf" goes to managers, or to everyone when the business AI setting allows
            // self-view.
            if (listener.devices.isManager(me, listener.plan) ||
                (listener.aiStore.biz.perfSelf)) kept += "perf"
            kept += "export"
            // Customers need both contacts and number permissions. Editing additionally needs
            // manager status or contacts_edit.
            if (listener.devices.allowed(me, "contacts", listener.plan) &&
                listener.devices.allowed(me, "number", listener.plan)) {
                kept += "customers"
                if (listener.devices.isManager(me, listener.plan) ||
                    listener.devices.allowed(me, "contacts_edit", listener.plan))
                    kept += "customers_edit"
            }
        }
        ok.put("features", JSONArray(kept))
            .put("hosts", JSONArray(Pairing.lanAddresses()))
            // The networks this phone is on: hotspot, then current Wi-Fi.
            .put("networks", JSONArray(
                listOfNotNull(listener.hotspotSsid, listener.wifiSsid).toMutableSet().toList(),
            ))
            // The SIM's country, else the network's; left out unless it is a two-letter code.
            .apply {
                // Any failure, such as a missing service, leaves "region" out. "de" becomes "DE",
                // and an empty SIM value falls back to the network value.
                runCatching {
                    val tm = listener.getSystemService(TelephonyManager::class.java)!!
                    (tm.simCountryIso.ifEmpty { tm.networkCountryIso })
                        .uppercase(Locale.US).takeIf { it.length == 2 }
                }.getOrNull()?.let { put("region", it) }
            }
        client.send(ok)
        // The hello is sent before the listener learns of the client.
        listener.bridge.execute { listener.onClientConnected(slot, name, isMain, features) }
        listener.lastFrame[slot] = System.currentTimeMillis()
        if (isMain && platform == "ios") {
            listener.iphoneInBackground = false; listener.awaySince = 0L
        }
        // Only iOS main slots and push slots have a push key. Everything else syncs a null key.
        val key = if ((isMain && platform == "ios") || isPush) listener.iphoneKey(slot) else null
        listener.bridge.execute { listener.syncPushKey(key, name, isMain) }
        // Enterprise counters go out at most once a day, when a device connects.
        if (listener.plan.enterprise) {
            val all = listener.devices.all()
            val s = listener.enterpriseStats
            val report = listener.reports
            val counts = JSONObject()
                .put("devices_active", all.count { it.status == Devices.Status.ACTIVE })
                .put("devices_removed", all.count { it.status == Devices.Status.REMOVED })
                .put("plan_limit", listener.plan.limit)
            synchronized(s) {
                // The window runs from the stored "since" time and must be at least 24 hours old.
                if (System.currentTimeMillis() - s.since() >= 24 * 3600 * 1000L) {
                    // Only counters that are above zero are reported.
                    val counters = s.prefs.all
                        .filter { (k, v) -> k != "since" && v is Long && v > 0L }
                    if (counters.isNotEmpty()) {
                        // Whole hours elapsed: 30.5 hours gives 30.
                        val h = (System.currentTimeMillis() - s.since()) / 3_600_000
                        val body = JSONObject().put("since_h", h)
                        // Counters go in sorted by name. Device counts added afterwards replace
                        // any counter with the same name.
                        for ((k, v) in TreeMap(counters)) body.put(k, v)
                        counts.keys().forEach { body.put(it, counts.get(it)) }
                        report.report(
                            "enterprise_stats", body,
                            minGapMs = 24 * 3600 * 1000L,
                        )
                        // Clearing resets every counter and restarts the window. When no counter
                        // is above zero, nothing is cleared, so the window stays open and the
                        // check repeats on each connect.
                        s.prefs.edit().clear().putLong("since", System.currentTimeMillis()).apply()
                    }
                }
            }
        }
        // Push channels are only logged and do not refresh the notification.
        if (isPush) BridgeService.log("Push channel connected: $name")
        else {
            val size = listener.peers.size
            BridgeService.log("Client connected: $name ($platform); $size connected")
            listener.refreshNotification()
        }
    }

    /**
     * Appends raw bytes to the upload of a files slot. Bytes with no upload, or with an upload
     * that has already failed, are ignored. Once a failure is set the partial upload is discarded
     * and later chunks are ignored.
     */
    override fun onData(slot: String, bytes: ByteArray) {
        val w = fileWriters[slot] ?: return
        val up = files.uploads[w] ?: return
        if (up.failure != null) return
        try {
            // With 1000 bytes announced and 900 received, a 200-byte chunk fails the whole upload
            // instead of writing a partial chunk.
            if (up.received + bytes.size > up.size)
                throw java.io.IOException("More bytes than announced")
            up.out.write(bytes); up.received += bytes.size
        } catch (e: java.io.IOException) {
            up.failure = e.message ?: e.toString(); up.discard()
        }
    }

    /**
     * Link slots stop after the map cleanup. Non-files slots are reported gone to the listener,
     * and files slots discard any pending upload.
     */
    override fun onDisconnected(slot: String) {
        // The same slot may already be connected again.
        if (!isConnected(slot)) {
            slotDevices.remove(slot)
            mainAddresses.remove(slot)
        }
        if (slot.startsWith("link")) return
        val w = fileWriters.remove(slot)
        if (w == null) {
            listener.bridge.execute { listener.onClientGone(slot) }
            return
        }
        files.uploads.remove(w)?.discard()
    }

    /**
     * Files-slot requests are answered inline on this thread, echoing the request's `rid`. All
     * other slots go to the listener on the bridge. Unknown `t` values get no reply.
     */
    override fun onJson(slot: String, message: JSONObject) {
        if (slot.startsWith("link")) return
        val writer = fileWriters[slot]
        if (writer == null) {
            listener.bridge.execute { listener.onClientJson(slot, message) }
            return
        }
        val rid = message.opt("rid")
        try {
            when (message.optString("t")) {
                "files_list" -> writer.send(files.list(message).put("t", "files_page").put("rid", rid))
                "file_done" -> files.finishUpload(rid, writer)
                "file_get" -> FileServer.send(message, rid, writer)
                "file_put" -> files.startUpload(message, rid, writer)
                "ping" -> writer.send("pong")
                "file_thumb" -> writer.send(files.thumbnail(message).put("t", "file_thumb").put("rid", rid))
            }
        } catch (e: FileServer.NoAccess) {
            // The error reply is itself guarded, so a closed writer does not raise out of the
            // handler.
            runCatching {
                writer.send(JSONObject().put("t", "error").put("rid", rid).put("code", "access")
                    .put("msg", "All files access is off on the Android phone"))
            }
        } catch (e: Exception) {
            // Every other failure, including errors thrown by `FileServer`, is reported with code
            // "files" and the exception text.
            runCatching {
                writer.send(JSONObject().put("t", "error").put("rid", rid).put("code", "files")
                    .put("msg", e.message ?: e.toString()))
            }
        }
    }

    /**
     * The displaced writer is told why before the new client takes the slot.
     */
    override fun onReplaced(old: FrameWriter) {
        old.send("error", "code" to "replaced", "msg" to "Another client connected")
    }

    /**
     * Only main slots record an address and notify `onMainAddress`.
     */
    override fun onPeerAddress(slot: String, address: java.net.InetAddress) {
        if (slot == "main" || slot.startsWith("main#")) {
            mainAddresses[slot] = address
            onMainAddress?.invoke(address)
        }
    }

    /**
     * Matches the plain "push" slot and the per-device "push#..." slots.
     */
    fun pushConnected(): Boolean = slotNames().any { it == "push" || it.startsWith("push#") }

    /**
     * Includes the main slot itself, since `deviceOfSlot` maps a main slot to itself.
     */
    fun slotsOfDevice(mainSlot: String): ArrayList<String> =
        slotNames().filterTo(ArrayList()) { deviceOfSlot(it) == mainSlot }

    /**
     * Widget, link and files slots take a fresh number from one shared counter, so they never
     * replace each other. Notify and push slots are named by kid or device id, and all other roles
     * fall through to a main slot.
     */
    override fun slotOf(hello: JSONObject): String {
        when (hello.optString("role")) {
            "notify" -> {
                // The kid is cut to letters and digits, at most 64, so "ab-12" names the slot
                // "notify#ab12".
                val kid = hello.optString("kid").filter { it.isLetterOrDigit() }.take(64)
                return if (kid.isEmpty()) "notify" else "notify#$kid"
            }
            "widget" -> return "widget#" + fileSlots.incrementAndGet()
            "link" -> return "link#" + fileSlots.incrementAndGet()
            "push" -> {
                val device = deviceOf(hello)
                return if (device.isEmpty()) "push" else "push#$device"
            }
            "files" -> return "files#" + fileSlots.incrementAndGet()
        }
        val device = deviceOf(hello)
        val platform = hello.optString("platform", "ios").filter { it.isLetterOrDigit() }.take(16)
        if (device.isNotEmpty()) return "main#$device"
        // Without a device id, a non-iOS platform gets its own main slot, such as "main#android".
        // iOS clients without an id share "main".
        if (platform != "ios" && platform.isNotEmpty()) return "main#$platform"
        return "main"
    }

    /**
     * The versions must match exactly. A client sending v=1 is told to update this phone, and one
     * sending v=3 is told to update the SIM phone.
     */
    override fun authenticate(hello: JSONObject): String? {
        if (hello.optString("t") != "hello") return "expected hello"
        if (hello.optInt("v") < MPRW_VERSION)
            return "Update Zenvavan on this phone: it is older than the app on the phone with the SIM."
        if (hello.optInt("v") > MPRW_VERSION)
            return "Update Zenvavan on the phone with the SIM: it is older than the app on this phone."
        return null
    }

    /**
     * Runs the key handshake and returns null on success or a refusal message. The key is the link
     * offer's secret for link, a one-time code's secret for notify, the device's own key when the
     * hello says "own", and otherwise the shared pairing key.
     */
    override fun secure(
        hello: JSONObject,
        reader: FrameReader,
        out: FrameWriter,
        from: Any,
    ): String? {
        val now = System.currentTimeMillis()
        // Drops strikes older than a minute and removes the entry once none are left. Five wrong
        // keys within 60 seconds from one source refuse further attempts.
        if ((strikes.compute(from) { _, v ->
                v?.apply { removeAll { now - it >= 60_000 } }?.takeIf { it.isNotEmpty() }
            }?.size ?: 0) >= 5
        )
            return "Too many wrong pairing keys from this device. Try again in a minute."
        // The link channel is keyed with the secret of the current link offer.
        if (hello.optString("role") == "link") {
            val offer = linkOffer?.takeIf { it.expires > now }
            return if (offer == null) "no computer is being connected"
                    else Secure.serverHandshake(hello, reader, out, offer.secret)
        }
        // A notification channel is keyed with the secret of a one-time code instead of the pairing key.
        val notifyKid = if (hello.optString("role") == "notify")
            // The kid is passed as sent, without the filtering `slotOf` applies. An unknown or
            // expired kid refuses at once.
            notifyCode(hello.optString("kid")) ?: return "expired code" else null
        val deviceId = mainSlotOf(hello)
        val usesOwn = notifyKid == null && hello.optString("key") == "own"
        // Works out, under the registry lock, whether this device may use its own key, the shared
        // key, or is refused. A refusal returns its message straight from `secure`.
        val ownKey: String? = if (notifyKid != null) null else {
            val rules = this.rules
            val secret: Devices.Secret? = if (rules == null) null else {
                val devices = rules.context.devices
                val storedKey = rules.context.prefs.pairingKey
                synchronized(devices) {
                    val device = devices.byId[deviceId]
                    if (device != null && device.status == Devices.Status.REMOVED) {
                        // A removed device gets back in only with the shared key, and only if pairing may bring it back.
                        val comesBack = devices.comesBackByPairing(device.id, storedKey)
                        if (!usesOwn && comesBack) Devices.Secret.Shared
                        else Devices.Secret.Refused("removed", Trace.msgRemoved(device.kind, comesBack))
                    } else if (!usesOwn) Devices.Secret.Shared
                    else device?.key?.let { Devices.Secret.Own(it) }
                        ?: Devices.Secret.Refused("auth",
                            "The Android phone doesn't know this device any more. Scan its QR code again.")
                }
            }
            when (secret) {
                is Devices.Secret.Own -> secret.key
                is Devices.Secret.Refused -> return secret.message
                else -> null
            }
        }
        // A notify secret is used as its UTF-8 bytes. Pairing keys go through
        // `Secure.pairingKeyBytes`, and a null result refuses.
        val key: ByteArray = if (notifyKid != null) notifyKid.toByteArray(Charsets.UTF_8) else {
            val bytes = if (usesOwn) {
                if (ownKey == null)
                    return "The Android phone doesn't know this device any more. Scan its QR code again."
                Secure.pairingKeyBytes(ownKey)
                    ?: return "The Android phone doesn't know this device any more. Scan its QR code again."
            } else Secure.pairingKeyBytes(pairingKey())
            bytes ?: return "no pairing key"
        }
        val rejection = Secure.serverHandshake(hello, reader, out, key)
        if (rejection == "wrong pairing key")
            // Only a wrong pairing key counts as a strike. Other rejections, such as a version or
            // format error, do not.
            strikes.compute(from) { _, v -> (v ?: mutableListOf()).also { it += now } }
        if (rejection != null) return rejection
        // The one-time code is spent only once the handshake has succeeded.
        if (notifyKid != null)
            // Spending can still fail if the code was used concurrently, in which case the
            // connection is refused.
            if (!spendNotifyCode(notifyKid)) return "expired code"
        // `keyOk` is persisted only on the first successful own-key handshake.
        if (usesOwn) {
            // The device has now proven its own key.
            val rules = this.rules ?: return null
            val devices = rules.context.devices
            synchronized(devices) {
                val device = devices.byId[deviceId]
                if (device != null && !device.keyOk) {
                    device.keyOk = true
                    devices.persist()
                }
            }
        } else if (notifyKid == null && hello.optString("role", "main") == "main") {
            // The display name is read before the record is removed, so `onDeviceReturned` can
            // still name the device.
            val rules = this.rules ?: return null
            // A removed device that pairing brings back is dropped from the list.
            val name = rules.context.devices.get(deviceId)?.displayName
            val devices = rules.context.devices
            val storedKey = rules.context.prefs.pairingKey
            synchronized(devices) {
                if (!devices.comesBackByPairing(deviceId, storedKey)) return null
                devices.byId.remove(deviceId)
                devices.persist()
            }
            val context = rules.context
            context.bridge.execute { context.onDeviceReturned(name) }
        }
        return null
    }

    /**
     * Shared by `slotOf`, `admit`, `secure` and `onConnected`, so every stage derives the same
     * device id from a hello.
     */
    companion object {
        // The client's device id, reduced to letters, digits and dashes.
        @JvmStatic
        fun deviceOf(hello: JSONObject): String =
            hello.optString("device").filter { it.isLetterOrDigit() || it == '-' }.take(40)

        /**
         * Push, widget and files hellos without a device id map to "main" even on non-iOS
         * platforms. Their own slot names, from `slotOf`, differ from this.
         */
        @JvmStatic
        fun mainSlotOf(hello: JSONObject): String {
            val device = deviceOf(hello)
            if (device.isNotEmpty()) return "main#$device"
            val platform = hello.optString("platform", "ios").filter { it.isLetterOrDigit() }.take(16)
            if (platform != "ios" && platform.isNotEmpty() &&
                hello.optString("role") !in setOf("push", "widget", "files"))
                return "main#$platform"
            return "main"
        }
    }
}

/**
 * At 16000 samples per second, each 20 ms frame holds 320 samples, the frame size `onAudio`
 * measures peaks over.
 */
private const val FRAME_RATE = 16000
private const val FRAME_MS = 20

// Protocol version exchanged in `hello`.
private const val MPRW_VERSION = 2
