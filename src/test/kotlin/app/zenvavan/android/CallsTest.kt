/*
 * Checks how the service relays phone calls to a peer and carries out the peer's commands on them.
 * Each test gets a fresh TestPhone. Telecom events are raised through phone.telecom, and peer
 * messages are sent with send and awaited with next by type and an optional predicate. Side
 * effects that arrive later, such as placed calls, texts and the activity list, are polled with
 * settle. The peer sees a call move through ringing, dialing, active, held and idle, and a second
 * call comes as waiting and then call2.
 */
package app.zenvavan.android

import android.content.ContentValues
import android.provider.CallLog
import android.telecom.Call
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.telephony.SmsManager
import app.zenvavan.android.data.Filters
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Calls: the phone call relayed to peers, answered, dialled, declined, held, a second call. */
@RunWith(RobolectricTestRunner::class)
class CallsTest {
    /**
     * This is created in start and closed in stop, so no state carries over from one test to the
     * next.
     */
    private lateinit var phone: TestPhone

    @Before
    fun start() {
        phone = TestPhone()
    }

    @After
    fun stop() = phone.close()

    /**
     * optString gives "" for a missing key, so a message without a state matches neither helper.
     */
    private fun ringing(m: JSONObject) = m.optString("state") == "ringing"
    private fun active(m: JSONObject) = m.optString("state") == "active"

    // A call from [number] that [peer] answered.
    private fun answered(peer: TestPeer, number: String): Call {
        val call = phone.telecom.ring(number)
        // The id comes from the ringing message, so the answer targets that call.
        peer.send("answer", "id" to peer.next("call", ::ringing).getString("id"))
        // Waiting for active means the call has been answered before the helper returns.
        peer.next("call", ::active)
        return call
    }

    @Test
    fun anIncomingCallRingsOnThePeerAndIsAnsweredThere() {
        phone.contact("Ann", "+15550100")
        phone.peer("d1").use { d1 ->
            val call = phone.telecom.ring("+15550100")
            val ringing = d1.next("call", ::ringing)
            assertEquals("+15550100", ringing.getString("number"))
            assertEquals("Ann", ringing.getString("name"))
            assertEquals("in", ringing.getString("direction"))
            d1.send("answer", "id" to ringing.getString("id"))
            val active = d1.next("call", ::active)
            // The active call names its device in on_id as main#d1, the same form isConnected is
            // given in the link-drop test.
            assertEquals("main#d1", active.getString("on_id"))
            assertTrue(active.getBoolean("bridged"))
            assertEquals(Call.STATE_ACTIVE, call.details.state)
            phone.telecom.hangUp(call)
            d1.next("call") { it.optString("state") == "idle" }
            // The activity for the number is kept in order: ring, then answer, then end.
            settle("the call's activity") { phone.activity("+15550100") == listOf("ring", "answer", "end") }
        }
    }

    @Test
    fun aPeerDialsOutOnThePhone() {
        phone.peer("d1").use { d1 ->
            // A dial that never starts a call is reported after a while.
            d1.send("dial", "number" to "+15550109", "id" to "r0")
            // The limit is raised to DIAL_CHECK_MS plus 2000 ms because the refusal comes only
            // after the dial check, here with no call ever placed.
            settle("the dial check", BridgeService.DIAL_CHECK_MS + 2000) { d1.saw("error") { it.optString("code") == "refused" } }
            assertEquals("The call didn't start on the Android phone", d1.next("error").getString("msg"))
            d1.send("dial", "number" to "+15550101", "id" to "r1")
            val telecom = shadowOf(phone.service.getSystemService(TelecomManager::class.java))
            // The shadow records both placeCall requests, from r0 and from r1, so two are
            // expected.
            settle("placeCall") { telecom.allOutgoingCalls.size == 2 }
            assertEquals("+15550101", telecom.lastOutgoingCall.address.schemeSpecificPart)
            // placeCall alone creates no call, so phone.telecom.dial makes the outgoing call
            // appear.
            phone.telecom.dial("+15550101")
            val dialing = d1.next("call") { it.optString("state") == "dialing" }
            assertEquals("+15550101", dialing.getString("number"))
            assertEquals("out", dialing.getString("direction"))
            assertEquals("main#d1", dialing.getString("on_id"))
            settle("the dial's activity") { phone.activity("+15550101") == listOf("dial") }
        }
    }

    @Test
    fun aRingingCallDeclinedWithATextIsRejectedAndTheTextSent() {
        // With these arguments d1 is sent the reject_text list without asking for it, as the first
        // next shows.
        phone.peer("d1", "android", "reject_text").use { d1 ->
            // The texts a call can be declined with: the phone's own until a device sets them.
            assertEquals(3, d1.next("reject_text").getJSONArray("list").length())
            d1.send("reject_text", "list" to JSONArray().put("In a meeting"))
            assertEquals("In a meeting", d1.next("reject_text").getJSONArray("list").getString(0))
            val call = phone.telecom.ring("+15550102")
            d1.next("call", ::ringing)
            d1.send("decline", "text" to "In a meeting")
            d1.next("call") { it.optString("state") == "idle" }
            assertEquals(Call.STATE_DISCONNECTED, call.details.state)
            val sms = shadowOf(phone.service.getSystemService(SmsManager::class.java))
            settle("the text") { sms.lastSentMultipartTextMessageParams != null }
            assertEquals("+15550102", sms.lastSentMultipartTextMessageParams.destinationAddress)
            // The parts are joined because the text is sent as a multipart message.
            assertEquals("In a meeting", sms.lastSentMultipartTextMessageParams.parts.joinToString(""))
            settle("the decline's activity") { phone.activity("+15550102").containsAll(listOf("ring", "decline", "sms_send")) }
        }
    }

    @Test
    fun dtmfAndHoldReachTheActiveCall() {
        phone.peer("d1").use { d1 ->
            val call = answered(d1, "+15550103")
            // The x is dropped, so only the tones 12# reach the call.
            d1.send("dtmf", "digits" to "12#x")
            settle("the tones") { phone.telecom.tones.toString() == "12#" }
            d1.send("hold", "on" to true)
            d1.next("call") { it.optBoolean("held") }
            assertEquals(Call.STATE_HOLDING, call.details.state)
            d1.send("hold", "on" to false)
            d1.next("call") { active(it) && !it.optBoolean("held") }
            // Hung up from the peer: the call ends, and its end names the device.
            d1.send("end")
            d1.next("call") { it.optString("state") == "idle" }
            assertEquals(Call.STATE_DISCONNECTED, call.details.state)
            // An end sent by the peer shows in the activity as hangup.
            settle("the hang-up") { phone.activity("+15550103").lastOrNull() == "hangup" }
        }
    }

    @Test
    fun aSecondCallWaitsAndGoesOnWhenTheFirstEnds() {
        phone.peer("d1").use { d1 ->
            val first = answered(d1, "+15550104")
            val second = phone.telecom.ring("+15550105")
            // A call that rings while another is active comes to the peer as waiting, not as call.
            val waiting = d1.next("waiting")
            assertEquals("+15550105", waiting.getString("number"))
            d1.send("answer", "id" to waiting.getString("id"))
            // Answering the waiting call makes it call2, active and answered, and puts the first
            // call on hold.
            d1.next("call2") { active(it) && it.optBoolean("answered") }
            d1.next("call") { it.optBoolean("held") }
            // A swap takes the first call off hold and holds the second.
            d1.send("swap")
            d1.next("call") { active(it) && !it.optBoolean("held") }
            d1.next("call2") { it.optBoolean("held") }
            d1.send("swap")
            d1.next("call") { it.optBoolean("held") }
            phone.telecom.hangUp(first)
            d1.next("call") { it.optString("state") == "idle" }
            // When the first call ends, the second becomes the main call again and is still tied
            // to d1.
            val now = d1.next("call", ::active)
            assertEquals("+15550105", now.getString("number"))
            assertEquals("main#d1", now.getString("on_id"))
            phone.telecom.hangUp(second)
            d1.next("call") { it.optString("state") == "idle" }
        }
    }

    @Test
    fun blockedAndHiddenCallersAreDeclined() {
        phone.peer("d1").use { d1 ->
            d1.send("filters", "blocked" to JSONArray().put("+1 555 010 0120"), "hidden" to true)
            // Waiting for the echoed filters with one entry makes sure they apply before the phone
            // rings.
            d1.next("filters") { it.getJSONArray("blocked").length() == 1 }
            // A hidden number calling during a call is declined, and no device sees it wait.
            val first = answered(d1, "+15550121")
            val hidden = phone.telecom.ring("")
            // The hidden call is ended without the peer answering, so the test polls its state.
            settle("the hidden call's end") { hidden.details.state == Call.STATE_DISCONNECTED }
            phone.telecom.hangUp(first)
            d1.next("call") { it.optString("state") == "idle" }
            assertFalse(d1.saw("waiting"))
            // A blocked number, in another spelling, is turned down before any device rings.
            phone.telecom.ring("(555) 010-0120")
            settle("the decline") { synchronized(BridgeService.LOG) { BridgeService.LOG.any { "Blocked call" in it } } }
            // The ping and pong round trip comes before the check that d1 saw no ringing call.
            d1.send("ping")
            d1.next("pong")
            assertFalse(d1.saw("call", ::ringing))
            assertEquals("idle", phone.service.callState)
        }
    }

    @Test
    fun theOwnerTakesTheCallBackAfterItsLinkDrops() {
        // Leaving use closes the peer while its answered call is still active.
        phone.peer("d1").use { d1 -> answered(d1, "+15550122") }
        settle("the lost link") { !phone.service.client.isConnected("main#d1") }
        phone.peer("d1").use { again ->
            val call = again.call!!
            assertEquals("active", call.getString("state"))
            assertEquals("main#d1", call.getString("on_id"))
            assertTrue(call.getBoolean("bridged"))
        }
        // A dial while the call goes on is refused.
        phone.peer("d1").use { d1 ->
            d1.send("dial", "number" to "+15550123")
            // The refusal carries the call_busy string.
            assertEquals(phone.service.getString(app.zenvavan.android.global.R.string.call_busy), d1.next("error") { it.optString("code") == "refused" }.getString("msg"))
        }
    }

    @Test
    fun onADualSimPhoneCallsAndTextsKeepTheirSim() {
        // Slots 0 and 1 are set up with 11 and 12, and 12 is the value later passed to
        // createForSubscriptionId.
        phone.telecom.sim(phone.app, 0, 11)
        phone.telecom.sim(phone.app, 1, 12)
        settle("the SIMs") { phone.service.sims.dual }
        phone.peer("d1").use { d1 ->
            val call = phone.telecom.ring("+15550140", sim = 1)
            // A call on slot 1 reaches the peer with sim 1.
            assertEquals(1, d1.next("call", ::ringing).getInt("sim"))
            phone.telecom.hangUp(call)
            d1.next("call") { it.optString("state") == "idle" }
            d1.send("dial", "number" to "+15550141", "sim" to 0)
            val telecom = shadowOf(phone.service.getSystemService(TelecomManager::class.java))
            settle("placeCall") { telecom.allOutgoingCalls.isNotEmpty() }
            @Suppress("DEPRECATION")
            assertEquals(phone.telecom.accounts[0], telecom.lastOutgoingCall.extras.getParcelable<PhoneAccountHandle>(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE))
            d1.send("sms_send", "to" to "+15550142", "body" to "From the second SIM", "sim" to 1)
            // The text on sim 1 is looked for on the SmsManager for 12, the value slot 1 was
            // given.
            val second = shadowOf(phone.service.getSystemService(SmsManager::class.java).createForSubscriptionId(12))
            settle("the text") { second.lastSentMultipartTextMessageParams?.destinationAddress == "+15550142" }
        }
    }
}
