/*
 * Dispatches one of many BridgeService callbacks, chosen by a fixed classId, from a single
 * function object that takes one argument and returns a result. The branches cover several jobs:
 * device and peer name lookups, and the full handling of each text-message event (filtering, AI
 * reply bookkeeping, tunnel forwarding, BLE wake buffer, opt-outs, activity log, triage, survey
 * answers and auto-reply). Others forward deletion notices, remember LAN peers, accept Bluetooth
 * sockets and save preference strings. Tunnel sends go to service.io and rule processing to
 * service.bridge, so invoke returns without waiting on them. Each branch casts p1 to its own
 * expected type, so a wrong argument throws ClassCastException.
 */
package app.zenvavan.android

import android.bluetooth.BluetoothSocket
import android.util.Log

import androidx.tracing.Trace

import app.zenvavan.android.ai.AutoReply
import app.zenvavan.android.ai.OrgRules
import app.zenvavan.android.data.Filters
import app.zenvavan.protocol.BleWake

import java.io.File
import java.net.Inet4Address
import java.net.InetAddress

import kotlin.concurrent.thread

import org.json.JSONArray
import org.json.JSONObject

/**
 * classId is fixed at construction; any id not matched below falls to the else branch, which saves
 * favorites.
 */
class BridgeServiceLambda3(private val service: BridgeService, private val classId: Int) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        when (classId) {
            0 -> {
                val id = p1 as String
            // Yields an empty string, never null, when the id is unknown or the device has no
            // display name.
            val dev = service.devices[id]
            return dev?.displayName ?: ""
            }
            1 -> {
                val address = p1 as String
            return service.peerName(address)
            }
            2 -> {
                val address = p1 as String
            // True only when aiStore holds a recording for this address; branches 3 and 4 repeat
            // branches 1 and 2 exactly.
            return service.aiStore.recording(address) != null
            }
            3 -> {
                val address = p1 as String
            return service.peerName(address)
            }
            4 -> {
                val address = p1 as String
            return service.aiStore.recording(address) != null
            }
            5 -> {
                val address = p1 as String
            // The lookup holds the lock on service.names, and any exception it throws becomes a
            // null result.
            return runCatching { synchronized(service.names) { service.names.lookup(address) } }.getOrNull()
            }
            6 -> {
                val body = p1 as JSONObject
            // Only a box of exactly "in" counts as inbound; any other value, including a missing
            // one, is handled as a sent copy.
            val inbound = body.optString("box") == "in"
            val from = body.optString("name").takeIf { it.isNotEmpty() && it != "null" }
            // Only inbound texts from a blocked address are marked "blocked"; sent copies are
            // never filtered here.
            val filtered = if (inbound && service.filters.isBlocked(body.optString("address"))) "blocked" else null
            if (filtered != null) body.put("filtered", filtered)
            // A reaction sent as text names the message it quotes, for the devices to show on it.
            if (inbound) service.reactionOf(body)?.let { body.put("reaction", JSONObject().put("to", it.to).put("emoji", it.emoji).put("removed", it.removed)) }
            // Sent copies of AI auto/bulk replies are tagged; auto-reply ids are kept
            // (last 500) in ai_auto_ids.json.
            val ref = body.optString("ref")
            // For example, an outgoing text with ref "ai-bulk-7" gets bulk=true but no auto id,
            // because only the "ai-auto-" prefix is recorded.
            val attributed = !inbound && (ref.startsWith("ai-auto-") || ref.startsWith("ai-bulk-"))
            if (attributed) {
                body.put(if (ref.startsWith("ai-auto-")) "auto" else "bulk", true)
                // Ids beginning with "ref:" are never stored as auto-reply ids.
                val autoId = body.optString("id").takeUnless { it.startsWith("ref:") }
                    ?.takeIf { ref.startsWith("ai-auto-") }
                if (autoId != null) {
                    val aiStore = service.aiStore
                    synchronized(aiStore) {
                        // Removing the id and then appending it moves a duplicate to the end, and
                        // takeLast(500) drops the oldest, so 500 stored ids plus a new one loses
                        // the first. A failed file write is swallowed.
                        val ids = (aiStore.autoIds() - autoId + autoId).takeLast(500)
                        runCatching {
                            File(aiStore.context.filesDir, "ai_auto_ids.json").writeText(JSONArray(ids).toString())
                        }
                    }
                    // The tally is queued only after the id list has been written under the
                    // aiStore lock.
                    service.io.execute { service.tallyAutoReply(autoId) }
                }
            }
            val event = JSONObject().put("t", "sms").put("message", body)
            // The second argument to tunnel.send is the inbound flag, so sent copies go out with
            // false.
            service.io.execute { service.tunnel.send(event, inbound) }
            if (inbound && filtered == null) {
                // Keep the last 20 inbound texts for BLE wake-ups.
                val sms = body.optString("id")
                val wakeFrom = body.optString("name").takeIf { it.isNotEmpty() && it != "null" }
                // Keyed by message id, so a repeated id replaces its earlier entry instead of
                // adding one.
                service.bleTexts[sms] = BleWake.Text(
                    body.takeIf { it.has("sim") }?.optInt("sim"), body.optString("address"),
                    wakeFrom, body.optString("body"),
                )
                // Removes the first key in the map's iteration order until at most 20 entries
                // remain.
                while (service.bleTexts.size > 20) service.bleTexts.keys.firstOrNull()?.let(service.bleTexts::remove)
                // Called once for every unfiltered inbound text, with the message id.
                service.wakeIfUnheard("sms", sms, null)
            }
            if (filtered != null) BridgeService.log("Text ${body.optString("id").takeLast(5)} filtered ($filtered)")
            if (inbound && service.plan.enterprise) {
                val biz = service.aiStore.biz
                // A text that is exactly one of the do-not-disturb words opts the sender out.
                val text = OrgRules.normalise(body.optString("body"))
                // Both sides are normalised before comparing, and an empty text or an empty word
                // list skips the check entirely.
                if (text.isNotEmpty() && biz.dndWords.isNotEmpty() && biz.dndWords.any { OrgRules.normalise(it) == text }) {
                    val num = body.optString("address")
                    // The opt-out runs on the bridge executor through a fresh BizRules built on
                    // the application context.
                    service.bridge.execute { BizRules(service.getApplicationContext()).optOut(num) }
                }
            }
            if (inbound && filtered == null) {
                val id = body.optString("id")
                // Only numeric ids produce an activity event; any id that does not parse as a Long
                // is skipped.
                val rowId = id.toLongOrNull()
                if (rowId != null) {
                    // A missing or non-positive time falls back to the current clock.
                    val sentAt = body.optLong("time").takeIf { it > 0 } ?: System.currentTimeMillis()
                    service.keepActivity(listOf(ActivityEvent(sentAt, "sms_in", body.optString("address"), "", text = rowId)))
                }
            }
            if (inbound && filtered == null) {
                val id = body.optString("id")
                val number = body.optString("address")
                val text = body.optString("body")
                // Triage runs for every unfiltered inbound text, even one that later turns out to
                // answer a survey.
                service.bridge.execute { service.triage(id, number, text) }
            }
            // Because of the short-circuit &&, the run block is evaluated only for unfiltered
            // inbound texts on an enterprise plan.
            val surveyDone = inbound && filtered == null && service.plan.enterprise && run {
                val surveys = service.surveys
                val number = body.optString("address")
                val text = body.optString("body")
                // A single digit 1-5 answers a survey sent to this number within the last day.
                val answer = synchronized(surveys) {
                    // For example, a normalised "4" becomes 4, while "6", "10" or "" return null
                    // before the pending map is touched.
                    val reply = OrgRules.normalise(text).takeIf { it.length == 1 }?.single()
                        ?.takeIf { it in '1'..'5' }?.let { it - '0' }
                        ?: return@synchronized null
                    val key = Filters.key(number)
                    val waiting = surveys.pending[key] ?: return@synchronized null
                    // The pending entry is removed and persisted before the age check, so a digit
                    // reply sent more than a day later (86,400,000 ms) still consumes the survey
                    // but scores nothing.
                    surveys.pending.remove(key)
                    surveys.persist()
                    if (surveys.now() - waiting.sent <= 86_400_000L) Pair(waiting, reply) else null
                }
                if (answer != null) {
                    val (waiting, reply) = answer
                    service.keepActivity(listOf(
                        ActivityEvent(System.currentTimeMillis(), "survey", number = waiting.number,
                            device = waiting.device, deviceName = waiting.deviceName, call = waiting.call,
                            extra = org.json.JSONObject().put("score", reply)),
                    ))
                    BridgeService.log("Survey answered: $reply")
                    true
                } else false
            }
            // Auto-reply also sees filtered texts, flagged as muted; it is skipped only when the
            // text answered a survey.
            if (inbound && !surveyDone) {
                val number = body.optString("address")
                val text = body.optString("body")
                val muted = filtered != null
                val sim = if (body.has("sim")) body.optInt("sim") else null
                service.bridge.execute {
                    AutoReply(service.getApplicationContext()).onIncomingText(number, text, muted, sim)
                }
            }
                return Unit
            }
            7 -> {
                val ids = p1 as List<*>
            // The forget list is sent with the inbound flag false.
            service.io.execute { service.tunnel.send(JSONObject().put("t", "forget").put("ids", org.json.JSONArray(ids)), false) }
                return Unit
            }
            8 -> {
                val conversations = p1 as List<*>
            // Logs only the number of conversations before forwarding them.
            BridgeService.log("Texts deleted, trashed or archived on this phone: ${conversations.size}; paired phones drop them too")
            service.io.execute { service.tunnel.send(JSONObject().put("t", "forgetconversation").put("conversations", org.json.JSONArray(conversations)), false) }
                return Unit
            }
            9 -> {
                val convo = p1 as List<*>
            service.io.execute { service.tunnel.send(JSONObject().put("t", "delconversation").put("conversations", org.json.JSONArray(convo)), false) }
                return Unit
            }
            0xa -> {
                val body = p1 as JSONObject
            // Held messages are always tagged "held" and sent with the inbound flag false, without
            // any of the inbound processing above.
            body.put("filtered", "held")
            val event = JSONObject().put("t", "sms").put("message", body)
            service.io.execute { service.tunnel.send(event, false) }
                return Unit
            }
            0xb -> {
                val enabled = p1 as Boolean
                // The registration runs on the bridge executor rather than the calling thread.
                service.bridge.execute { service.aiStore.registerPhoneLine(enabled) }
                return Unit
            }
            0xc -> {
                val body = p1 as JSONObject
            // The body is sent through the tunnel unchanged, with the inbound flag true.
            service.io.execute { service.tunnel.send(body, true) }
                return Unit
            }
            0xd -> {
                val body = p1 as JSONObject
            service.bridge.execute { service.deliver(body) }
                return Unit
            }
            0xe -> {
                val host = p1 as InetAddress
                val knock = service.knock
            // Non-IPv4 and non-site-local senders are ignored without touching the stored list.
            val sender = host as? Inet4Address ?: return Unit
            if (!sender.isSiteLocalAddress) return Unit
            val peer = sender.hostAddress ?: return Unit
            // Most recent LAN peer first, at most 8 remembered.
            synchronized(knock.prefs) {
                // For example, peer B with known [A, B, C] becomes [B, A, C]; at most 8 peers are
                // kept.
                val peers = (listOf(peer) + knock.known().filter { it != peer }).take(8)
                knock.prefs.edit().putString("peers", peers.joinToString(",")).apply()
            }
                return Unit
            }
            0xf -> {
                @Suppress("UNCHECKED_CAST")
                val events = p1 as List<ActivityEvent>
            service.keepActivity(events)
                return Unit
            }
            0x10 -> {
                val address = p1 as String
            return service.devices[address]?.displayName
            }
            0x11 -> {
                val socket = p1 as BluetoothSocket
                val client = service.client
                // A closed client closes the incoming socket at once and ignores it.
                if (client.closed) {
                    runCatching { socket.close() }
                    return Unit
                }
                // If wrapping the socket fails, the raw socket is closed and nothing else is set
                // up.
                val link = runCatching { Trace.of(socket) }.getOrElse { runCatching { socket.close() }; return Unit }
                // A refused handshake closes the link before it is registered.
                if (!client.startHandshake(link.peer)) {
                    link.close()
                    return Unit
                }
                try {
                    synchronized(client.bluetoothLinks) { client.bluetoothLinks.add(link) }
                    thread(name = "${client.name}-bt") {
                        try {
                            // While the session runs, the link stays in bluetoothLinks; the
                            // finally block always removes it, ends the handshake and closes the
                            // link once the session ends.
                            client.session(link, bridge = false)
                        } catch (error: Throwable) {
                            Log.w("Zenvavan", "${client.name} Bluetooth connection dropped: $error")
                        } finally {
                            synchronized(client.bluetoothLinks) { client.bluetoothLinks.remove(link) }
                            client.endHandshake(link.peer)
                            link.close()
                        }
                    }
                } catch (error: Throwable) {
                    // Reached if the thread cannot be started after the link was added; it
                    // performs the same cleanup as the thread's finally block.
                    Log.w("Zenvavan", "${client.name} Bluetooth connection dropped: $error")
                    synchronized(client.bluetoothLinks) { client.bluetoothLinks.remove(link) }
                    client.endHandshake(link.peer)
                    link.close()
                }
                return Unit
            }
            0x12 -> {
                // A null sender returns null without calling pushTagOf.
                val from = p1 as String?
            return from?.let { service.pushTagOf(it) }
            }
            0x13 -> {
                val address = p1 as String
            // Overwrites the single "devices" string; apply writes it to storage asynchronously.
            service.prefs.prefs.edit().putString("devices", address).apply()
                return Unit
            }
            0x14 -> {
                val address = p1 as String
            // Same as above, but for the "iphones" key.
            service.prefs.prefs.edit().putString("iphones", address).apply()
                return Unit
            }
            else -> {
                val address = p1 as String
            // Every unmatched classId lands here and overwrites the "favorites" string.
            service.prefs.prefs.edit().putString("favorites", address).apply()
                return Unit
            }
        }
    }
}
