/*
 * Collects static helpers for several concerns: calls into a running BridgeService, JSON reading
 * and writing for reminders, favorites, call notes, customers and heard checks, slot naming,
 * view-tree tag lookups, emoji font discovery and metadata parsing, and platform compatibility
 * setters. Most service helpers read BridgeService.instance first and return a neutral value (an
 * empty list, null, 0 or an error string) when it is absent. Synchronous queries post work to the
 * service's bridge executor and block the caller on a CompletableFuture for up to two seconds.
 * Asynchronous ones run on that executor and post their result back to the main looper.
 */
package androidx.tracing

import android.bluetooth.BluetoothSocket
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewParent
import android.view.Window
import android.view.inputmethod.EditorInfo
import androidx.core.provider.FontRequest
import androidx.emoji2.text.FontRequestEmojiCompatConfig
import androidx.emoji2.text.MetadataRepo
import androidx.emoji2.text.flatbuffer.MetadataList
import androidx.lifecycle.ViewModel
import androidx.savedstate.SavedStateRegistryOwner
import app.zenvavan.android.BridgeService
import app.zenvavan.android.CallNotes
import app.zenvavan.android.Customers
import app.zenvavan.android.Devices
import app.zenvavan.android.Favorites
import app.zenvavan.android.HeardCheck
import app.zenvavan.android.Link
import app.zenvavan.android.Reminders
import app.zenvavan.android.ai.AiStore
import app.zenvavan.android.ai.RecSearch
import app.zenvavan.android.global.R
import java.io.IOException
import java.nio.ByteOrder
import java.nio.MappedByteBuffer
import java.security.MessageDigest
import java.util.Collections
import java.util.Locale
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * Abstract pair of loading-outcome hooks. Every other member lives in the companion and needs no
 * instance.
 */
abstract class Trace {

    abstract fun onFailed(throwable: Throwable)

    abstract fun onLoaded(metadataRepo: MetadataRepo)

    companion object {

        @JvmStatic
        fun aiBackupOptions(): List<*> {
            // If aiOptions throws on the executor, the future is never completed, so the caller
            // waits the full two seconds and then gets an empty list. A timeout or any failure
            // from get also ends in an empty list, and a late result is dropped.
            val service = BridgeService.instance ?: return emptyList<Any>()
            val future = CompletableFuture<List<*>>()
            service.bridge.execute { future.complete(service.aiOptions()) }
            return runCatching { future.get(2L, TimeUnit.SECONDS) }.getOrNull() ?: emptyList<Any>()
        }

        @JvmStatic
        fun aiChanged() {
            // Fire-and-forget: the reload runs later on the bridge executor. With no service
            // running, nothing happens.
            val owner = BridgeService.instance ?: return
            owner.bridge.execute { owner.loadAiFromPair() }
        }

        @JvmStatic
        fun aiNotesHere(
            number: String?, name: String, text: String,
            done: (notes: String?, error: String?) -> Unit,
        ) {
            // Created before any work starts so the background block can deliver its result on the
            // main thread.
            val main = Handler(Looper.getMainLooper())
            val service = BridgeService.instance
            // Failures call done at once on the caller's thread, not through the main handler.
            if (service == null) {
                done(null, "off")
                return
            }
            // A provider is taken only once the store reports ready. Otherwise the caller gets the
            // same "off" error as when no service is running.
            val p = service.aiStore.takeIf { it.ready }?.let(AiStore::provider)
            if (p == null) {
                done(null, "off")
                return
            }
            // On success, done is posted to the main thread with a null error, possibly holding
            // null notes.
            service.aiRunsAs("") {
                val t = service.aiNotes(p, number, name, text)
                main.post { done(t, null) }
            }
        }

        // Forwards to the platform tracer, whose sections must be closed on the same thread that
        // opened them.
        @JvmStatic
        fun beginSection(name: String) {
            // Section names longer than 127 characters are cut.
            android.os.Trace.beginSection(if (name.length > 127) name.substring(0, 127) else name)
        }

        // This class takes the place of the library's androidx.tracing.Trace, whose callers (AndroidX
        // and its test runner) also close sections and ask whether tracing is on.
        @JvmStatic
        fun endSection() = android.os.Trace.endSection()

        @JvmStatic
        fun isEnabled(): Boolean = android.os.Trace.isEnabled()

        // Each entry is trimmed and cut to 160 characters before blanks are dropped and duplicates
        // are removed, so two long strings sharing their first 160 characters collapse into one.
        // Example: [" a ", "", "a", "b"] gives ["a", "b"]. At most five remain, in first-seen
        // order.
        @JvmStatic
        fun clean(array: JSONArray?): List<String> =
            if (array == null) emptyList()
            else (0 until array.length()).map { i -> array.optString(i).trim().take(160) }
                .filter { it.isNotEmpty() }.distinct().take(5)

        // Returns null when no provider of the emoji font action comes from a system app, or when
        // its package cannot be found between the query and the lookup. That lookup failure is
        // logged rather than thrown.
        @JvmStatic
        fun create(context: Context): FontRequestEmojiCompatConfig? {
            val pkgManager = context.packageManager
                ?: throw NullPointerException("Package manager required to locate emoji font provider")
            val providerIntent = Intent("androidx.content.action.LOAD_EMOJI_FONT")
            val resolveInfos = pkgManager.queryIntentContentProviders(providerIntent, 0)

            val providerInfo = resolveInfos
                .map { it.providerInfo }
                .firstOrNull {
                    if (it != null) {
                        // A provider with no applicationInfo counts as flags 0 and is skipped.
                        val appInfo = it.applicationInfo
                        (appInfo?.flags ?: 0) and ApplicationInfo.FLAG_SYSTEM != 0
                    } else false
                }

            val fontRequest: FontRequest? = providerInfo?.let { info ->
                try {
                    val authority = info.authority
                    val packageName = info.packageName
                    val packageInfo = pkgManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)

                    val signatures = mutableListOf<ByteArray>()
                    packageInfo.signatures!!.forEach { sig ->
                        signatures.add(sig.toByteArray())
                    }

                    // FontRequest takes a list of certificate sets. The single set here holds
                    // every signature of the provider package.
                    val sigSet = Collections.singletonList(signatures)
                    FontRequest(authority, packageName, "emojicompat-emoji-font", sigSet)
                } catch (e: PackageManager.NameNotFoundException) {
                    Log.wtf("emoji2.text.DefaultEmojiConfig", e)
                    null
                }
            }

            return fontRequest?.let {
                // The config loads the font lazily through the loader. Nothing is fetched here.
                FontRequestEmojiCompatConfig(context, it)
            }
        }

        @JvmStatic
        fun createViewModel(cl: Class<*>): ViewModel =
            try {
                // Needs a no-argument constructor. A missing, abstract or inaccessible one becomes
                // a RuntimeException wrapping the cause. An exception thrown inside the
                // constructor, or a class that is not a ViewModel, is not caught by these
                // handlers.
                cl.getDeclaredConstructor().newInstance() as ViewModel
            } catch (e: NoSuchMethodException) {
                throw RuntimeException("Cannot create an instance of $cl", e)
            } catch (e: InstantiationException) {
                throw RuntimeException("Cannot create an instance of $cl", e)
            } catch (e: IllegalAccessException) {
                throw RuntimeException("Cannot create an instance of $cl", e)
            }

        @JvmStatic
        fun deviceList(): List<*> {
            // Same blocking pattern as aiBackupOptions: up to two seconds, with an empty list on
            // absence, timeout or failure.
            val service = BridgeService.instance ?: return emptyList<Any>()
            val future = CompletableFuture<List<*>>()
            service.bridge.execute { future.complete(service.devicesList()) }
            return runCatching { future.get(2L, TimeUnit.SECONDS) }.getOrNull() ?: emptyList<Any>()
        }

        @JvmStatic
        fun exportHere(
            path: String?, from: Long, to: Long, search: RecSearch?, mode: String?,
            done: (path: String?, error: String?) -> Unit,
        ) {
            val main = Handler(Looper.getMainLooper())
            val service = BridgeService.instance
            // With no service, done receives "failed" immediately on the caller's thread.
            if (service == null) {
                done(null, "failed")
                return
            }
            // The export itself runs on the bridge executor, and both its path and its error are
            // posted back to the main thread.
            fun runExport() = service.bridge.execute {
                val res = service.recordings.exportTo(path, from, to, search, mode)
                main.post { done(res.path, res.error) }
            }
            runExport()
        }

        @JvmStatic
        internal fun fromJson(o: JSONObject): Reminders.Reminder? {
            val id = o.optString("id")
            val number = o.optString("number").trim()
            // Records without an id, a non-blank number or a positive due time are dropped. A
            // missing name or by becomes an empty string, and a missing made becomes 0.
            if (id.isEmpty() || number.isEmpty() || o.optLong("due") <= 0) return null
            return Reminders.Reminder(
                id, number, o.optString("name"),
                o.optLong("due"), o.optString("by"), o.optLong("made"),
            )
        }

        // Checks this view first, then each ancestor, crossing disjoint-parent tags. It returns
        // the first owner found and stops at the first parent that is not a View.
        @JvmStatic
        @JvmName("get")
        fun View.findViewTreeSavedStateRegistryOwner(): SavedStateRegistryOwner? =
            generateSequence(this) { view ->
                view.getParentOrViewTreeDisjointParent() as? View
            }.mapNotNull { view ->
                view.getTag(R.id.view_tree_saved_state_registry_owner) as? SavedStateRegistryOwner
            }.firstOrNull()

        @JvmStatic
        fun getExclusions(): Set<IntArray> {
            return try {
                // Reflection keeps this free of a compile-time link to the platform class. Any
                // missing class or method, null result, non-set value or non-IntArray element
                // yields an empty set instead of an exception.
                val set = Class.forName("android.text.EmojiConsistency")
                    .getMethod("getEmojiConsistencySet")
                    .invoke(null) ?: return emptySet()
                val castSet = set as? Set<*> ?: return emptySet()
                if (!castSet.all { it is IntArray }) return emptySet()
                @Suppress("UNCHECKED_CAST")
                castSet as Set<IntArray>
            } catch (e: Throwable) {
                emptySet()
            }
        }

        // A real parent always wins. The tag is consulted only for views whose parent is null.
        @JvmStatic
        fun View.getParentOrViewTreeDisjointParent(): ViewParent? =
            this.parent ?: this.getTag(R.id.view_tree_disjoint_parent) as? ViewParent

        @JvmStatic
        fun getSavedStateImpl(key: String, bundle: Bundle): Bundle {
            // Bundle.getBundle returns null both for a missing key and for a value of another
            // type, so both cases end in this exception.
            return bundle.getBundle(key) ?: throw IllegalArgumentException(
                "No valid saved state was found for the key '$key'. " +
                "It may be missing, null, or not of the expected type. " +
                "This can occur if the value was saved with a different type or if the " +
                "saved state was modified unexpectedly."
            )
        }

        // Maps a single type bit (1, 2, 4, ... 256) to its index.
        @JvmStatic
        fun Int.indexOf(): Int {
            // Only these nine exact powers of two are accepted. Example: 16 gives 4, while 0, 3 or
            // 512 throw.
            return when (this) {
                1 -> 0
                2 -> 1
                4 -> 2
                8 -> 3
                16 -> 4
                32 -> 5
                64 -> 6
                128 -> 7
                256 -> 8
                else -> throw IllegalArgumentException("type needs to be >= FIRST and <= LAST, type=$this")
            }
        }

        @JvmStatic
        internal fun injectProblem(s: JSONObject, inMs: Long): String? {
            // Checks run in a fixed priority order, and the first failure is returned. Runs
            // shorter than 3000 ms are never judged.
            val ms = s.optLong("ms")
            if (ms < 3_000L) return null
            val telephony = s.optBoolean("expectTelephony")
            val written = s.optLong("writtenMs")
            if (s.optInt("errors") > 0) return "write_errors"
            // The route checks apply only when telephony is expected. A missing route is reported
            // before a mismatched one, because optInt would read a missing route as 0.
            if (telephony && s.isNull("route")) return "route_unknown"
            if (telephony && s.optInt("route") != 18) return "not_on_call"
            if (telephony && !s.isNull("routeEnd") && s.optInt("routeEnd") != 18) return "moved_off_call"
            if (s.optInt("routeChanges") > 0) return "route_changed"
            if (s.optBoolean("stuck")) return "output_stuck"
            // Uses integer halves. Example: ms 10000 with writtenMs 4000 gives too_little_written,
            // since 4000 < 5000. writtenMs 6000 with playedMs 2000 would instead reach not_played.
            if (written < ms / 2) return "too_little_written"
            if (s.optLong("playedMs") < written / 2) return "not_played"
            // Applies only to input longer than three seconds. Example: inMs 4000 with voiceMs
            // 1500 gives voice_dropped.
            if (inMs > 3_000L && s.optLong("voiceMs") < inMs / 2) return "voice_dropped"
            return null
        }

        // Matches "main" or "main#x" but not "mainline". isNotify follows the same rule.
        @JvmStatic
        fun isMain(slot: String): Boolean = slot == "main" || slot.startsWith("main#")

        @JvmStatic
        fun isNotify(slot: String): Boolean = slot == "notify" || slot.startsWith("notify#")

        @JvmStatic
        internal fun json(list: List<Favorites.Item>, here: Boolean): JSONObject =
            JSONObject().put("t", "favorites")
                .put("list", org.json.JSONArray(list.map { it.toJson() }))
                .put("shared", !here)

        @JvmStatic
        fun key(number: String): String {
            // Keeps digits only, then the last ten. Example: "+1 (555) 123-4567" gives
            // "5551234567", so numbers that differ only in leading country digits share a key.
            // Text with no digits falls back to its trimmed lowercase form.
            val d = buildString { number.forEach { if (it.isDigit()) append(it) } }
            return if (d.isEmpty()) number.trim().lowercase() else d.takeLast(10)
        }

        @JvmStatic
        fun keyOf(slot: String): String? = when {
            // Inverse of mainSlot: "main" and "push" give "", "main#k" gives "k", and any other
            // slot, such as "notify", gives null.
            slot == "main" || slot == "push" -> ""
            slot.startsWith("main#") -> slot.substring("main#".length)
            slot.startsWith("push#") -> slot.substring("push#".length)
            else -> null
        }

        @JvmStatic
        fun keyTag(key: String): String =
            MessageDigest.getInstance("SHA-256").digest(key.toByteArray())
                .take(8).joinToString("") { "%02x".format(it) }

        @JvmStatic
        internal fun listOf(array: JSONArray?): ArrayList<Favorites.Item> {
            val out = ArrayList<Favorites.Item>()
            // A null array gives an empty list. Non-object entries and entries whose trimmed
            // number is empty are skipped.
            for (i in 0 until (array?.length() ?: 0)) {
                val o = array?.optJSONObject(i)
                val number = o?.optString("number")?.trim().orEmpty().take(40)
                if (number.isNotEmpty()) {
                    // Number and name are trimmed before being cut to 40 and 60 characters. A
                    // missing name becomes an empty string.
                    out.add(Favorites.Item(number, o?.optString("name")?.trim().orEmpty().take(60)))
                }
            }
            return out
        }

        @JvmStatic
        fun logLines(): List<String> = synchronized(BridgeService.LOG) {
            BridgeService.LOG.toList()
        }

        // An empty key maps to the bare "main" slot. Any other key is appended after "main#".
        @JvmStatic
        fun mainSlot(key: String): String = if (key.isEmpty()) "main" else "main#$key"

        // subscription chooses between re-pair and re-allow wording. Only the subscription branch
        // distinguishes Windows devices.
        @JvmStatic
        fun msgRemoved(kind: Devices.Kind, subscription: Boolean) =
            "This device was removed on the Android phone. " + if (subscription) {
                if (kind == Devices.Kind.WINDOWS)
                    "To add it again, pair it again: choose Forget this phone here, then on the Android " +
                    "phone choose Connect a Windows computer and scan this computer's code."
                else
                    "To add it again, scan the Android phone's QR code again."
            } else {
                "To add it again, open Settings › Connected devices on the Android phone, tap Allow " +
                "again next to this device, then pair it again."
            }

        @JvmStatic
        fun msgTaken(kind: Devices.Kind) =
            "Another ${kind.label} uses this place on the Android phone: the plan allows one. " +
            "Choose this one on the Android phone (Settings › Connected devices), or " +
            "upgrade to the enterprise plan."

        @JvmStatic
        fun of(s: BluetoothSocket): Link {
            // Any failure reading the remote address leaves the peer shown as "bt:?".
            val peer = runCatching {
                @Suppress("MissingPermission") s.remoteDevice.address
            }.getOrNull()
            // Closing the link closes the socket. The timeout hook is a no-op, so no read timeout
            // is applied to this link.
            return Link(
                rawInput = s.inputStream, output = s.outputStream,
                peer = "bt:${peer ?: "?"}",
                bluetooth = true,
                doClose = s::close,
                applyTimeout = { },
            )
        }

        @JvmStatic
        fun pair(context: Context, code: String, fromApp: Boolean): ComponentName? {
            val i = Intent(context, BridgeService::class.java)
                .setAction("app.zenvavan.android.PAIR")
                .putExtra("code", code)
                .putExtra("from_app", fromApp)
            // Returns the started component, or null when the service cannot be found.
            return context.startForegroundService(i)
        }

        @JvmStatic
        internal fun parse(raw: String?): HeardCheck.State {
            // Entries that are not integers read as -1 and are dropped, as are negative values.
            // Example: [1, "x", 1] gives {1}.
            fun ints(key: String, s: JSONObject): Set<Int> {
                val array = s.optJSONArray(key) ?: return emptySet()
                return (0 until array.length()).map { i -> array.optInt(i, -1) }
                    .filter { it >= 0 }.toSet()
            }

            // Null or unparseable input yields a default State rather than an exception.
            raw ?: return HeardCheck.State()
            val s = try {
                JSONObject(raw)
            } catch (e: Throwable) {
                return HeardCheck.State()
            }
            // Only keys that parse as integers are kept. Their values are read with optInt.
            val asks = s.optJSONObject("asks")?.let { askObject ->
                askObject.keys().asSequence().mapNotNull { at ->
                    at.toIntOrNull()?.let { it to askObject.optInt(at) }
                }.toMap()
            }.orEmpty()
            return HeardCheck.State(
                ints("yes", s), ints("no", s), asks, s.optBoolean("done"),
            )
        }

        @JvmStatic
        fun permissionsChanged() {
            val owner = BridgeService.instance ?: return
            // Re-registers call listening and refreshes SIM data before anything depends on the
            // new permissions.
            owner.calls.resubscribe()
            owner.sims.refresh()
            // SMS reading starts only when READ_SMS is granted, and a failure to start is
            // swallowed so the remaining steps still run.
            if (owner.granted("android.permission.READ_SMS")) runCatching { owner.sms.start() }
            owner.logMissingPermissions()
            // Runs later on the bridge executor, after the logging above.
            owner.bridge.execute(owner::setWhitelist)
        }

        // Falls back to 0 when no service or no plan is present.
        @JvmStatic
        fun planLimit(): Int = BridgeService.instance?.plan?.limit ?: 0

        @JvmStatic
        @Throws(IOException::class)
        fun read(buffer: MappedByteBuffer): MetadataList {
            // Works on a duplicate so the caller's position and byte order stay unchanged. The
            // content is still shared with the returned list.
            val bb = buffer.duplicate()
            bb.order(ByteOrder.BIG_ENDIAN)

            // Skip the font version, then read the number of tables.
            bb.position(bb.position() + 4)
            // Read as unsigned. More than 100 tables is rejected as not a usable font.
            val numTables = (bb.short.toInt() and 0xffff)
            if (numTables > 100) {
                throw IOException("Cannot read metadata.")
            }
            bb.position(bb.position() + 6) /* searchRange, entrySelector, rangeShift */

            var metaOffset: Long = -1
            // Each directory record is 16 bytes: the tag, a skipped checksum, the offset and a
            // skipped length. Scanning stops at the first matching tag.
            for (i in 0 until numTables) {
                val tag = bb.int
                bb.position(bb.position() + 4)
                val offset = (bb.int.toLong() and 0xFFFFFFFFL)
                bb.position(bb.position() + 4)
                if (1835365473 == tag) /* 'meta' */ {
                    metaOffset = offset
                    break
                }
            }

            if (metaOffset == -1L) {
                throw IOException("Cannot read metadata.")
            }

            // Position ourselves at the metaMap.
            bb.position(bb.position() + (metaOffset - bb.position()).toInt())

            // Skip the rest of the table header.
            bb.position(bb.position() + 12)
            // Count of data maps inside the table. Each map holds a tag, an offset relative to the
            // table start, and a length.
            val numberOfTables = (bb.int.toLong() and 0xFFFFFFFFL)
            for (j in 0 until numberOfTables) {
                val tagId = bb.int
                val dataOffset = (bb.int.toLong() and 0xFFFFFFFFL)
                // The length is read only to advance to the next record.
                bb.int
                // 'Emji' or 'emji'
                if (1164798569 == tagId || 1701669481 == tagId) {
                    // Data offsets are relative to the table, so the absolute position is the
                    // table offset plus the data offset.
                    bb.position((dataOffset + metaOffset).toInt())
                    // The flatbuffer payload is little-endian, unlike the big-endian font headers
                    // read above; its root offset is relative to its own position.
                    return MetadataList.getRootAsMetadataList(bb)
                }
            }
            // Reached when the table holds no emoji map.
            throw IOException("Cannot read metadata.")
        }

        // Each element of rules becomes one array entry in the serialised string.
        @JvmStatic
        fun save(rules: List<*>): String = JSONArray(rules).toString()

        @JvmStatic
        fun setDecorFitsSystemWindows(window: Window, decorFitsSystemWindows: Boolean) {
            // From API 35 only the window call is made. Below that, LAYOUT_STABLE is cleared when
            // the decor fits and set when it does not, and then the same window call follows.
            if (Build.VERSION.SDK_INT >= 35) {
                window.setDecorFitsSystemWindows(decorFitsSystemWindows)
                return
            }
            val decorView = window.decorView
            var sysUiVis = decorView.systemUiVisibility
            sysUiVis = if (decorFitsSystemWindows) {
                sysUiVis and View.SYSTEM_UI_FLAG_LAYOUT_STABLE.inv()
            } else {
                sysUiVis or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            }
            decorView.systemUiVisibility = sysUiVis
            window.setDecorFitsSystemWindows(decorFitsSystemWindows)
        }

        @JvmStatic
        fun setStylusHandwritingEnabled(info: EditorInfo, enabled: Boolean) {
            // Calls the platform setter on API 35, or on API 34 preview builds whose codename
            // sorts at or after VanillaIceCream.
            if (Build.VERSION.SDK_INT >= 35) {
                info.setStylusHandwritingEnabled(enabled)
            } else if (Build.VERSION.SDK_INT >= 34 && "REL" != Build.VERSION.CODENAME && Build.VERSION.CODENAME.uppercase(
                    Locale.ROOT).compareTo("VanillaIceCream".uppercase(Locale.ROOT)) >= 0
            ) {
                info.setStylusHandwritingEnabled(enabled)
            }
            // The flag is stored in extras on every release, so readers that check extras find it
            // even where no platform setter exists.
            if (info.extras == null) {
                info.extras = Bundle()
            }
            info.extras.putBoolean(
                "androidx.core.view.inputmethod.EditorInfoCompat.STYLUS_HANDWRITING_ENABLED", enabled
            )
        }

        @JvmStatic
        internal fun callNoteFromJson(o: JSONObject): CallNotes.Note? {
            val call = o.optLong("call")
            val by = o.optString("by")
            val text = o.optString("text")
            // Notes need a positive call id, a non-empty author and non-blank text. Missing at
            // becomes 0, and private defaults to false.
            if (call <= 0 || by.isEmpty() || text.isBlank()) return null
            return CallNotes.Note(
                call, o.optString("number"), by, text,
                o.optBoolean("private"), o.optLong("at"),
            )
        }

        @JvmStatic
        fun customerFromJson(o: JSONObject): Customers.Entry? {
            val n = o.optString("number").trim()
            // Entries are keyed by the trimmed number, so a blank number drops the whole record.
            if (n.isEmpty()) return null
            // Non-object notes and notes with blank text are skipped through continue. A missing
            // notes array gives an empty list.
            val notes = o.optJSONArray("notes")?.let { arr ->
                ArrayList<Customers.Note>().apply {
                    for (i in 0 until arr.length()) {
                        add(
                            (arr.optJSONObject(i) ?: continue).run {
                                val text = optString("text").takeIf(String::isNotBlank) ?: return@run null
                                Customers.Note(optString("id"), text, optLong("at"), optString("by"), optString("by_name"))
                            } ?: continue,
                        )
                    }
                }
            }.orEmpty()
            // A missing status, or one outside 0..3, becomes -1. Example: 7 gives -1.
            val st = o.optInt("status", -1).takeIf { it in 0..3 } ?: -1
            return Customers.Entry(
                n, st, o.optLong("status_at"), o.optString("status_by"),
                o.optString("status_by_name"), notes, o.optLong("changed"),
            )
        }
    }
}
