package app.zenvavan.android

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.os.Looper
import app.zenvavan.android.ai.RecSearch
import java.time.Duration
import androidx.test.core.app.ApplicationProvider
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
import org.robolectric.android.controller.ServiceController
import stubs.telecom.SmsService

/**
 * The organisation's lists that peers keep on this phone (call-back reminders announced when due,
 * scheduled texts sent when due), and the enterprise requests that the regular plan refuses. The plan follows
 * the licence, which stays in force here, so the service runs the regular plan.
 */
@RunWith(RobolectricTestRunner::class)
class EnterpriseTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var controller: ServiceController<BridgeService>
    private lateinit var service: BridgeService

    @Before
    fun start() {
        Host.prepare()
        awaitPeersPort()
        controller = Robolectric.buildService(BridgeService::class.java).create()
        service = controller.get()
        awaitPeersPort(bound = true)
    }

    @After
    fun stop() {
        controller.destroy()
    }

    /** A paired peer that announced [features]. */
    private fun peer(vararg features: String): PeerLink {
        val link = PeerLink("d1")
        features.forEach { link.hello.getJSONArray("features").put(it) }
        return link.pair(service.prefs.pairingKey).also { it.next("hello") }
    }

    @Test
    fun aReminderIsListedAndAnnouncedWhenDue() {
        peer("reminders").use { p ->
            val due = System.currentTimeMillis() + 300
            p.send(JSONObject().put("t", "reminder").put("number", "09120001111").put("name", "Sara").put("due", due))
            val reminder = p.until("reminders") { it.getJSONArray("list").length() > 0 }.getJSONArray("list").getJSONObject(0)
            assertEquals("09120001111", reminder.getString("number"))
            Thread.sleep(400)
            // The service's tick (every 30 s) announces what came due.
            service.remindersTick()
            assertEquals(reminder.getString("id"), p.next("reminder_due").getJSONArray("list").getJSONObject(0).getString("id"))
            val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            assertTrue(shown.any { it.extras.getString("android.title").orEmpty().contains("Sara") })
            // A past due time is refused.
            p.send(JSONObject().put("t", "reminder").put("number", "0912").put("due", 1000L))
            assertEquals("refused", p.next("error").getString("code"))
        }
    }

    @Test
    fun aScheduledTextGoesOutWhenDue() {
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
        SmsService.install()
        peer("scheduled").use { p ->
            p.send(JSONObject().put("t", "schedule").put("to", "09120001111").put("body", "See you at 5").put("due", System.currentTimeMillis()))
            val sent = p.until("scheduled") { l -> l.getJSONArray("list").let { it.length() > 0 && it.getJSONObject(0).getString("state") == "sent" } }
            assertEquals("See you at 5", sent.getJSONArray("list").getJSONObject(0).getString("body"))
            val sms = shadowOf(app.getSystemService(android.telephony.SmsManager::class.java)).lastSentMultipartTextMessageParams
            assertEquals("09120001111", sms.destinationAddress)
            assertEquals(listOf("See you at 5"), sms.parts)
        }
    }

    @Test
    fun theRegularPlanRefusesTheEnterpriseRequests() {
        assertFalse(service.plan.enterprise)
        peer().use { p ->
            for (t in listOf("perf", "activity", "export_get", "customer_set")) {
                p.send(JSONObject().put("t", t).put("id", t).put("kind", "perf").put("number", "0912"))
                val answer = p.next(if (t == "export_get") "export_data" else t)
                assertEquals(t, answer.getString("id"))
                assertEquals("permission", answer.getString("error"))
            }
            p.send(JSONObject().put("t", "customer").put("number", "0912"))
            assertEquals("refused", p.next("error").getString("code"))
        }
        // So are the screens' exports (the Performance and Recordings pages show them only on the plan).
        val answers = ArrayList<String?>()
        BridgeService.exportHere("perf", 0L, 0L, null, "en") { _, error -> answers += error }
        androidx.tracing.Trace.exportHere(null, 0L, 0L, RecSearch(), "audio") { _, error -> answers += error }
        val until = System.currentTimeMillis() + 5000
        while (answers.size < 2 && System.currentTimeMillis() < until) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        assertEquals(listOf("permission", "permission"), answers)
    }
}

/** Waits while another run on this machine holds the peers' port, then until [bound] says it is ours. */
internal fun awaitPeersPort(bound: Boolean = false) {
    val until = System.currentTimeMillis() + 120_000
    while (runCatching { java.net.Socket("127.0.0.1", 47100).close() }.isSuccess != bound && System.currentTimeMillis() < until) Thread.sleep(100)
}

/** The next message of type [t] that [ok] accepts. */
internal fun PeerLink.until(t: String, ok: (JSONObject) -> Boolean): JSONObject {
    while (true) next(t).let { if (ok(it)) return it }
}
