/*
 * Tests the relaying of texts between the phone and its peers. Each test builds a TestPhone whose
 * providers already hold four read texts, pairs TestPeer devices with its bridge, and drives both
 * sides. On the phone side it inserts, updates or deletes provider rows as the messaging stack
 * would; on the peer side it sends messages such as sms_send, schedule, dnd or filters. Results
 * are read from the messages each peer takes with next(), from the shadowed SmsManager's last
 * multipart send, from the SMS provider and from phone.activity(). Send results are simulated by
 * replaying SmsManager's saved sent and delivery intents as ordered broadcasts, each with a chosen
 * result code.
 */
package app.zenvavan.android

import android.app.Activity
import android.app.AppOpsManager
import android.app.Notification
import android.app.PendingIntent
import android.content.ContentValues
import android.content.Intent
import android.os.Process
import android.provider.Telephony
import android.telephony.SmsManager
import app.zenvavan.protocol.Secure
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTelephony

/** Texts to and from the peers, read marks, held texts, and the lists kept for them. */
@RunWith(RobolectricTestRunner::class)
class TextsTest {
    /**
     * A fresh phone for each test. stop() closes it, and close() waits until the bridge port is
     * free, so the next test's phone can bind that port.
     */
    private lateinit var phone: TestPhone

    // Texts on the phone before the service started: a read one beside another, then a conversation.
    private lateinit var old: List<Long>

    @Before
    fun start() {
        // The history lambda runs with TestPhone as its receiver before the service is built, so
        // these rows exist when the bridge starts. old holds the four row ids in insertion order:
        // Old and Kept at +15550215, then A and B at +15550216.
        phone = TestPhone { old = listOf("Old", "Kept").map { text("+15550215", it, read = true) } + listOf("A", "B").map { text("+15550216", it, read = true) } }
    }

    @After
    fun stop() = phone.close()

    /**
     * A getter, so every use shadows the SmsManager of the current phone's service. Its
     * lastSentMultipartTextMessageParams stays null until the bridge sends something.
     */
    private val sms get() = shadowOf(phone.service.getSystemService(SmsManager::class.java))

    /**
     * Reads a JSON array of ids as strings, which is why the tests compare provider row ids
     * through toString().
     */
    private fun ids(m: JSONObject, key: String = "ids") = m.getJSONArray(key).let { a -> (0 until a.length()).map { a.getString(it) } }

    // What the radio reports for a text, as SmsManager's status intent: [code] is the result.
    private fun report(intent: PendingIntent, code: Int) =
        phone.app.sendOrderedBroadcast(shadowOf(intent).savedIntent, null, null, null, code, null, null)

    @Test
    fun anIncomingTextReachesThePeers() {
        // The draft is inserted first and the inbox text second. The first sms message d1 takes
        // must be the inbox row, with the contact's name filled in, its provider id as the id and
        // box "in".
        phone.contact("Ann", "+15550200")
        phone.peer("d1").use { d1 ->
            // A draft the messaging app keeps is no text to relay, and does not hold back the next one.
            phone.text("+15550299", "Unfinished", Telephony.Sms.MESSAGE_TYPE_DRAFT)
            val id = phone.text("+15550200", "Hello")
            val message = d1.next("sms").getJSONObject("message")
            assertEquals(id.toString(), message.getString("id"))
            assertEquals("in", message.getString("box"))
            assertEquals("Ann", message.getString("name"))
            assertEquals("Hello", message.getString("body"))
            // The activity log for the sender holds exactly one entry, sms_in; the draft's number
            // is never checked.
            settle("the text's activity") { phone.activity("+15550200") == listOf("sms_in") }
        }
    }

    @Test
    fun aPeersTextGoesOutAndItsStatusFollows() {
        phone.peer("d1").use { d1 ->
            d1.send("sms_send", "to" to "+15550201", "body" to "On my way", "ref" to "p1")
            // settle runs the main looper until the shadow records a multipart send, because the
            // peer's request reaches the bridge over its socket.
            settle("the send") { sms.lastSentMultipartTextMessageParams != null }
            val sent = sms.lastSentMultipartTextMessageParams
            assertEquals("+15550201", sent.destinationAddress)
            // Android's SMS stack keeps the text in the provider as it goes out.
            phone.text("+15550201", "On my way", Telephony.Sms.MESSAGE_TYPE_OUTBOX)
            // Picks the first sms message that carries a provider id, which is the outbox row. It
            // is joined to the peer's ref p1 and still has the status sending.
            val row = d1.next("sms") { it.getJSONObject("message").has("id") }.getJSONObject("message")
            assertEquals("p1", row.getString("ref"))
            assertEquals("sending", row.getString("status"))
            // RESULT_OK on the first part's sent intent moves the status to sent; the same result
            // on the delivery intent then moves it to delivered.
            report(sent.sentIntents[0], Activity.RESULT_OK)
            assertEquals("sent", d1.next("sms").getJSONObject("message").getString("status"))
            report(sent.deliveryIntents[0], Activity.RESULT_OK)
            assertEquals("delivered", d1.next("sms").getJSONObject("message").getString("status"))
            settle("the send's activity") { phone.activity("+15550201") == listOf("sms_send") }
        }
    }

    @Test
    fun heldTextsReachOnlyTheDevicesThatKnowThem() {
        // d1 announces the held feature and w1 does not. A text the bridge holds reaches d1 marked
        // held, while w1 gets an sms_removed message naming it instead.
        phone.peer("d1", "android", "held").use { d1 ->
            phone.peer("w1", "windows").use { w1 ->
                val id = phone.text("+15550202", "Big sale today \u0644\u063a\u064811").toString()
                d1.next("sms") { it.getJSONObject("message").let { m -> m.getString("id") == id && m.optString("filtered") == "held" } }
                w1.next("sms_removed") { id in ids(it) }
                w1.send("sms_get", "ids" to JSONArray().put(id.toLong()))
                // An empty batch: w1 cannot fetch the held row even when it asks for it by id.
                assertEquals(0, w1.next("sms_batch").getJSONArray("messages").length())
                d1.send("sms_get", "ids" to JSONArray().put(id.toLong()))
                assertEquals("held", d1.next("sms_batch").getJSONArray("messages").getJSONObject(0).getString("filtered"))
                // A bare held request answers with the held ids, which here are exactly this one.
                d1.send("held")
                assertEquals(listOf(id), ids(d1.next("held")))
            }
        }
    }

    @Test
    fun readMarksGoBothWays() {
        // The messaging app shows the texts in a notification that the listener sees.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.messaging")
        shadowOf(phone.app.getSystemService(AppOpsManager::class.java))
            .setMode("android:write_sms", Process.myUid(), phone.app.packageName, AppOpsManager.MODE_ALLOWED)
        val listener = Robolectric.buildService(SmsNotifications::class.java).create().get().apply { onListenerConnected() }
        // The action string mark-read is what the test later looks for among the broadcasts, which
        // shows that the notification's action was fired.
        val markRead = PendingIntent.getBroadcast(phone.app, 0, Intent("mark-read"), PendingIntent.FLAG_IMMUTABLE)
        // The notification is posted under the messaging package, and its title is the number
        // +15550203, which is the sender of the texts below.
        shadowOf(listener).addActiveNotification(
            "com.android.messaging", 1,
            Notification.Builder(phone.app, "sms").setContentTitle("+15550203").setSmallIcon(android.R.drawable.sym_def_app_icon)
                .addAction(Notification.Action.Builder(null, "Mark as read", markRead).build()).build(),
        )
        phone.peer("d1").use { d1 ->
            val first = phone.text("+15550203", "One")
            val second = phone.text("+15550203", "Two")
            // From the peer to the phone: the provider row turns read, the notification's
            // mark-read action is broadcast, and an sms_read activity is logged.
            d1.send("sms_read", "ids" to JSONArray().put(first))
            settle("the read mark") { read(first) }
            settle("the notification's action") { shadowOf(phone.app).broadcastIntents.any { it.action == "mark-read" } }
            settle("the read's activity") { "sms_read" in phone.activity("+15550203") }
            // Read on this phone: the peers hear of it.
            phone.app.contentResolver.update(Telephony.Sms.CONTENT_URI, ContentValues().apply { put(Telephony.Sms.READ, 1) }, "_id = $second", null)
            // From the phone to the peers: a read flag written straight into the provider reaches
            // d1 as an sms_read message that lists the second id.
            d1.next("sms_read") { second.toString() in ids(it) }
        }
        // The listener was built apart from TestPhone, and close() does not touch it, so it is
        // disconnected here.
        listener.onListenerDisconnected()
    }

    @Test
    fun aTextReactionNamesTheMessageItQuotes() {
        phone.peer("d1").use { d1 ->
            val sent = phone.text("+15550213", "\u0633\u0644\u0627\u0645", Telephony.Sms.MESSAGE_TYPE_SENT)
            // The quote of right-to-left text comes isolated by direction marks.
            phone.text("+15550213", "Loved \u201c\u2068\u0633\u0644\u0627\u0645\u2069\u201d")
            // The relayed incoming text carries a reaction object; its "to" is the id of the sent
            // row it quotes.
            val reaction = d1.next("sms") { it.getJSONObject("message").has("reaction") }.getJSONObject("message").getJSONObject("reaction")
            assertEquals(sent.toString(), reaction.getString("to"))
            assertEquals("\u2764\ufe0f", reaction.getString("emoji"))
        }
    }

    @Test
    fun textsDeletedOnThePhoneAreForgottenByThePeers() {
        // A single-row delete yields a forget for that id at both peers. A delete by thread_id
        // yields a forget for the rows still in that thread, followed by a forgetconversation. The
        // second half repeats this for rows that existed before the service started.
        phone.peer("d1").use { d1 ->
            phone.peer("w1", "windows").use { w1 ->
                val unread = phone.text("+15550213", "First")
                phone.text("+15550213", "Second")
                val other = phone.text("+15550214", "Other")
                // The thread is taken from the relayed message, so the delete below matches the
                // provider's own thread_id value.
                val thread = d1.next("sms") { it.getJSONObject("message").getString("id") == other.toString() }.getJSONObject("message").getString("thread")
                w1.next("sms") { it.getJSONObject("message").getString("id") == other.toString() }
                // The messaging app deletes an unread text, then a whole conversation.
                phone.app.contentResolver.delete(Telephony.Sms.CONTENT_URI, "_id = ?", arrayOf(unread.toString()))
                // Only the deleted row is forgotten; Second remains in the same conversation.
                for (peer in listOf(d1, w1)) assertEquals(listOf(unread.toString()), ids(peer.next("forget")))
                phone.app.contentResolver.delete(Telephony.Sms.CONTENT_URI, "thread_id = ?", arrayOf(thread))
                for (peer in listOf(d1, w1)) {
                    assertEquals(listOf(other.toString()), ids(peer.next("forget")))
                    // forgetconversation lists its threads under conversations, not under ids.
                    assertEquals(listOf(thread), ids(peer.next("forgetconversation"), "conversations"))
                }
                // The same for texts that were on the phone before: one a peer fetched, then a conversation.
                d1.send("sms_get", "ids" to JSONArray(old))
                // old[2] is the first text at +15550216, so oldThread is that conversation. old[0]
                // and old[1] belong to +15550215 and are not in it.
                val oldThread = d1.next("sms_batch").getJSONArray("messages").let { a -> (0 until a.length()).map(a::getJSONObject) }
                    .first { it.getString("id") == old[2].toString() }.getString("thread")
                phone.app.contentResolver.delete(Telephony.Sms.CONTENT_URI, "_id = ?", arrayOf(old[0].toString()))
                for (peer in listOf(d1, w1)) assertEquals(listOf(old[0].toString()), ids(peer.next("forget")))
                phone.app.contentResolver.delete(Telephony.Sms.CONTENT_URI, "thread_id = ?", arrayOf(oldThread))
                for (peer in listOf(d1, w1)) {
                    // Deleting oldThread forgets old[2] and old[3] together; the ids are sorted
                    // before the comparison.
                    assertEquals(old.drop(2).map { it.toString() }, ids(peer.next("forget")).sorted())
                    assertEquals(listOf(oldThread), ids(peer.next("forgetconversation"), "conversations"))
                    // Deletion is never reported as a read: neither peer holds an untaken
                    // sms_read.
                    assertFalse(peer.saw("sms_read"))
                }
            }
        }
    }

    /**
     * True only when the row exists and READ is 1; a missing row gives false because moveToFirst
     * fails.
     */
    private fun read(id: Long) = phone.app.contentResolver.query(Telephony.Sms.CONTENT_URI, arrayOf(Telephony.Sms.READ), "_id = $id", null, null)!!
        .use { it.moveToFirst() && it.getInt(0) == 1 }

    @Test
    fun scheduledTextsWaitAndGoOutWhenSentNowOrDue() {
        phone.peer("d1", "android", "scheduled").use { d1 ->
            fun list(test: (List<JSONObject>) -> Boolean) = d1.next("scheduled") { m -> test(m.getJSONArray("list").let { a -> (0 until a.length()).map(a::getJSONObject) }) }
                .getJSONArray("list").let { a -> (0 until a.length()).map(a::getJSONObject) }
            // One hour ahead, so neither scheduled text comes due during the test.
            val later = System.currentTimeMillis() + 3_600_000L
            d1.send("schedule", "to" to "+15550204", "body" to "See you", "due" to later)
            // Every change answers with the full scheduled list. The test waits for the size it
            // expects each time: 1, then 2, then 1 again after the other entry is cancelled.
            val id = list { it.size == 1 }.single().getString("id")
            d1.send("schedule", "to" to "+15550205", "body" to "Bye", "due" to later)
            val other = list { it.size == 2 }.first { it.getString("id") != id }.getString("id")
            d1.send("schedule_cancel", "id" to other)
            list { it.size == 1 }
            // schedule_now sends the entry before its due time; the address reaches SmsManager,
            // and the entry's state turns to sent.
            d1.send("schedule_now", "id" to id)
            settle("the send") { sms.lastSentMultipartTextMessageParams?.destinationAddress == "+15550204" }
            list { it.singleOrNull()?.getString("state") == "sent" }
            // A due time one hour in the past is refused with an error code instead of being
            // scheduled.
            d1.send("schedule", "to" to "+15550204", "body" to "Late", "due" to System.currentTimeMillis() - 3_600_000L)
            assertEquals("refused", d1.next("error").getString("code"))
        }
    }

    @Test
    fun anIPhoneAwayGetsIncomingTextsOnItsPushChannel() {
        val link = PeerLink("i1", "ios")
        // Handshakes directly on the push channel with the pairing key, as an iOS device, instead
        // of going through phone.peer; no call state is awaited. The !! fails the test if the key
        // cannot be turned into bytes.
        Secure.clientHandshake(link.reader, link.writer, Secure.pairingKeyBytes(phone.service.prefs.pairingKey)!!, "push", link.hello)
        TestPeer(link).use { push ->
            settle("the push channel") { phone.service.client.pushConnected() }
            val id = phone.text("+15550208", "Are you there?").toString()
            assertEquals(id, push.next("sms").getJSONObject("message").getString("id"))
            // An advertising text is taken back as it is held, and its held copy does not follow.
            val ad = phone.text("+15550209", "Sale \u0644\u063a\u064811").toString()
            // The held text reaches the push channel only as an sms_removed message for its id.
            push.next("sms_removed") { ad in ids(it) }
            phone.text("+15550210", "Last one")
            // The first sms that is not the held one must be Last one.
            assertEquals("Last one", push.next("sms") { it.getJSONObject("message").getString("id") != ad }.getJSONObject("message").getString("body"))
            assertFalse(push.saw("sms") { it.getJSONObject("message").optString("filtered") == "held" })
        }
    }

    @Test
    fun aReminderGoesWhenTheNumberCallsAndIsAnswered() {
        // A reminder for a number disappears once a call from that number is answered and ends.
        phone.peer("d1", "android", "reminders").use { d1 ->
            d1.send("reminder", "number" to "+15550205", "name" to "Bob", "due" to System.currentTimeMillis() + 3_600_000L)
            val list = d1.next("reminders") { it.getJSONArray("list").length() == 1 }.getJSONArray("list")
            assertEquals("+15550205", list.getJSONObject(0).getString("number"))
            // A new reminder for the same number, typed with spaces around it, replaces the first.
            d1.send("reminder", "number" to " +15550205 ", "name" to "Bob", "due" to System.currentTimeMillis() + 7_200_000L)
            // The same number with spaces around it replaces the first reminder instead of adding
            // a second, so the list still has one entry.
            assertEquals(1, d1.next("reminders").getJSONArray("list").length())
            // ring returns the call that hangUp takes; the peer answers with the call id it
            // received in the ringing state.
            val call = phone.telecom.ring("+15550205")
            d1.send("answer", "id" to d1.next("call") { it.optString("state") == "ringing" }.getString("id"))
            d1.next("call") { it.optString("state") == "active" }
            phone.telecom.hangUp(call)
            d1.next("reminders") { it.getJSONArray("list").length() == 0 }
        }
    }

    @Test
    fun favoritesAreSharedOrKeptPerDevice() {
        phone.peer("d1", "android", "favorites").use { d1 ->
            phone.peer("w1", "windows", "favorites").use { w1 ->
                val list = JSONArray().put(JSONObject().put("number", "5550100206").put("name", "Cy"))
                    .put(JSONObject().put("number", "+1 555 010 0206").put("name", "Cy again"))
                // The two spellings of one number, 5550100206 and +1 555 010 0206, come back to w1
                // as a single entry in the shared list.
                d1.send("favorites", "list" to list)
                val shared = w1.next("favorites") { it.getJSONArray("list").length() > 0 }
                assertTrue(shared.getBoolean("shared"))
                assertEquals(1, shared.getJSONArray("list").length())
                // A device's own list replaces the shared one for that device alone.
                d1.send("favorites", "here" to true, "list" to JSONArray())
                // With here set, d1 gets its own empty list, flagged as not shared.
                assertEquals(0, d1.next("favorites") { !it.getBoolean("shared") }.getJSONArray("list").length())
            }
        }
    }

    @Test
    fun doNotSendIsSetAndClearedByNumber() {
        phone.peer("d1", "android", "dnd").use { d1 ->
            d1.send("dnd", "number" to "+1 555 010 0207", "on" to true)
            val entry = d1.next("dnd") { it.getJSONArray("list").length() == 1 }.getJSONArray("list").getJSONObject(0)
            // The entry records the setter as main#d1.
            assertEquals("main#d1", entry.getString("by"))
            // Looked up through another spelling of the same number; clearing it with 555 010 0207
            // removes the entry as well.
            assertTrue(phone.service.doNotSend.has("(555) 010-0207"))
            d1.send("dnd", "number" to "555 010 0207", "on" to false)
            d1.next("dnd") { it.getJSONArray("list").length() == 0 }
            // The set and the clear are both logged under the key for 5550100207, giving two dnd
            // entries.
            settle("the activity") { phone.activity("5550100207") == listOf("dnd", "dnd") }
        }
    }

    @Test
    fun aBlockedSendersTextIsMarkedAndFailedOrForbiddenSendsAreReported() {
        // Covers three cases: an incoming text from a blocked sender is marked, a failed send
        // reports failed, and a send refused for lack of permission reports an error.
        phone.peer("d1").use { d1 ->
            d1.send("filters", "blocked" to JSONArray().put("+1 555 010 0210"))
            d1.next("filters") { it.getJSONArray("blocked").length() == 1 }
            // The sender is written 555-010-0210, yet it still matches the blocked +1 555 010
            // 0210.
            phone.text("555-010-0210", "Win a prize")
            assertEquals("blocked", d1.next("sms").getJSONObject("message").getString("filtered"))
            d1.send("sms_send", "to" to "+15550211", "body" to "Hi", "ref" to "p2")
            settle("the send") { sms.lastSentMultipartTextMessageParams?.destinationAddress == "+15550211" }
            // A generic failure on the sent intent turns the p2 message's status to failed.
            report(sms.lastSentMultipartTextMessageParams.sentIntents[0], SmsManager.RESULT_ERROR_GENERIC_FAILURE)
            d1.next("sms") { it.getJSONObject("message").let { m -> m.optString("ref") == "p2" && m.optString("status") == "failed" } }
            // With SEND_SMS denied, the send comes back as an error with code sms and the peer's
            // ref p3.
            shadowOf(phone.app).denyPermissions(android.Manifest.permission.SEND_SMS)
            d1.send("sms_send", "to" to "+15550212", "body" to "Hi", "ref" to "p3")
            val error = d1.next("error")
            assertEquals("sms", error.getString("code"))
            assertEquals("p3", error.getString("ref"))
            // The blocked text leaves no activity entry for its number.
            assertTrue(phone.activity("5550100210").isEmpty())
        }
    }
}
