package app.zenvavan.android

import android.Manifest
import android.app.Application
import android.content.ContentValues
import android.os.Looper
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.Telephony as Sms
import android.telephony.TelephonyManager
import androidx.test.core.app.ApplicationProvider
import app.zenvavan.android.data.Filters
import app.zenvavan.protocol.Frame
import java.net.SocketTimeoutException
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import stubs.telecom.Telecom

/**
 * The phone the telephony tests run on: the SMS, contacts and call-log providers Android has
 * (stand-ins from stubs/), the permissions a user grants, the running bridge service, the
 * in-call service and Telecom (stubs/telecom). [history] fills the providers before the service starts.
 */
class TestPhone(history: TestPhone.() -> Unit = {}) : AutoCloseable {
    val app: Application = ApplicationProvider.getApplicationContext()
    private val controller: ServiceController<BridgeService>
    private val inCall: ServiceController<CompanionCalls>
    val service: BridgeService
    val telecom: Telecom

    init {
        Host.prepare()
        shadowOf(app).grantPermissions(
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE, Manifest.permission.ANSWER_PHONE_CALLS,
            Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CALL_LOG,
            Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS,
        )
        Host.phone(app)
        history()
        controller = Robolectric.buildService(BridgeService::class.java).create()
        service = controller.get()
        inCall = Robolectric.buildService(CompanionCalls::class.java).create().bind()
        telecom = Telecom(inCall.get(), service.getSystemService(TelephonyManager::class.java))
        val until = System.currentTimeMillis() + 5000
        while (runCatching { java.net.Socket("127.0.0.1", 47100).close() }.isFailure && System.currentTimeMillis() < until) Thread.sleep(20)
    }

    /** A peer paired with this phone, announcing [features], once the bridge has sent it the call state. */
    fun peer(device: String, platform: String = "android", vararg features: String): TestPeer =
        TestPeer(PeerLink(device, platform).apply { hello.put("features", JSONArray(listOf("device_limit", *features))) }
            .pair(service.prefs.pairingKey)).also { it.call = it.next("call") }

    /** Saves a contact in the contacts provider as the phone's contacts app would; its contact id. */
    fun contact(name: String, number: String): Long {
        val raw = app.contentResolver.insert(ContactsContract.RawContacts.CONTENT_URI, ContentValues())!!.lastPathSegment!!.toLong()
        app.contentResolver.insert(ContactsContract.Data.CONTENT_URI, ContentValues().apply {
            put(ContactsContract.Data.RAW_CONTACT_ID, raw); put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
            put(StructuredName.DISPLAY_NAME, name)
        })
        app.contentResolver.insert(ContactsContract.Data.CONTENT_URI, ContentValues().apply {
            put(ContactsContract.Data.RAW_CONTACT_ID, raw); put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
            put(Phone.NUMBER, number); put(Phone.TYPE, Phone.TYPE_MOBILE)
        })
        return raw
    }

    /** A text row as the phone's SMS stack writes it; its row id. */
    fun text(address: String, body: String, type: Int = Sms.Sms.MESSAGE_TYPE_INBOX, read: Boolean = false): Long =
        app.contentResolver.insert(Sms.Sms.CONTENT_URI, ContentValues().apply {
            put(Sms.Sms.ADDRESS, address); put(Sms.Sms.BODY, body); put(Sms.Sms.TYPE, type); put(Sms.Sms.READ, if (read) 1 else 0)
        })!!.lastPathSegment!!.toLong()

    /** The activity kinds kept for [number], oldest first. */
    fun activity(number: String): List<String> =
        service.activityDb.query(Filters.key(number), null, 0L, 0L, null, 0L, 100).sortedBy { it.id }.map { it.kind ?: "" }

    override fun close() {
        inCall.unbind().destroy()
        controller.destroy()
        // The next phone's server needs the port.
        val until = System.currentTimeMillis() + 5000
        while (runCatching { java.net.Socket("127.0.0.1", 47100).close() }.isSuccess && System.currentTimeMillis() < until) Thread.sleep(20)
    }
}

/** Runs the main looper until [done] holds; fails after [ms]. */
fun settle(what: String = "the condition", ms: Long = 5000, done: () -> Boolean) {
    val until = System.currentTimeMillis() + ms
    while (!done()) {
        if (System.currentTimeMillis() > until) fail("Timed out waiting for $what")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(10)
    }
}

/** A paired peer whose frames a thread collects, so that the test runs the main looper while it waits. */
class TestPeer(val link: PeerLink) : AutoCloseable {
    private val inbox = LinkedBlockingQueue<JSONObject>()

    /** The call state the bridge sent when this peer connected. */
    var call: JSONObject? = null

    /** The audio frames the bridge sent, oldest first. */
    val audio = LinkedBlockingQueue<ShortArray>()

    init {
        thread(isDaemon = true) {
            while (true) {
                val frame = try { link.reader.read() } catch (_: SocketTimeoutException) { continue } catch (_: Exception) { break }
                if (frame is Frame.Audio) audio.add(frame.pcm) else (frame as? Frame.Json)?.message?.let(inbox::add)
            }
        }
    }

    fun send(t: String, vararg pairs: Pair<String, Any?>) = link.send(JSONObject().put("t", t).also { j -> pairs.forEach { j.put(it.first, it.second) } })

    // Messages received and not yet taken, oldest first.
    private val kept = ArrayList<JSONObject>()

    /**
     * The first message of type [t] that passes [test]; earlier ones of that type are dropped,
     * those of other types kept. Fails after 5 s.
     */
    fun next(t: String, test: (JSONObject) -> Boolean = { true }): JSONObject {
        val until = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < until) {
            inbox.drainTo(kept)
            val i = kept.indexOfFirst { it.optString("t") == t && test(it) }
            if (i >= 0) return kept[i].also { kept.removeAll(kept.subList(0, i + 1).filter { it.optString("t") == t }) }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
        fail("${link.device} got no $t")
        throw AssertionError()
    }

    /** Sends ten 20 ms frames of [pcm] as the peer's microphone does. */
    fun talk(pcm: ShortArray) = repeat(10) { link.writer.sendAudio(pcm) }

    /** Waits for an audio frame equal to [pcm], dropping those before it; fails after 5 s. */
    fun hears(pcm: ShortArray) {
        val until = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < until) if (audio.poll(10, TimeUnit.MILLISECONDS)?.contentEquals(pcm) == true) return
        fail("${link.device} didn't hear it")
    }

    /** Whether a message of type [t] that passes [test] came and was not taken yet. */
    fun saw(t: String, test: (JSONObject) -> Boolean = { true }): Boolean {
        inbox.drainTo(kept)
        return kept.any { it.optString("t") == t && test(it) }
    }

    override fun close() = link.close()
}
