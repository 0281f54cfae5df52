/*
 * Stand-in for Android's Telecom and telephony services as the app sees them, which Robolectric
 * does not run: it hands the app's in-call service (an InCallService) the phone's live calls, acts
 * on the app's commands on a call (answer, reject, disconnect, hold, unhold, DTMF) the way Telecom
 * does, answering a call puts the other active call on hold, and reports the phone's call state to
 * the TelephonyManager listeners (offhook while any call is up, else ringing, else idle). The far
 * end's side (a call rings in, is dialled out, answers, hangs up) is driven by the caller. With
 * SIMs put in (sim), the phone is dual-SIM: each SIM has its subscription, its phone account and
 * its own TelephonyManager, which reports the calls on that SIM.
 * Calls are made and changed on the main thread, as Telecom's callbacks arrive there.
 */
package stubs.telecom

import android.content.ComponentName
import android.content.Context
import android.net.Uri
import android.telecom.Call
import android.telecom.InCallAdapter
import android.telecom.InCallService
import android.telecom.Phone
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.telephony.SubscriptionInfo
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import com.android.internal.telecom.IInCallAdapter
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.CallDetailsBuilder
import org.robolectric.shadows.SubscriptionInfoBuilder
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from

class Telecom(private val inCall: InCallService, private val telephony: TelephonyManager) {
    /** The live calls by Telecom's call id, in the order they came. */
    val calls = LinkedHashMap<String, Call>()

    /** The DTMF digits the app played, in order. */
    val tones = StringBuilder()

    private var ids = 0

    // Each line's TelephonyManager (null: the phone's own, for a phone without SIMs put in), the
    // SIMs' phone accounts and subscriptions, the line of each call and the state each line reported.
    private val lines = linkedMapOf<Int?, TelephonyManager>(null to telephony)
    val accounts = HashMap<Int, PhoneAccountHandle>()
    private val subscriptions = ArrayList<SubscriptionInfo>()
    private val lineOf = HashMap<Call, Int?>()
    private val reported = HashMap<Int?, Int>()

    private val adapter = object : IInCallAdapter.Default() {
        override fun answerCall(callId: String, videoState: Int) {
            val call = calls[callId] ?: return
            for (other in calls.values) if (other !== call && other.details.state == Call.STATE_ACTIVE) set(other, Call.STATE_HOLDING)
            set(call, Call.STATE_ACTIVE)
        }
        override fun rejectCall(callId: String, withMessage: Boolean, text: String?) { calls[callId]?.let(::hangUp) }
        override fun disconnectCall(callId: String) { calls[callId]?.let(::hangUp) }
        override fun holdCall(callId: String) { calls[callId]?.let { set(it, Call.STATE_HOLDING) } }
        override fun unholdCall(callId: String) { calls[callId]?.let { set(it, Call.STATE_ACTIVE) } }
        override fun playDtmfTone(callId: String, digit: Char) { tones.append(digit) }
    }

    /** Puts a SIM with subscription [subId] in [slot]. */
    fun sim(context: Context, slot: Int, subId: Int) {
        val line = ReflectionHelpers.callConstructor(
            TelephonyManager::class.java, from(Context::class.java, context), from(Int::class.javaPrimitiveType, subId),
        )
        shadowOf(telephony).setTelephonyManagerForSubscriptionId(subId, line)
        val account = PhoneAccountHandle(ComponentName("com.android.phone", "TelephonyConnectionService"), subId.toString())
        context.getSystemService(TelecomManager::class.java).registerPhoneAccount(
            PhoneAccount.builder(account, "SIM ${slot + 1}").setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER).build(),
        )
        shadowOf(telephony).setPhoneAccountHandleSubscriptionId(account, subId)
        lines[slot] = line
        accounts[slot] = account
        subscriptions += SubscriptionInfoBuilder.newBuilder().setId(subId).setSimSlotIndex(slot)
            .setDisplayName("SIM ${slot + 1}").setCarrierName("Carrier").buildSubscriptionInfo()
        shadowOf(context.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfoList(subscriptions)
    }

    /** A call from [number] rings in, on the SIM in [sim] when given. */
    fun ring(number: String, sim: Int? = null): Call = add(number, Call.STATE_RINGING, Call.Details.DIRECTION_INCOMING, sim)

    /** A call to [number] that the phone places (after TelecomManager.placeCall) is dialling. */
    fun dial(number: String, sim: Int? = null): Call = add(number, Call.STATE_DIALING, Call.Details.DIRECTION_OUTGOING, sim)

    /** The far end of [call] answers. */
    fun answered(call: Call) = set(call, Call.STATE_ACTIVE)

    /** [call] ends: it is disconnected and leaves the in-call service. */
    fun hangUp(call: Call) {
        set(call, Call.STATE_DISCONNECTED)
        calls.values.remove(call)
        inCall.onCallRemoved(call)
        report(lineOf.remove(call))
    }

    private fun add(number: String, state: Int, direction: Int, sim: Int?): Call {
        val id = "TC@" + ids++
        val call = ReflectionHelpers.callConstructor(
            Call::class.java, from(Phone::class.java, null), from(String::class.java, id),
            from(InCallAdapter::class.java, InCallAdapter(adapter)), from(String::class.java, "app"), from(Int::class.javaPrimitiveType, 35),
        )
        shadowOf(call).setDetails(
            CallDetailsBuilder.newBuilder().setHandle(Uri.fromParts("tel", number, null)).setCallDirection(direction)
                .setAccountHandle(sim?.let(accounts::get)).setState(state).build(),
        )
        shadowOf(call).setState(state)
        calls[id] = call
        lineOf[call] = sim
        inCall.onCallAdded(call)
        report(sim)
        return call
    }

    private fun set(call: Call, state: Int) {
        shadowOf(call).setDetails(CallDetailsBuilder.newBuilder(call.details).setState(state).build())
        shadowOf(call).setState(state)
        shadowOf(call).triggerStateChanged(state)
        report(lineOf[call])
    }

    // The call state of [line] as its TelephonyManager reports it, on a change only.
    private fun report(line: Int?) {
        val on = calls.values.filter { lineOf[it] == line }
        val states = on.map { it.details.state }
        val (state, number) = when {
            states.any { it == Call.STATE_ACTIVE || it == Call.STATE_HOLDING || it == Call.STATE_DIALING } ->
                TelephonyManager.CALL_STATE_OFFHOOK to null
            Call.STATE_RINGING in states -> TelephonyManager.CALL_STATE_RINGING to
                on.first { it.details.state == Call.STATE_RINGING }.details.handle.schemeSpecificPart
            else -> TelephonyManager.CALL_STATE_IDLE to null
        }
        if ((reported.put(line, state) ?: TelephonyManager.CALL_STATE_IDLE) == state) return
        shadowOf(lines.getValue(line)).setCallState(state, number)
    }
}
