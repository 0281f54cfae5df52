/*
 * Checks how contacts and the call log are sent to peers and how contacts from a peer are saved.
 * Native graphics mode lets the photo test draw and compress a real JPEG. The contacts helper
 * sends a request and reads the first contacts_batch that comes back. Contacts added from a peer
 * are compared by number, so other spellings of a known number are skipped.
 */
package app.zenvavan.android

import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.Color
import android.provider.CallLog
import android.util.Base64
import java.io.ByteArrayOutputStream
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
import org.robolectric.annotation.GraphicsMode

/** Contacts and the call log for the peers. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ContactsTest {
    private lateinit var phone: TestPhone

    @Before
    fun start() {
        phone = TestPhone()
    }

    @After
    fun stop() = phone.close()

    /**
     * Every number gets an empty label.
     */
    private fun numbers(vararg n: String) = JSONArray(n.map { JSONObject().put("number", it).put("label", "") })

    // The contacts a peer gets for its request.
    private fun contacts(peer: TestPeer): List<JSONObject> {
        peer.send("contacts")
        // Only the first batch is read, which is enough for the few contacts these tests make.
        val a = peer.next("contacts_batch").getJSONArray("contacts")
        return (0 until a.length()).map { a.getJSONObject(it) }
    }

    @Test
    fun thePeersGetTheContacts() {
        phone.contact("Ann", "+15550400")
        phone.peer("d1").use { d1 ->
            val ann = contacts(d1).single()
            assertEquals("Ann", ann.getString("name"))
            assertEquals("+15550400", ann.getJSONArray("numbers").getJSONObject(0).getString("number"))
            assertEquals("Mobile", ann.getJSONArray("numbers").getJSONObject(0).getString("label"))
        }
    }

    @Test
    fun aChangeInTheContactsReachesTheDevicesThatKeepThem() {
        // With these arguments d1 gets a contacts_batch without asking when the contacts change.
        phone.peer("d1", "android", "contacts").use { d1 ->
            phone.contact("Bea", "+15550409")
            // The predicate skips any batch that does not hold exactly one contact.
            val batch = d1.next("contacts_batch") { it.getJSONArray("contacts").length() == 1 }
            assertEquals("Bea", batch.getJSONArray("contacts").getJSONObject(0).getString("name"))
        }
    }

    @Test
    fun aPeerAddsAndEditsAContactWithItsPhoto() {
        // A 64 by 48 red bitmap is compressed as JPEG at quality 90 to give the photo bytes.
        val jpeg = ByteArrayOutputStream().also {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.JPEG, 90, it)
        }.toByteArray()
        phone.peer("d1").use { d1 ->
            d1.send("contact_set", "name" to "Dee", "numbers" to numbers("+15550401"), "org" to "Acme",
                "photo" to Base64.encodeToString(jpeg, Base64.NO_WRAP))
            val id = d1.next("contact_saved").getString("id")
            val dee = contacts(d1).single()
            assertEquals(id, dee.getString("id"))
            assertEquals("Acme", dee.getString("org"))
            d1.send("contact_photo", "id" to id)
            val part = d1.next("contact_photo")
            // The photo value in the contact list matches the one in the contact_photo reply.
            assertEquals(dee.getString("photo"), part.getString("photo"))
            // The photo arrives as a single part.
            assertEquals(1, part.getInt("parts"))
            // Flag 0 is Base64.DEFAULT. More than 100 bytes shows that image data came back.
            assertTrue(Base64.decode(part.getString("data"), 0).size > 100)
            // An edit replaces the name and the numbers, keeps the org, and an empty photo takes the photo away.
            d1.send("contact_set", "id" to id, "name" to "Dee Dee", "numbers" to numbers("+15550402"), "photo" to "")
            assertEquals(id, d1.next("contact_saved").getString("id"))
            val edited = contacts(d1).single()
            assertEquals("Dee Dee", edited.getString("name"))
            assertEquals("+15550402", edited.getJSONArray("numbers").getJSONObject(0).getString("number"))
            assertEquals(1, edited.getJSONArray("numbers").length())
            assertEquals("Acme", edited.getString("org"))
            assertFalse(edited.has("photo"))
        }
    }

    @Test
    fun contactsFromAPeerAreAddedOnceAndNeverOverKnownNumbers() {
        phone.contact("Ann", "+1 555 010 0403")
        phone.peer("d1").use { d1 ->
            val sent = JSONArray()
                .put(JSONObject().put("name", "Eve").put("numbers", numbers("+1 555 010 0404")))
                .put(JSONObject().put("name", "Eve twin").put("numbers", numbers("5550100404")))
                .put(JSONObject().put("name", "Ann again").put("numbers", numbers("(555) 010-0403")))
                .put(JSONObject().put("name", " ").put("numbers", numbers("+1 555 010 0405")))
            d1.send("contacts_add", "contacts" to sent)
            val answer = d1.next("contacts_added")
            // Of the 4 sent, only Eve is added. Eve twin has the same digits without +1, Ann again
            // is Ann's number in another spelling, and the last entry's name is blank.
            assertEquals(1, answer.getInt("added"))
            assertEquals(4, answer.getInt("sent"))
            // Ann was already on the phone, so the list holds Ann and Eve only.
            assertEquals(listOf("Ann", "Eve"), contacts(d1).map { it.getString("name") })
        }
    }

    @Test
    fun theCallLogGoesToPeersWithNamesAndKinds() {
        phone.contact("Ann", "+15550406")
        val now = System.currentTimeMillis()
        // Inserts a row into the call log provider with its number, type, date in ms and duration
        // in seconds.
        fun call(number: String, type: Int, at: Long, seconds: Long) = phone.app.contentResolver.insert(CallLog.Calls.CONTENT_URI, ContentValues().apply {
            put(CallLog.Calls.NUMBER, number); put(CallLog.Calls.TYPE, type); put(CallLog.Calls.DATE, at); put(CallLog.Calls.DURATION, seconds)
        })
        call("+15550406", CallLog.Calls.INCOMING_TYPE, now - 60_000, 65)
        call("+15550407", CallLog.Calls.MISSED_TYPE, now - 30_000, 0)
        // This call is 40 days old: 40 × 86_400_000 ms.
        call("+15550408", CallLog.Calls.OUTGOING_TYPE, now - 40L * 86_400_000, 12)
        phone.peer("d1").use { d1 ->
            d1.send("calllog")
            val calls = d1.next("calllog_batch").getJSONArray("calls")
            // The plain request leaves out the 40-day-old call, so 2 of the 3 come back.
            assertEquals(2, calls.length())
            // The incoming call from 60 s ago comes first, with its number named after the contact
            // Ann.
            assertEquals("Ann", calls.getJSONObject(0).getString("name"))
            assertEquals("in", calls.getJSONObject(0).getString("kind"))
            assertEquals(65, calls.getJSONObject(0).getInt("seconds"))
            assertEquals("missed", calls.getJSONObject(1).getString("kind"))
            d1.send("calllog", "full" to true)
            // With full set, all 3 rows are sent.
            assertEquals(3, d1.next("calllog_batch").getJSONArray("calls").length())
        }
    }
}
