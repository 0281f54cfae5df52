package app.zenvavan.android

import android.app.AppOpsManager
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.provider.ContactsContract
import android.telecom.Call
import android.telecom.TelecomManager
import android.telecom.VideoProfile
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.util.Log
import app.zenvavan.android.data.SimRepository

/**
 * Places outgoing calls (on a chosen SIM) and watches the call state of every SIM via
 * TelecomManager.placeCall / TelephonyManager.listen.
 */
class CallController(private val context: BridgeService, private val sims: SimRepository,
                     private val onState: (state: Int, number: String?, slot: Int?) -> Unit) {

    private val telephony = context.getSystemService(TelephonyManager::class.java)
    val telecom = context.getSystemService(TelecomManager::class.java)
    val main = Handler(Looper.getMainLooper())

    // One listener per SIM (keyed by subId) so calls can be attributed to the right slot.
    val listeners = linkedMapOf<Int, Pair<TelephonyManager, PhoneStateListener>>()
    // Latest (state, number) seen per subId, used to compute the aggregate call state.
    private val states = linkedMapOf<Int, Pair<Int, String?>>()

    /** Runs [block], logging and returning false if it throws. */
    private fun attempt(what: String, block: () -> Boolean): Boolean = try {
        block()
    } catch (e: Throwable) {
        Log.w("Zenvavan", "$what failed: $e")
        false
    }

    /** Whether this app is allowed the manage-ongoing-calls app op; false if it can't be read. */
    fun companionAllowed(): Boolean = runCatching {
        // unsafeCheckOpNoThrow just reads the mode.
        context.getSystemService(AppOpsManager::class.java).unsafeCheckOpNoThrow(
            "android:manage_ongoing_calls", Process.myUid(), context.packageName,
        ) == AppOpsManager.MODE_ALLOWED
    }.getOrDefault(false)

    /** Resolve a number to a saved-contact display name, or null if unknown / no permission. */
    fun contactName(number: String?): String? {
        if (number.isNullOrBlank()) return null
        return try {
            val uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number))
            context.contentResolver.query(
                uri, arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME), null, null, null,
            )?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
        } catch (_: Throwable) {
            null
        }
    }

    // Last (state, number, slot) reported, so only changes are passed on to [onState].
    private var lastReported: Triple<Int, String?, Int?>? = null

    /**
     * (Re)subscribe one listener per known SIM, or a default-subscription listener when no SIM
     * is known. Diffs against the current set, so it can be called repeatedly. Runs on the main
     * thread; called from another thread it reposts itself there.
     */
    fun resubscribe() {
        // listeners and states are plain maps that are only touched on the main thread. Listeners
        // built here also get their callbacks on this thread's looper.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post { resubscribe() }
            return
        }
        if (context.checkSelfPermission(
                android.Manifest.permission.READ_PHONE_STATE,
            ) != PackageManager.PERMISSION_GRANTED) {
            Log.w("Zenvavan", "READ_PHONE_STATE not granted; not watching calls yet")
            return
        }
        val subIds = sims.sims.map { it.subId }
        // -1 = listen on whatever the default subscription is (fallback).
        val desired = (subIds.ifEmpty { listOf(-1) }).toSet()

        // Dropping a gone SIM's state matters: a stale offhook entry would keep the aggregate
        // offhook forever. Once real SIMs appear, this also removes the -1 fallback.
        for (sub in listeners.keys - desired) {
            listeners.remove(sub)?.let { (tm, l) -> tm.listen(l, PhoneStateListener.LISTEN_NONE) }
            states.remove(sub)
        }
        for (sub in desired - listeners.keys) {
            val tm = if (sub == -1) telephony else telephony.createForSubscriptionId(sub)
            val listener = object : PhoneStateListener() {
                @Deprecated("Deprecated in Java")
                override fun onCallStateChanged(state: Int, phoneNumber: String?) {
                    // Blank numbers are stored as null, so a blank and a missing number compare
                    // equal when checking for changes.
                    states[sub] = state to phoneNumber?.ifBlank { null }
                    // Aggregate across SIMs: a SIM mid-call wins, then one ringing, else idle.
                    val agg = states.entries.firstOrNull { it.value.first == TelephonyManager.CALL_STATE_OFFHOOK }
                        ?: states.entries.firstOrNull { it.value.first == TelephonyManager.CALL_STATE_RINGING }
                    // If two SIMs share the winning state, the one whose first callback came
                    // earliest wins, because states keeps insertion order.
                    val slot = agg?.let { (s, _) -> sims.slotOfSub(s) }
                    // The slot is only reported on dual-SIM.
                    val slotIndex = if (slot != null && sims.dual) slot else null
                    val (st, n) = agg?.value ?: (TelephonyManager.CALL_STATE_IDLE to null)
                    // Report only changes (state / number / slot); the per-SIM listeners can
                    // repeat the same aggregate state.
                    val report = Triple(st, n, slotIndex)
                    // Registering a listener delivers the current state at once, and each SIM's
                    // listener reports on its own, so the same aggregate would otherwise be sent
                    // repeatedly. lastReported starts null, so the first callback is always passed
                    // on.
                    if (report == lastReported) return
                    lastReported = report
                    onState(st, n, slotIndex)
                }
            }
            try {
                tm.listen(listener, PhoneStateListener.LISTEN_CALL_STATE)
                // The listener is recorded only after listen succeeds, so a subscription that
                // threw is tried again on the next resubscribe.
                listeners[sub] = tm to listener
            } catch (e: SecurityException) {
                Log.w("Zenvavan", "Cannot watch calls on subscription $sub: $e")
            }
        }
    }

    /** Stop watching calls on every subscription. */
    fun stop() {
        // This is posted so it runs after any resubscribe already queued on the main thread.
        main.post {
            for ((tm, l) in listeners.values) tm.listen(l, PhoneStateListener.LISTEN_NONE)
            listeners.clear()
            states.clear()
        }
    }

    /** Place a call to [number] on the SIM in [slot] (null = default). Returns an error text or null. */
    fun place(number: String, slot: Int?): String? =
        attempt("placeCall") {
            val extras = Bundle()
            if (slot != null) {
                // Pin the call to the chosen SIM via its PhoneAccount, matched by subscription id.
                sims.subOfSlot(slot)
                    ?.let { sub ->
                        runCatching {
                            // If the lookup throws or no account matches, no account is set and
                            // the call goes out on the default SIM.
                            sims.telecom.callCapablePhoneAccounts.firstOrNull { sims.telephony.getSubscriptionId(it) == sub }
                        }.getOrNull()
                    }
                    ?.let { extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, it) }
            }
            // Any throw here is caught by attempt and turned into the error text.
            telecom.placeCall(Uri.fromParts("tel", number, null), extras)
            true
        }.let { if (it) null else "placeCall failed (see logcat)" }

    /** Reject [call] if it is ringing, otherwise hang it up. */
    fun reject(call: Call) {
        main.post { call.rejectOrDisconnect() }
    }

    /** End [call]: a ringing one is declined, any other hung up. */
    fun end(call: Call) {
        main.post { call.disconnect() }
    }

    /** Answer [call] as an audio-only call. */
    fun answer(call: Call) {
        main.post { call.answer(VideoProfile.STATE_AUDIO_ONLY) }
    }

    /** Stop the DTMF tone currently played on [call]. */
    fun stopDtmf(call: Call) {
        main.post { call.stopDtmfTone() }
    }
}

private fun Call.rejectOrDisconnect() {
    // reject(false, null) declines without sending a text reply.
    if (details.state == Call.STATE_RINGING) reject(false, null) else disconnect()
}
