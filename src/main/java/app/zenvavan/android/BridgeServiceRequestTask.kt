/*
 * Carries out one bridge request for a peer on a worker thread, choosing the work by the class id
 * given at construction. Each branch reads its fields from the request JSON, calls on the shared
 * BridgeService for permissions, stores and the client connection, and answers the same peer
 * through service.client.send or sendBatches. Some branches hand their reply to
 * service.bridge.execute instead of sending inline. The only state kept across tasks is the
 * service's greetingParts map, which collects greeting chunks per peer between separate task runs.
 */
package app.zenvavan.android

import android.util.Base64
import android.util.Log

import app.zenvavan.android.ai.AiStore
import app.zenvavan.android.data.ContactMerge
import app.zenvavan.android.data.ContactPhotos
import app.zenvavan.android.data.ContactSet
import app.zenvavan.android.data.ContactsRepository

import java.io.File
import java.io.FileOutputStream

import org.json.JSONArray
import org.json.JSONObject

/**
 * A Runnable with no state of its own beyond four final fields, so one instance handles exactly
 * one request and can run on any executor.
 */
class BridgeServiceRequestTask : Runnable {
    /**
     * Selects the branch in run: 0 forwards to the general handler, 1 to 6 are fixed request
     * kinds, and any other value deletes a recording.
     */
    private val classId: Int
    private val service: BridgeService
    private val peer: String
    private val request: JSONObject

    constructor(service: BridgeService, peer: String, request: JSONObject, classId: Int) {
        this.classId = classId
        this.service = service
        this.peer = peer
        this.request = request
    }

    /**
     * Same fields as the first constructor with the arguments in a different order, so both build
     * an identical task.
     */
    constructor(request: JSONObject, service: BridgeService, peer: String, classId: Int) {
        this.classId = classId
        this.request = request
        this.service = service
        this.peer = peer
    }

    override fun run() {
        when (classId) {
            0 -> {
                // Class 0 delegates the whole request to the shared message handler and does
                // nothing else.
                BridgeService.handleClientMessage(service, peer, request)
                return
            }


            1 -> {
                val request = request
                val service = service
                val peer = peer
                // A missing "ids" array becomes an empty list, and non-numeric entries become 0
                // through optLong.
                val ids = request.optJSONArray("ids") ?: JSONArray()
                val result = service.sms.byIds(
                    (0 until ids.length()).map { i -> ids.optLong(i) },
                    service.heldAware(peer)
                )
                service.sendBatches(
                    peer,
                    "sms_batch",
                    "messages",
                    result
                )
                // Peers named "notify" or "notify#..." are dropped right after their batch is
                // sent, so they are served by a short connection per request.
                if (peer == "notify" || peer.startsWith("notify#")) {
                    service.client.disconnect(peer)
                }
                return
            }


            2 -> {
                val request = request
                val service = service
                val peer = peer
                val numbers = request.optJSONArray("numbers") ?: JSONArray()
                // The photo stays null without a "photo" field, becomes an empty array (no photo)
                // for an empty string, and otherwise is Base64-decoded with default flags and
                // re-encoded as a JPEG using 720 and 200_000.
                val photo = (if (request.has("photo")) request.optString("photo").trim() else null)?.let { base64 ->
                    if (base64.isEmpty()) ByteArray(0) else runCatching {
                        Base64.decode(
                            base64,
                            0
                        )
                    }
                        .getOrNull()?.let {
                            ContactPhotos.jpeg(
                                it,
                                720,
                                200_000
                            )
                        }
                        ?: run {
                            // A decode or JPEG failure reports an error and returns from run, so
                            // nothing reaches the contact store.
                            service.client.send(
                                peer,
                                JSONObject().put("t", "error")
                                    .put("code", "contact")
                                    .put("msg", "The Android phone couldn't read that picture"),
                                false
                            )
                            return
                        }
                }
                // An id that isn't a number gives null, and the last argument is true only when
                // the request has no "numbers" key at all, which differs from sending an empty
                // array.
                val contactSet = ContactSet(
                    request.optString("id").toLongOrNull(),
                    request.optString("name"),
                    (0 until numbers.length()).mapNotNull(
                        numbers::optJSONObject
                    ).map { it.optString("number") to it.optString("label") },
                    request.optJSONArray("emails")?.let { emails ->
                        (0 until emails.length()).mapNotNull(
                            emails::optJSONObject
                        ).map {
                            // Missing address or label fields become empty strings through
                            // optString.
                            it.optString("address") to it.optString(
                                "label"
                            )
                        }
                    },
                    BridgeService.text("org", request),
                    BridgeService.text("job", request),
                    BridgeService.text("note", request),
                    photo,
                    !request.has("numbers")
                )
                // Both WRITE_CONTACTS and READ_CONTACTS must be granted before anything is saved;
                // otherwise only the error is sent.
                if (!service.granted(android.Manifest.permission.WRITE_CONTACTS) || !service.granted(
                        android.Manifest.permission.READ_CONTACTS
                    )
                ) service.client.send(
                    peer,
                    JSONObject().put("t", "error")
                        .put("code", "contact")
                        .put("msg", "Allow Zenvavan to change contacts on the Android phone"),
                    false
                )
                else runCatching { ContactsRepository(service).save(contactSet) }
                    .onSuccess { id ->
                        service.names.clear()
                        // The cached names are cleared before the reply so that later lookups read
                        // the saved contact.
                        service.client.send(
                            peer,
                            JSONObject().put("t", "contact_saved")
                                .put("id", id.toString()),
                            false
                        )
                        // The log says "added" when the id of the set is null and "changed"
                        // otherwise.
                        BridgeService.log(
                            "Contact ${if (contactSet.id == null) "added" else "changed"} by " +
                                    service.peerName(peer)
                        )
                    }
                    .onFailure { e ->
                        Log.w(
                            "Zenvavan",
                            "contact_set failed: $e"
                        )
                        // A Refused exception passes its own message to the peer; any other
                        // failure gets a fixed text.
                        service.client.send(
                            peer,
                            JSONObject().put("t", "error").put("code", "contact").put(
                                "msg",
                                if (e is ContactsRepository.Refused) e.message!! else "The Android phone couldn't save the contact"
                            ),
                            false
                        )
                    }
                return
            }

            3 -> {
                val service = service
                val peer = peer
                val request = request
                val id = request.optString("id")
                // Photos go out only on a non-Bluetooth link while the call state is "idle";
                // otherwise the peer is told "later" and may ask again.
                if (!service.client.isBluetooth(peer) && service.callState == "idle") {
                    // A non-numeric id or a failing lookup both leave photo null, which is
                    // answered with "none".
                    val photo = id.toLongOrNull()?.let { contactId ->
                        runCatching { ContactsRepository(service).photo(contactId) }
                            .onFailure { Log.w("Zenvavan", "contact photo: $it") }
                            .getOrNull()
                    }
                    if (photo == null) {
                        service.client.send(
                            peer,
                            JSONObject().put("t", "contact_photo").put("id", id)
                                .put("photo", request.optString("photo")).put("none", true),
                            false
                        )
                    } else {
                        val (photoKey, bytes) = photo
                        // The picture goes out in Base64 chunks of 18000 bytes
                        val parts = (bytes.size + 17999) / 18000
                        for (part in 0 until parts) {
                            val chunk = bytes.copyOfRange(part * 18000, minOf(bytes.size, (part + 1) * 18000))
                            // Every chunk carries the photo key, its index and the total so the
                            // peer can reassemble it; these sends pass true where the single
                            // replies pass false.
                            service.client.send(
                                peer,
                                JSONObject().put("t", "contact_photo").put("id", id)
                                    .put("photo", photoKey).put("part", part).put("parts", parts)
                                    .put("data", Base64.encodeToString(chunk, Base64.NO_WRAP)),
                                true
                            )
                        }
                    }
                } else {
                    service.client.send(
                        peer,
                        JSONObject().put("t", "contact_photo").put("id", id)
                            .put("photo", request.optString("photo")).put("later", true),
                        false
                    )
                }
                return
            }


            4 -> {
                val request = request
                val service = service
                val peer = peer
                // The same pair of contact permissions as class 2 is required before the bulk
                // import reads or writes anything.
                if (!service.granted(android.Manifest.permission.WRITE_CONTACTS) || !service.granted(
                        android.Manifest.permission.READ_CONTACTS
                    )
                ) {
                    service.client.send(
                        peer,
                        JSONObject().put("t", "error")
                            .put("code", "contact")
                            .put("msg", "Allow Zenvavan to change contacts on the Android phone"),
                        false
                    ); return
                }
                val contacts = request.optJSONArray("contacts") ?: JSONArray()
                // Numbers with an empty "number" value are dropped, so an incoming entry can end
                // up with no keys.
                val incoming = (0 until contacts.length()).mapNotNull(
                    contacts::optJSONObject
                ).map { c ->
                    ContactMerge.Entry(
                        c.optString("name"),
                        ((c.optJSONArray("numbers") ?: JSONArray()).let { numbers ->
                            (0 until numbers.length()).mapNotNull(
                                numbers::optJSONObject
                            ).map {
                                it.optString("number") to it.optString(
                                    "label"
                                )
                            }.filter { it.first.isNotEmpty() }
                        })
                    )
                }
                val repository = ContactsRepository(service)
                // Existing contacts are rebuilt with empty labels, since only their keys are
                // compared.
                val existing = repository.all().map { c ->
                    ContactMerge.Entry(
                        c.optString("name"),
                        (c.optJSONArray("numbers") ?: JSONArray()).let { numbers ->
                            (0 until numbers.length()).map { numbers.getJSONObject(it).optString("number") to "" }
                        })
                }
                // The set of every key already on the phone, used to skip incoming contacts that
                // match any of them.
                val known = buildSet { existing.forEach { addAll(it.keys) } }
                // An incoming contact survives only if its name isn't blank, it has keys, and none
                // of them are known.
                val onlyNew = incoming.filter {
                    it.name.isNotBlank() && it.keys.isNotEmpty() && it.keys.none(
                        known::contains
                    )
                }
                    .fold<ContactMerge.Entry, Pair<MutableSet<String>, MutableList<ContactMerge.Entry>>>(
                        mutableSetOf<String>() to mutableListOf(
                        )
                    ) { (seen, out), c ->
                        if (c.keys.none(seen::contains)) {
                            seen.addAll(
                                c.keys
                            ); out.add(c)
                        }; seen to out
                    }.second
                var added = 0
                // At most 500 new contacts are saved per request. Each save is attempted on its
                // own, so one failure neither stops the rest nor counts as added.
                onlyNew.take(500).forEach { c ->
                    runCatching {
                        repository.save(
                            ContactSet(
                                null,
                                c.name,
                                c.numbers
                            )
                        )
                    }
                        .onSuccess { added++ }
                        .onFailure { Log.w("Zenvavan", "contacts_add: $it") }
                }
                // Caches are cleared and a change is signalled only when something was saved, but
                // the count reply below is always sent.
                if (added > 0) {
                    service.names.clear(); BridgeService.Companion.log(
                        "Contacts from ${
                            service.peerName(
                                peer
                            )
                        }: $added added (${incoming.size} sent)"
                    ); service.contactsChanged()
                }
                service.client.send(
                    peer,
                    JSONObject().put("t", "contacts_added").put("added", added)
                        .put("sent", incoming.size),
                    false
                )
                return
            }


            5 -> {
                val request = request
                val service = service
                val peer = peer
                // "full" forces every call from time 0; without it, a missing "since" defaults to
                // thirty days back.
                val since =
                    if (request.optBoolean("full", false)) 0L
                    else request.optLong(
                        "since",
                        BridgeService.Companion.daysAgo(
                            30
                        )
                    )
                // The preference holds comma-separated times. Empty or non-numeric pieces are
                // dropped, so an empty string yields an empty set.
                val hidden =
                    service.prefs.prefs.getString("hidden_calls", "")
                        .orEmpty().split(',')
                        .mapNotNull { it.toLongOrNull() }.toSet()
                // Calls are matched to hidden entries by their "time" value, which also serves as
                // the key for the activity lookup below.
                val all = CallLogReader(
                    service,
                    service.names,
                    service.sims
                ).since(since)
                    .filterNot { it.optLong("time") in hidden }
                // Who took each call is looked up only for an enterprise plan with the peer
                // allowed and at least one call; a failed lookup counts as no matches.
                val events =
                    if (service.plan.enterprise && service.orgAllowed(peer) && all.isNotEmpty()
                    ) runCatching { service.activityDb.takenBy(ArrayList(all.map { it.optLong("time") })) }
                        .getOrDefault(
                            emptyMap()
                        ) else emptyMap()
                all.forEach { call ->
                    events[call.optLong("time")]?.let {
                        call.put("by", it.deviceName)
                            .put("by_id", service.peerOfDevice(it.device))
                            .put("by_kind", it.kind)
                    }
                }
                service.sendBatches(
                    peer,
                    "calllog_batch",
                    "calls",
                    all
                )
                return
            }


            6 -> {
                val request = request
                val service = service
                val peer = peer
                // Greeting uploads need a non-Bluetooth link and voicemail settings permission for
                // this peer; otherwise a "permission" error is sent.
                if (!service.client.isBluetooth(peer) && service.voicemailSettingsAllowed(peer)) {
                    val parts = request.optInt("parts")
                    val part = request.optInt("part")
                    // At most 132 parts are accepted, and the index must lie in 0 until parts.
                    if (parts in 1..132 && part >= 0 && part < parts) {
                        val chunk = runCatching { Base64.decode(request.optString("data"), 0) }.getOrNull()
                        if (chunk == null) {
                            service.bridge.execute { service.sendGreetingError(peer, "greeting") }
                        } else {
                            // The map is shared by every task for every peer, so buffer lookup,
                            // storage and removal happen under one lock.
                            val buffers = synchronized(service.greetingParts) {
                                // Part 0 or a different part count starts a new buffer
                                val current = service.greetingParts[peer]?.takeIf { it.size == parts && part > 0 }
                                    ?: arrayOfNulls<ByteArray>(parts).also { service.greetingParts[peer] = it }
                                current[part] = chunk
                                // This returns from run, not only from the block, so the task ends
                                // quietly until the last missing chunk arrives in a later task.
                                if (current.any { it == null }) return
                                // A complete buffer is removed before use, so the next upload for
                                // this peer starts clean.
                                service.greetingParts.remove(peer)
                                current
                            }
                            val file = File(service.cacheDir, "greeting-in")
                            runCatching {
                                // Chunks are written in part order, not in arrival order, to a
                                // fixed file in the cache directory.
                                FileOutputStream(file).use { out -> buffers.forEach { out.write(it!!) } }
                            }
                            // Xlsx.decode returns null when the assembled file can't be used,
                            // which is reported as a "greeting" error.
                            val samples = Xlsx.decode(file)
                            file.delete()
                            if (samples == null) {
                                service.bridge.execute { service.sendGreetingError(peer, "greeting") }
                            } else {
                                service.voicemail.setGreeting(samples)
                                // Bumping the counter signals that the stored greeting changed.
                                AiStore.changes.value = AiStore.changes.value + 1
                                service.bridge.execute { service.sendGreetingSaved(peer, samples) }
                            }
                        }
                    } else {
                        // A part count or index out of range rejects this chunk without touching
                        // any buffer already collected.
                        service.bridge.execute { service.sendGreetingError(peer, "greeting") }
                    }
                } else {
                    service.bridge.execute { service.sendGreetingError(peer, "permission") }
                }
                return
            }


            else -> {
                val request = request
                val service = service
                val peer = peer
                val id = request.optString("id")
                // The conditions short-circuit, so deleteRecording runs only when the plan check
                // passes and the link isn't Bluetooth.
                val ok = (!service.plan.enterprise || service.aiSettingsAllowed(peer)) &&
                    !service.client.isBluetooth(peer) && service.aiStore.deleteRecording(id)
                if (ok) BridgeService.log("A recording deleted from ${service.peerName(peer)}")
                // Voicemails are trimmed only after a successful delete and only when keepOnly
                // returns true.
                if (ok && service.voicemail.keepOnly { recording -> service.keepsRecording(recording) }) {
                    service.bridge.execute { service.trimVoicemails() }
                }
                // A failing send is swallowed so the task still ends normally; ok is false in the
                // reply whenever the delete didn't happen.
                runCatching {
                    service.client.send(
                        peer,
                        JSONObject().put("t", "rec_deleted").put("id", id).put("ok", ok),
                        false
                    )
                }
                return
            }
        }
    }
}
