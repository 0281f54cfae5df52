/*
 * Exercises intercom calls, group calls and the transfer of a phone call between paired devices,
 * through a TestPhone fixture whose peers send JSON messages, wait for the next message of a type
 * that matches a condition, and talk or hear 20 ms audio frames. Each scenario runs in a fixed
 * order: ring, answer, wait for the new state, check audio both ways, end, then check that the
 * service's intercom list is empty. One test drives GroupMixer directly, with no devices. A fresh
 * fixture is built before each test and closed after it.
 */
package app.zenvavan.android

import app.zenvavan.android.global.R
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.math.PI
import kotlin.math.sin

/** Intercom and group calls between the paired devices, and the transfer of a phone call. */
@RunWith(RobolectricTestRunner::class)
class GroupCallsTest {
    /**
     * Assigned in start() before every test and closed in stop(), so no peer or call carries over
     * from one test to the next.
     */
    private lateinit var phone: TestPhone

    @Before
    fun start() {
        phone = TestPhone()
    }

    @After
    fun stop() = phone.close()

    // 20 ms of a tone, whole periods, so every frame of it is the same.
    private fun tone(hz: Int) = ShortArray(320) { (sin(2 * PI * hz * it / 16000) * 6000).toInt().toShort() }
    /**
     * At 16000 samples a second, 320 samples hold 10 whole periods of 500 Hz (32 samples each) and
     * 20 of 1000 Hz (16 samples each). The peak of 6000 keeps the sum of two tones within 12000,
     * well inside the 16-bit range.
     */
    private val a = tone(500)
    private val b = tone(1000)

    @Test
    fun anIntercomCallRingsAnsweredAndEnded() {
        phone.peer("d1", "android", "intercom").use { d1 ->
            phone.peer("w1", "windows", "intercom").use { w1 ->
                d1.send("intercom", "to" to "main#w1")
                // The ringing message's id is the handle used afterwards to answer, to match the
                // audio stream and to end the call.
                val ring = w1.next("intercom") { it.optBoolean("ringing") }
                assertEquals("main#d1", ring.getString("from"))
                w1.send("intercom_answer", "id" to ring.getString("id"))
                d1.next("intercom") { it.optString("state") == "active" }
                // The answering side waits until audio is on for this very intercom id before any
                // frame is spoken.
                w1.next("audio") { it.optBoolean("on") && it.optString("intercom") == ring.getString("id") }
                d1.talk(a)
                w1.hears(a)
                w1.talk(b)
                d1.hears(b)
                d1.send("intercom_end", "id" to ring.getString("id"))
                w1.next("intercom") { it.optString("state") == "ended" }
                // Ending the call from either side leaves the service holding no intercom at all.
                assertTrue(phone.service.intercom.all().isEmpty())
            }
        }
    }

    @Test
    fun aGroupCallGoesOnUntilOneDeviceIsLeft() {
        phone.peer("d1", "android", "intercom", "gcall").use { d1 ->
            phone.peer("w1", "windows", "intercom", "gcall").use { w1 ->
                phone.peer("i1", "ios", "intercom", "gcall").use { i1 ->
                    d1.send("gcall", "to" to JSONArray().put("main#w1").put("main#i1"))
                    // The group flag sets a group ring apart from a one-to-one intercom; both
                    // callees get a ring with the same id.
                    val id = w1.next("intercom") { it.optBoolean("ringing") && it.getBoolean("group") }.getString("id")
                    i1.next("intercom") { it.optBoolean("ringing") }
                    w1.send("intercom_answer", "id" to id)
                    i1.send("intercom_answer", "id" to id)
                    // Waits until three members, the caller and both answerers, report the state
                    // "in".
                    d1.next("intercom") { it.getJSONArray("members").let { m -> (0 until m.length()).count { i -> m.getJSONObject(i).getString("state") == "in" } == 3 } }
                    d1.talk(a)
                    w1.hears(a)
                    i1.hears(a)
                    // Two talking at once reach the third mixed; the first hears only the second.
                    d1.talk(a)
                    w1.talk(b)
                    // The sum of a and b peaks at no more than 12000, so no clipping applies and
                    // the expected frame is plain addition.
                    i1.hears(ShortArray(320) { (a[it] + b[it]).toShort() })
                    // Every frame d1 has received is either b alone or silence; its own a is never
                    // mixed back to it.
                    assertTrue(d1.audio.all { it.contentEquals(b) || it.all { s -> s == 0.toShort() } })
                    d1.send("intercom_end", "id" to id)
                    assertEquals("ended", d1.next("intercom") { it.optString("state") == "ended" }.getString("state"))
                    // After d1 leaves, the call goes on for w1, whose members list now has two
                    // entries.
                    w1.next("intercom") { it.getJSONArray("members").length() == 2 }
                    w1.send("intercom_end", "id" to id)
                    // Once w1 also leaves, only i1 remains, and i1 is told the call has ended.
                    i1.next("intercom") { it.optString("state") == "ended" }
                    assertTrue(phone.service.intercom.all().isEmpty())
                }
            }
        }
    }

    @Test
    fun eachMemberHearsTheSumOfTheOthersClippedTo16Bits() {
        val mixer = GroupMixer()
        for ((slot, level) in listOf("a" to 30000, "b" to 20000, "c" to -30000)) {
            mixer.join(slot)
            // The 640 samples are two frames: the first 320 at level and the next 320 at minus
            // level.
            mixer.push(slot, ShortArray(640) { (if (it < 320) level else -level).toShort() })
        }
        val first = mixer.take()
        val second = mixer.take()
        // First frame: a hears 20000 + (-30000) = -10000, b hears 30000 + (-30000) = 0, and c
        // hears 30000 + 20000 = 50000, which is clipped to 32767. The second frame negates
        // everything: 10000, 0, and -50000 clipped to -32768.
        assertEquals(listOf<Short>(-10000, 0, 32767), listOf("a", "b", "c").map { GroupMixer.others(first, it)[0] })
        assertEquals(listOf<Short>(10000, 0, -32768), listOf("a", "b", "c").map { GroupMixer.others(second, it)[0] })
    }

    @Test
    fun aCallIsTransferredToTheChosenDevice() {
        phone.peer("d1", "android").use { d1 ->
            phone.peer("w1", "windows").use { w1 ->
                phone.telecom.ring("+15550110")
                d1.send("answer", "id" to d1.next("call") { it.optString("state") == "ringing" }.getString("id"))
                d1.next("call") { it.optString("state") == "active" }
                d1.send("transfer", "to" to "main#w1")
                // w1 sees the transfer as a call message that carries a transfer object with its
                // own id; w1 answers that id, not the call's.
                val offer = w1.next("call") { it.has("transfer") }.getJSONObject("transfer")
                w1.send("answer", "id" to offer.getString("id"))
                // Both sides see the call on main#w1, with bridged false in d1's view and true in
                // w1's.
                val taken = d1.next("call") { it.optString("on_id") == "main#w1" }
                assertTrue(!taken.getBoolean("bridged"))
                assertTrue(w1.next("call") { it.optString("on_id") == "main#w1" }.getBoolean("bridged"))
                // The call's activity for the number must list both the transfer and its take-up.
                settle("the transfer activity") { phone.activity("+15550110").containsAll(listOf("transfer", "transfer_take")) }
            }
        }
    }

    @Test
    fun intercomIsRefusedForDevicesOfflineOrOnThePhoneCall() {
        phone.peer("d1", "android", "intercom").use { d1 ->
            phone.peer("w1", "windows", "intercom").use { w1 ->
                d1.send("intercom", "to" to "main#x9")
                assertEquals(phone.service.getString(R.string.intercom_offline), d1.next("error").getString("msg"))
                phone.telecom.ring("+15550111")
                w1.send("answer", "id" to w1.next("call") { it.optString("state") == "ringing" }.getString("id"))
                w1.next("call") { it.optString("state") == "active" }
                // w1 is now on the phone call, so the same request is refused as busy.
                d1.send("intercom", "to" to "main#w1")
                assertEquals(phone.service.getString(R.string.intercom_busy), d1.next("error").getString("msg"))
                assertTrue(phone.service.intercom.all().isEmpty())
            }
        }
    }
}
