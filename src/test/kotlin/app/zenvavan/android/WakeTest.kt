/*
 * Tests waking a paired iPhone, either by a push through the g1 stand or by an encrypted
 * notification over Bluetooth, and the wake counters kept for that. Each test opens the app, links
 * a peer (a PeerLink with a push token, or a GATT central driven by hand), then presses "Test the
 * pairing" in Settings. The check ends when the service sees the acknowledgement. The
 * NotifyingGattServer shadow collects every notification the app sends, so the Bluetooth test can
 * decrypt the wake and answer it with a sealed ack.
 */
package app.zenvavan.android

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothStatusCodes
import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import app.zenvavan.protocol.BleWake
import app.zenvavan.protocol.Secure
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothGattServer
import org.robolectric.shadows.ShadowToast

/** Waking the iPhone: the wake test from Settings by push through the g1 service and over Bluetooth, and the wake stats. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h860dp", shadows = [WakeTest.NotifyingGattServer::class])
class WakeTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * stand.g1 is where the tests set the subscription state and read back the pushes and reports
     * the app sent.
     */
    @get:Rule val stand = G1Rule()

    private val app = ApplicationProvider.getApplicationContext<Application>()

    /** Robolectric's GATT server with the notification the stack would send to a central. */
    @Implements(BluetoothGattServer::class)
    class NotifyingGattServer : ShadowBluetoothGattServer() {
        // Blocking so the test thread can wait, with a timeout, for a value that an app thread
        // notifies; values queue in the order they were sent.
        val notified = LinkedBlockingQueue<ByteArray>()

        // Replaces the four-argument notify; it reports SUCCESS without any central and ignores
        // confirm.
        @Implementation
        fun notifyCharacteristicChanged(device: BluetoothDevice, c: BluetoothGattCharacteristic, confirm: Boolean, value: ByteArray): Int {
            notified.put(value)
            return BluetoothStatusCodes.SUCCESS
        }
    }

    @After
    fun stop() = Host.stopServices()

    /** An iPhone on the LAN that has sent its VoIP push token. */
    private fun iphone(service: BridgeService): PeerLink = PeerLink("i1", "ios").pair(service.prefs.pairingKey).also { peer ->
        peer.next("hello")
        peer.send(JSONObject().put("t", "push_token").put("voip", "voip-1"))
        // Waits until the service has stored the token for "i1"; otherwise the wake test could
        // still find no token and show the toast instead of pushing.
        waitFor("the push token") { service.iphones.known("i1")?.voip == "voip-1" }
    }

    /**
     * The button sits on the Settings page, so that page must be opened first.
     */
    private fun testFromSettings() {
        compose.onNodeWithText("Settings").performClick()
        compose.onNodeWithText("Test the pairing").performClick()
    }

    @Test
    fun theWakeTestPushesTheIPhoneWhichAnswersAndTheStatsAreReported() {
        // Paid, so the g1 stand accepts the push; the second test leaves this unset and gets the
        // refusal.
        stand.g1.paid = true
        val service = openApp()
        iphone(service).use { peer ->
            testFromSettings()
            val push = stand.g1.nextPush()!!
            assertEquals("test" to "voip-1", push.getString("kind") to push.getString("to"))
            assertEquals("voip", push.getString("mode"))
            // The ack is sent only once the service is tracking the pushed wake, so its id has
            // something to match.
            waitFor("the push's answer") { service.pendingWakes.isNotEmpty() }
            peer.send(JSONObject().put("t", "wake_ack").put("id", push.getString("id")))
            compose.waitForText("The iPhone answered after", substring = true)
        }
        assertEquals(1L to 1L, service.wakeStats.json().let { it.getLong("pushed") to it.getLong("answered") })
        // A day later, the iPhone's next connection files the day's counters as a report.
        service.wakeStats.prefs.edit().putLong("since", System.currentTimeMillis() - 25 * 3_600_000L).commit()
        // use closes this second link right after its hello, which is all the report needs.
        PeerLink("i1", "ios").pair(service.prefs.pairingKey).use { it.next("hello") }
        val stats = stand.g1.nextReport("wake_stats")!!.getJSONObject("payload")
        assertEquals(1L to 1L, stats.getLong("pushed") to stats.getLong("answered"))
    }

    @Test
    fun theWakeTestNeedsATokenAndAPaidSubscription() {
        val service = openApp()
        testFromSettings()
        // With no push token stored, the test stops at the toast before anything is pushed.
        assertEquals("The iPhone hasn't sent a push token yet: open the app on the iPhone once", ShadowToast.getTextOfLatestToast())
        iphone(service).use {
            // The g1 service refuses the push of an unpaid subscription.
            compose.onNodeWithText("Test the pairing").performClick()
            // While the subscription is not yet known to be unpaid, the push is still attempted
            // and the stand refuses it.
            assertNotNull(stand.g1.nextPush())
            compose.waitForText("The push was refused (subscription)")
            // Once the subscription check has said unpaid, the test is not even tried.
            waitFor("the subscription check", 15_000) { service.global.ended }
            compose.onNodeWithText("Test the pairing").performClick()
            assertEquals("Push wake needs an active subscription", ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun anIPhoneProvesThePairingOverBluetoothTakesTheWakeAndAcksIt() {
        // The GATT server needs these permissions and an enabled adapter; without them
        // bleWake.server never appears.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE)
        @Suppress("DEPRECATION") BluetoothAdapter.getDefaultAdapter().enable()
        val service = openApp()
        compose.onNodeWithText("Bluetooth wake").performClick()
        waitFor("the GATT server") { service.bleWake?.server != null }
        val gatt = Shadow.extract<NotifyingGattServer>(service.bleWake!!.server)
        // The callback the app registered, captured by the shadow; the test calls it as a
        // central's actions would.
        val callback = gatt.gattServerCallback
        val wake = service.bleWake!!.server!!.getService(BleWake.SERVICE)
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:01")
        // Built from the same pairing key the app holds: authKey signs the proof, and open and
        // seal handle the payloads.
        val keys = BleWake(Secure.pairingKeyBytes(service.prefs.pairingKey)!!)

        // The central reads the nonce, proves the pairing key, raises the MTU and subscribes.
        callback.onConnectionStateChange(device, 0, 2)
        callback.onCharacteristicReadRequest(device, 1, 0, wake.getCharacteristic(BleWake.AUTH))
        // The AUTH read's reply is the server's nonce, the last response the shadow recorded.
        val ns = gatt.responses.last()
        val nc = Secure.bytes(16)
        // The client nonce followed by an HMAC over C, the server nonce and the client nonce,
        // which proves the central holds the pairing key.
        callback.onCharacteristicWriteRequest(device, 2, wake.getCharacteristic(BleWake.AUTH), false, true, 0,
            nc + Secure.hmac(keys.authKey, BleWake.C + ns + nc))
        callback.onMtuChanged(device, 185)
        val cccd = wake.getCharacteristic(BleWake.WAKE).getDescriptor(BleWake.CCCD)
        // 01 00 in the CCCD turns notifications on for WAKE.
        callback.onDescriptorWriteRequest(device, 3, cccd, false, true, 0, byteArrayOf(1, 0))
        // The Bluetooth iPhone counts as connected, listed under the empty string.
        assertEquals(setOf(""), service.connectedIPhones())

        testFromSettings()
        // Waits up to 10 s for the wake notification, then decrypts it and reads it as JSON.
        val woken = JSONObject(String(keys.open(gatt.notified.poll(10, TimeUnit.SECONDS)!!)!!))
        assertEquals("test", woken.getString("t"))
        val ack = JSONObject().put("t", "ack").put("id", woken.getString("id")).toString().toByteArray()
        // The ack echoes the wake's id, sealed with 12 fresh random bytes.
        callback.onCharacteristicWriteRequest(device, 4, wake.getCharacteristic(BleWake.ACK), false, true, 0, keys.seal(ack, Secure.bytes(12)))
        waitFor("the answer") { service.wakeTestResult?.startsWith("The iPhone answered after") == true }
        assertEquals(1L, service.wakeStats.json().getLong("ble_acked"))
    }
}
