/*
 * Stand-in for Android's Telecom and telephony services as the app sees them, which Robolectric
 * does not run: it hands the app's in-call service (an InCallService) the phone's live calls, acts
 * on the app's commands on a call (answer, reject, disconnect, hold, unhold, DTMF) the way Telecom
 * does, answering a call puts the other active call on hold, and reports the phone's call state to
 * the TelephonyManager listeners (offhook while any call is up, else ringing, else idle). The far
 * end's side (a call rings in, is dialled out, answers, hangs up) is driven by the caller.
 * Calls are made and changed on the main thread, as Telecom's callbacks arrive there.
 */
package stubs.telecom

import android.net.Uri
import android.telecom.Call
import android.telecom.InCallAdapter
import android.telecom.InCallService
import android.telecom.Phone
import android.telephony.TelephonyManager
import com.android.internal.telecom.IInCallAdapter
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.CallDetailsBuilder
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from

class Telecom(private val inCall: InCallService, private val telephony: TelephonyManager) {
    /** The live calls by Telecom's call id, in the order they came. */
    val calls = LinkedHashMap<String, Call>()

    /** The DTMF digits the app played, in order. */
    val tones = StringBuilder()

    private var ids = 0
    private var reported = TelephonyManager.CALL_STATE_IDLE to null as String?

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

    /** A call from [number] rings in. */
    fun ring(number: String): Call = add(number, Call.STATE_RINGING, Call.Details.DIRECTION_INCOMING)

    /** A call to [number] that the phone places (after TelecomManager.placeCall) is dialling. */
    fun dial(number: String): Call = add(number, Call.STATE_DIALING, Call.Details.DIRECTION_OUTGOING)

    /** The far end of [call] answers. */
    fun answered(call: Call) = set(call, Call.STATE_ACTIVE)

    /** [call] ends: it is disconnected and leaves the in-call service. */
    fun hangUp(call: Call) {
        set(call, Call.STATE_DISCONNECTED)
        calls.values.remove(call)
        inCall.onCallRemoved(call)
        report()
    }

    private fun add(number: String, state: Int, direction: Int): Call {
        val id = "TC@" + ids++
        val call = ReflectionHelpers.callConstructor(
            Call::class.java, from(Phone::class.java, null), from(String::class.java, id),
            from(InCallAdapter::class.java, InCallAdapter(adapter)), from(String::class.java, "app"), from(Int::class.javaPrimitiveType, 35),
        )
        shadowOf(call).setDetails(
            CallDetailsBuilder.newBuilder().setHandle(Uri.fromParts("tel", number, null)).setCallDirection(direction).setState(state).build(),
        )
        shadowOf(call).setState(state)
        calls[id] = call
        inCall.onCallAdded(call)
        report()
        return call
    }

    private fun set(call: Call, state: Int) {
        shadowOf(call).setDetails(CallDetailsBuilder.newBuilder(call.details).setState(state).build())
        shadowOf(call).setState(state)
        shadowOf(call).triggerStateChanged(state)
        report()
    }

    // The phone's call state as telephony reports it, on a change only.
    private fun report() {
        val states = calls.values.map { it.details.state }
        val now = when {
            states.any { it == Call.STATE_ACTIVE || it == Call.STATE_HOLDING || it == Call.STATE_DIALING } ->
                TelephonyManager.CALL_STATE_OFFHOOK to null
            Call.STATE_RINGING in states -> TelephonyManager.CALL_STATE_RINGING to
                calls.values.first { it.details.state == Call.STATE_RINGING }.details.handle.schemeSpecificPart
            else -> TelephonyManager.CALL_STATE_IDLE to null
        }
        if (now.first == reported.first) return
        reported = now
        shadowOf(telephony).setCallState(now.first, now.second)
    }
}
