package app.zenvavan.android.data

import android.app.Activity
import android.app.AppOpsManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.ContentObserver
import android.database.Cursor
import android.os.Handler
import android.os.HandlerThread
import android.os.Process
import android.provider.Telephony
import android.telephony.SmsManager
import android.util.Log
import app.zenvavan.android.BridgeService
import org.json.JSONArray
import org.json.JSONObject

/**
 * The SMS sub-protocol: watch the provider for new messages, push them to the
 * bridge as they arrive, resolve contact names, and track send status.
 *
 * Provider work runs on its own handler thread.
 */
class SmsRepository(
    private val context: BridgeService,
    private val names: ContactNames,
    private val sims: SimRepository,
) {
    /** A bridge-requested send, parked until the provider row exists. */
    data class PendingSend(
        val ref: String,
        val address: String,
        val body: String,
        val at: Long,
        /** The bridge's chosen SIM slot, or null for the system default. */
        val slot: Int?,
    )

    private val thread = HandlerThread("sms")
    private val handler: Handler

    /** Highest `_id` already seen; the marker between "old" and "new" rows. */
    private var lastId = 0L
    private var started = false

    /** Inbox rows that are unread now — diffed on each change for read sync. */
    private var unreadIds = emptySet<Long>()

    val pendingSends = ArrayList<PendingSend>()

    /** Outbound rows still being transmitted, by row id. */
    private val sendingIds = linkedSetOf<Long>()

    /**
     * The thread of each row in the provider at start or forwarded since, by row id — diffed with
     * the provider on each change for deletions.
     */
    private val forwarded = HashMap<Long, Long>()

    // Sinks wired by BridgeService.
    var onMessage: ((JSONObject) -> Unit)? = null
    var onRead: ((Collection<Long>) -> Unit)? = null
    /** Rows gone from the provider, and the threads they left with no rows. */
    var onDeleted: ((List<Long>, List<Long>) -> Unit)? = null

    init {
        thread.start()
        handler = Handler(thread.looper)
    }

    /**
     * Callbacks run on the handler thread, which alone updates lastId, sendingIds, unreadIds and
     * forwarded after start.
     */
    private val observer = object : ContentObserver(handler) {
        override fun onChange(selfChange: Boolean) {
            // Match each new outbound row to a parked send by recipient + body
            // to recover its ref.
            for (row in query("_id > ?", arrayOf(lastId.toString()))) {
                // Advancing per row means the next change only queries rows above this id.
                lastId = maxOf(lastId, row.getString("id").toLong())
                if (row.getString("box") == "out") {
                    // pendingSends is also touched outside the handler thread, so every access
                    // locks on the list itself.
                    val match = synchronized(pendingSends) {
                        val found = pendingSends.firstOrNull {
                            it.address == row.optString("address") &&
                                it.body == row.optString("body")
                        }
                        // Only the first match is removed, so two identical sends to one address
                        // pair with two rows in order.
                        found?.also { pendingSends.remove(it) }
                    }
                    // Rows with no parked send go out without a ref.
                    match?.let { row.put("ref", it.ref) }
                    if (row.optString("status") == "sending") {
                        sendingIds += row.getString("id").toLong()
                    }
                }
                forwarded[row.getString("id").toLong()] = row.getString("thread").toLong()
                onMessage?.invoke(row)
            }
            // Expire parked sends that were never matched.
            synchronized(pendingSends) {
                // 5 * 60_000 ms is 300,000 ms, five minutes after the send was parked.
                pendingSends.removeAll { System.currentTimeMillis() - it.at > 5 * 60_000L }
            }

            // Outbound rows first appear as "sending"; push them again once
            // the real outcome lands.
            if (sendingIds.isNotEmpty()) {
                val resolved = query(
                    "_id IN (${sendingIds.joinToString(",")})", null
                )
                // Drops ids whose rows have disappeared, so they are not queried again on every
                // change.
                sendingIds.retainAll(resolved.map { it.getString("id").toLong() }.toSet())
                for (row in resolved) {
                    // A row is pushed again only once its status leaves "sending".
                    if (row.optString("status") != "sending") {
                        sendingIds.remove(row.getString("id").toLong())
                        onMessage?.invoke(row)
                    }
                }
            }

            // Read sync: diff the unread set against the previous one and
            // report the ids that are no longer unread.
            val nowUnread = unread()
            // Ids unread before but not now, read or deleted: {4, 7, 9} - {9} gives [4, 7].
            val cleared = unreadIds - nowUnread
            // Known or unread rows no longer in the provider were deleted, not read.
            val gone = (forwarded.keys + cleared).let { it - present(Telephony.Sms._ID, it) }
            // A row deleted after unread() read it is gone already: the next change must not
            // report it again.
            unreadIds = nowUnread - gone
            if ((cleared - gone).isNotEmpty()) onRead?.invoke((cleared - gone).toList())
            if (gone.isNotEmpty()) {
                val threads = gone.mapNotNull { forwarded.remove(it) }.toSet()
                onDeleted?.invoke(gone.toList(), (threads - present(Telephony.Sms.THREAD_ID, threads)).toList())
            }
        }
    }

    private val statusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val received = intent ?: return
            val ref = received.getStringExtra("ref") ?: return
            // Only SMS_SENT carries a failure result; once sent, a text is delivered only when its
            // delivery broadcast comes.
            val sent = received.action == SMS_SENT
            val failed = sent && resultCode != Activity.RESULT_OK
            onMessage?.invoke(
                JSONObject()
                    .put("ref", ref)
                    .put("status", if (failed) "failed" else if (sent) "sent" else "delivered")
            )
        }
    }

    @Synchronized
    fun start() {
        // Guards against registering the observer and receiver twice.
        if (started) return
        started = true
        // Captured before registering the observer, so existing history is never pushed as new; an
        // empty provider yields NULL, read as 0.
        lastId = maxId()
        // Posted before the observer is registered, so the unread and deletion baselines are set
        // before the first onChange runs on the same handler thread.
        handler.post {
            unreadIds = unread()
            runCatching {
                context.contentResolver.query(Telephony.Sms.CONTENT_URI, arrayOf(Telephony.Sms._ID, Telephony.Sms.THREAD_ID), null, null, null)
                    ?.use { c -> while (c.moveToNext()) forwarded[c.getLong(0)] = c.getLong(1) }
            }
        }
        context.contentResolver.registerContentObserver(Telephony.Sms.CONTENT_URI, true, observer)
        val filter = IntentFilter().apply {
            addAction(SMS_SENT)
            addAction(SMS_DELIVERED)
        }
        // Not exported, so only this app's own status broadcasts reach it.
        context.registerReceiver(statusReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
    }

    /** Lets go of what [start] registered, and of the handler thread, when the service ends. */
    @Synchronized
    fun stop() {
        thread.quitSafely()
        if (!started) return
        context.contentResolver.unregisterContentObserver(observer)
        context.unregisterReceiver(statusReceiver)
    }

    /** A status broadcast for [action], tagged with the send's [ref]. */
    fun pending(action: String, ref: String): PendingIntent =
        PendingIntent.getBroadcast(
            context, (action + ref).hashCode(),
            Intent(action).setPackage(context.packageName).putExtra("ref", ref),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

    /** One message as [stream] gives it. */
    data class Message(val id: Long, val number: String, val body: String, val time: Long, val out: Boolean)

    // Inbox rows held back by the spam rule, by row id; kept in the "sms" preferences.
    private val prefs = context.getSharedPreferences("sms", Context.MODE_PRIVATE)

    /** Ids of the texts held back from the paired devices that don't know held texts. */
    val held: Set<Long>
        @Synchronized get() = runCatching {
            val a = JSONArray(prefs.getString("held", "[]"))
            (0 until a.length()).map { a.getLong(it) }.toSet()
        }.getOrDefault(emptySet())

    /** Holds row [id] back; at most the 500 newest held ids are kept. */
    @Synchronized
    fun hold(id: Long) {
        val ids = (held - id + id).toList().takeLast(500)
        prefs.edit().putString("held", JSONArray(ids).toString()).apply()
    }

    /** Whether this app may write to the SMS provider: as the default SMS app or through the app op. */
    val canWrite: Boolean
        get() = Telephony.Sms.getDefaultSmsPackage(context) == context.packageName || runCatching {
            context.getSystemService(AppOpsManager::class.java)!!.unsafeCheckOpNoThrow(
                "android:write_sms", Process.myUid(), context.packageName,
            ) == AppOpsManager.MODE_ALLOWED
        }.getOrDefault(false)

    /**
     * Sends [body] to [to] on the SIM in [slot] (null: the default one), tagged with [ref] so the
     * sent row and its status broadcasts carry it. False when the send could not be handed over.
     */
    fun send(slot: Int?, to: String, body: String, ref: String): Boolean = runCatching {
        val sub = slot?.let { sims.subOfSlot(it) }
        val manager = context.getSystemService(SmsManager::class.java)!!
            .let { if (sub != null) it.createForSubscriptionId(sub) else it }
        val parts = manager.divideMessage(body)
        // Parked before sending, so the observer can match the new row to this ref.
        synchronized(pendingSends) { pendingSends += PendingSend(ref, to, body, System.currentTimeMillis(), slot) }
        // Each part gets the status intents; the receiver reports each by the same ref.
        manager.sendMultipartTextMessage(
            to, null, parts,
            ArrayList(parts.map { pending(SMS_SENT, ref) }),
            ArrayList(parts.map { pending(SMS_DELIVERED, ref) }),
        )
        true
    }.onFailure { Log.w(TAG, "sms send failed: $it") }.getOrDefault(false)

    /**
     * The messages with these row ids, oldest first. Held texts come tagged "held" when [heldToo],
     * and are left out otherwise.
     */
    fun byIds(ids: List<Long>, heldToo: Boolean): List<JSONObject> {
        val holding = held
        return ids.distinct().chunked(400).flatMap { chunk ->
            query("${Telephony.Sms._ID} IN (${chunk.joinToString(",") { "?" }})", chunk.map { it.toString() }.toTypedArray())
        }.mapNotNull { row ->
            if (row.getString("id").toLong() !in holding) row
            else if (heldToo) row.put("filtered", "held") else null
        }.sortedBy { it.optLong("time") }
    }

    /**
     * Feeds [sink] every message since [from], oldest first, reading [page] rows per query so the
     * provider isn't held open while [sink] works. Held texts are left out unless [heldToo].
     */
    fun stream(from: Long, heldToo: Boolean, page: () -> Int, sink: (Message) -> Unit) {
        val holding = if (heldToo) emptySet() else held
        var after = 0L
        while (true) {
            val size = page().coerceAtLeast(1)
            val rows = ArrayList<Message>()
            runCatching {
                context.contentResolver.query(
                    Telephony.Sms.CONTENT_URI,
                    arrayOf(Telephony.Sms._ID, Telephony.Sms.ADDRESS, Telephony.Sms.BODY, Telephony.Sms.DATE, Telephony.Sms.TYPE),
                    "${Telephony.Sms.DATE} >= ? AND ${Telephony.Sms._ID} > ?", arrayOf(from.toString(), after.toString()),
                    "${Telephony.Sms._ID} ASC",
                )?.use { c ->
                    while (rows.size < size && c.moveToNext()) rows += Message(
                        c.getLong(0), c.getString(1).orEmpty(), c.getString(2).orEmpty(), c.getLong(3),
                        c.getInt(4) != Telephony.Sms.MESSAGE_TYPE_INBOX,
                    )
                }
            }.onFailure { Log.w(TAG, "sms stream failed: $it") }
            rows.filter { it.id !in holding }.forEach(sink)
            if (rows.size < size) return
            after = rows.last().id
        }
    }

    /** The last [limit] messages exchanged with [address], oldest first. */
    fun conversation(limit: Int, address: String): List<JSONObject> =
        query("${Telephony.Sms.ADDRESS} = ?", arrayOf(address)).takeLast(limit)

    // --- Content queries -----------------------------------------------

    private fun maxId(): Long = runCatching {
        context.contentResolver.query(
            Telephony.Sms.CONTENT_URI, arrayOf("MAX(${Telephony.Sms._ID})"),
            null, null, null
        )?.use { if (it.moveToFirst()) it.getLong(0) else 0L } ?: 0L
    }.getOrDefault(0L)

    /** All messages matching [where], oldest first, as wire-format rows. */
    fun query(where: String?, args: Array<String>?): List<JSONObject> = runCatching {
        context.contentResolver.query(
            Telephony.Sms.CONTENT_URI, COLUMNS, where, args,
            "${Telephony.Sms.DATE} ASC"
        )?.use { cursor ->
            // Rows toJson leaves out (drafts) are skipped; they must not end the sequence.
            generateSequence { if (cursor.moveToNext()) cursor else null }
                .mapNotNull { it.toJson() }
                .toList()
        }.orEmpty()
    }.onFailure { Log.w(TAG, "sms query failed: $it") }.getOrDefault(emptyList())

    private fun Cursor.toJson(): JSONObject? {
        val type = getInt(5)
        val (box, status) = when (type) {
            Telephony.Sms.MESSAGE_TYPE_INBOX -> "in" to "received"
            Telephony.Sms.MESSAGE_TYPE_SENT -> {
                // Any status other than complete leaves the row as "sent".
                val delivered = getInt(6) == Telephony.Sms.STATUS_COMPLETE
                "out" to (if (delivered) "delivered" else "sent")
            }
            // OUTBOX and QUEUED both mean "not yet transmitted".
            Telephony.Sms.MESSAGE_TYPE_OUTBOX,
            Telephony.Sms.MESSAGE_TYPE_QUEUED -> "out" to "sending"
            Telephony.Sms.MESSAGE_TYPE_FAILED -> "out" to "failed"
            else -> return null // drafts and anything else aren't conversation
        }
        // Rows without an address are dropped, since matching and name lookup need one.
        val address = getString(2) ?: return null
        return JSONObject()
            .put("id", getLong(0).toString())
            .put("thread", getLong(1).toString())
            .put("address", address)
            .put("name", names.lookup(address))
            .put("body", getString(3) ?: "")
            .put("time", getLong(4))
            .put("box", box)
            .put("status", status)
            .also { row ->
                // SIM the message used (SUBSCRIPTION_ID) mapped to a slot.
                if (sims.dual) {
                    // No "sim" field when the subscription maps to no slot or there is one SIM.
                    sims.slotOfSub(getInt(7))?.let { row.put("sim", it.toInt()) }
                }
                // Read state of inbound messages.
                if (box == "in") row.put("read", getInt(8) != 0)
            }
    }

    /** Those of [values] that some row still has in [column]; all of them when the provider can't tell. */
    private fun present(column: String, values: Set<Long>): Set<Long> = values.chunked(400).flatMap { chunk ->
        runCatching {
            context.contentResolver.query(
                Telephony.Sms.CONTENT_URI, arrayOf(column),
                "$column IN (${chunk.joinToString(",") { "?" }})", chunk.map { it.toString() }.toTypedArray(), null
            )?.use { c -> generateSequence { if (c.moveToNext()) c.getLong(0) else null }.toList() }
        }.getOrNull() ?: chunk
    }.toSet()

    /** Inbox rows the user hasn't read — the read-sync baseline. */
    private fun unread(): Set<Long> = runCatching {
        context.contentResolver.query(
            Telephony.Sms.CONTENT_URI, arrayOf(Telephony.Sms._ID),
            "${Telephony.Sms.TYPE} = ? AND ${Telephony.Sms.READ} = 0",
            arrayOf(Telephony.Sms.MESSAGE_TYPE_INBOX.toString()), null
        )?.use { cursor -> generateSequence { if (cursor.moveToNext()) cursor.getLong(0) else null }.toSet() }
            ?: emptySet()
    }.getOrDefault(unreadIds)

    companion object {
        // toJson reads these by position (5 is TYPE, 8 is READ), so reordering breaks it.
        @JvmField
        val COLUMNS = arrayOf(
            Telephony.Sms._ID, Telephony.Sms.THREAD_ID, Telephony.Sms.ADDRESS,
            Telephony.Sms.BODY, Telephony.Sms.DATE, Telephony.Sms.TYPE,
            Telephony.Sms.STATUS, Telephony.Sms.SUBSCRIPTION_ID, Telephony.Sms.READ,
        )

        private const val TAG = "Zenvavan"
        private const val SMS_SENT = "app.zenvavan.android.SMS_SENT"
        private const val SMS_DELIVERED = "app.zenvavan.android.SMS_DELIVERED"
    }
}
