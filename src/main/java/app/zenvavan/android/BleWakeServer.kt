/*
 * Runs the BLE side of the wake link: a GATT server with one service, a connectable advertisement
 * for it, and an insecure L2CAP listener whose PSM is readable through the service. A central
 * first reads a per-connection nonce from AUTH and writes back a proof; write tries the shared
 * key, then this phone's own keys, then other devices' keys, and records the winning key in that
 * central's Conn. Only proven centrals can read PSM and TEXT, send acks, or receive wake
 * notifications, which wake seals per connection. The GATT requests are answered by
 * BleWakeServerCallback; BleWakeServerTask 2 and 0, posted to the handler, start and stop the
 * server. Bluetooth state broadcasts reopen it on the handler thread, or close everything.
 */
package app.zenvavan.android

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothServerSocket
import android.bluetooth.BluetoothSocket
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.ParcelUuid

import app.zenvavan.protocol.BleWake
import app.zenvavan.protocol.BleWake.Caller
import app.zenvavan.protocol.BleWake.Text
import app.zenvavan.protocol.Secure

import java.io.IOException
import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

/**
 * A GATT server that lets the paired iPhone (or another device holding a key
 * of its own) connect, prove the pairing, and take sealed wake notifications
 * for calls and texts. It also listens on an L2CAP channel for the link.
 */
class BleWakeServer(
    val context: BridgeService,
    key: ByteArray?,
    val log: (String) -> Unit,
    /** An ack came in (wake id, the iPhone it came from). */
    private val onAck: (String, String?) -> Unit,
    /** A device opened the L2CAP channel. */
    val onLink: (BluetoothSocket) -> Unit,
    /** The tag to send to a given iPhone, if it has one of its own. */
    private val tagOf: (iphoneHash: String?) -> String?,
    /** A proven central began to listen for wake notifications. */
    val onListening: () -> Unit = {},
    /** A central read the characteristic that needs a bond. */
    val onBonded: () -> Unit = {},
) {
    // Non-null only between a successful open and close; open returns early while it is set, and
    // startAdvertising and wake do nothing without it.
    var server: BluetoothGattServer? = null
    private var wakeChar: BluetoothGattCharacteristic? = null
    private val manager = context.getSystemService(BluetoothManager::class.java)
    // Bluetooth state changes, the dropping of unproven centrals and key updates all run on this
    // thread, one at a time.
    val thread = HandlerThread("ble-wake").also { it.start() }
    val handler = Handler(thread.looper)

    /** The pairing key shared with the iPhone, or null when there is none. */
    @Volatile var keys = if (key != null) BleWake(key) else null
    /** Keys of this phone's own, by the iPhone each belongs to. */
    @Volatile private var ownKeys: Map<String, BleWake> = emptyMap()
    /** Keys of other devices; a central that proves one of these is the other device. */
    @Volatile private var deviceKeys: List<BleWake> = emptyList()

    // Keyed by device address and always read or changed under lock, since GATT callbacks and wake
    // run on different threads.
    val conns = HashMap<String, BleWakeServerConn>()
    val lock = Any()
    private val store =
        context.getSharedPreferences("ble_wake_server", Context.MODE_PRIVATE)

    // Set by BleWakeServerTask 2 (start) and cleared by 0 (stop); open, startAdvertising and the
    // watchdog do nothing without it.
    var running = false
    @Volatile var l2cap: BluetoothServerSocket? = null
    // Stays 0 until listenL2cap succeeds; close resets it.
    @Volatile var psm = 0

    private val KEY_PROVEN = "proven"

    fun open() {
        // Opening twice would register a second server; it returns early instead, so a repeat call
        // is harmless.
        if (!running || server != null) return
        val adapter = manager?.adapter ?: run {
            log("Bluetooth wake: this phone has no Bluetooth"); return
        }
        val permitted =
            if (Build.VERSION.SDK_INT >= 31)
                listOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE)
            else
                listOf(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN)
        // One missing permission is enough to stop; the check covers the runtime Bluetooth
        // permissions on API 31+ and the older install-time pair below that.
        if (permitted.any { context.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }) {
            log("Bluetooth wake: Bluetooth permission not allowed"); return
        }
        // A GATT server is useless with the radio off, so wait for it.
        if (!adapter.isEnabled) {
            log("Bluetooth wake: Bluetooth is off; waiting for it"); return
        }
        // Any exception during setup closes whatever part was already opened.
        try {
            val s = manager?.openGattServer(context, callback) ?: run {
                log("Bluetooth wake: could not open the GATT server"); return
            }
            val svc = BluetoothGattService(BleWake.SERVICE,
                BluetoothGattService.SERVICE_TYPE_PRIMARY)
            // AUTH is readable, to fetch this side's nonce, and writable, to hand back the proof.
            svc.addCharacteristic(BluetoothGattCharacteristic(BleWake.AUTH,
                BluetoothGattCharacteristic.PROPERTY_READ or
                    BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_READ or
                    BluetoothGattCharacteristic.PERMISSION_WRITE))
            // WAKE has no read or write permission; centrals receive it only as notifications
            // after enabling them through its CCCD descriptor.
            val wake = BluetoothGattCharacteristic(BleWake.WAKE,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
            wake.addDescriptor(BluetoothGattDescriptor(BleWake.CCCD,
                BluetoothGattDescriptor.PERMISSION_READ or
                    BluetoothGattDescriptor.PERMISSION_WRITE))
            svc.addCharacteristic(wake)
            svc.addCharacteristic(BluetoothGattCharacteristic(BleWake.ACK,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE))
            svc.addCharacteristic(BluetoothGattCharacteristic(BleWake.PSM,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ))
            // Reading BOND needs an encrypted link, so the stack pairs with the central before the
            // read reaches onCharacteristicReadRequest.
            svc.addCharacteristic(BluetoothGattCharacteristic(BleWake.BOND,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED))
            svc.addCharacteristic(BluetoothGattCharacteristic(BleWake.TEXT,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ))
            // Both fields are set before addService so that close can tear the server down if the
            // service is refused.
            server = s
            wakeChar = wake
            if (!s.addService(svc)) { log("Bluetooth wake: the service was refused"); close() }
        } catch (e: Exception) {
            log("Bluetooth wake: could not start (${e.javaClass.simpleName}: ${e.message})")
            close()
        }
    }

    // Stops the L2CAP listener first; closing its socket makes the accept loop throw and end.
    fun close() {
        runCatching { l2cap?.close() }
        l2cap = null
        psm = 0
        stopAdvertising()
        advertisingNow = false
        runCatching { server?.close() }
        server = null
        wakeChar = null
        // Forgetting the connections means every central must prove the pairing again after the
        // server reopens.
        synchronized(lock) { conns.clear() }
        loggedAdvertising = false
    }

    // Errors from sendResponse are swallowed, for example when the server was closed in the
    // meantime.
    fun respond(device: BluetoothDevice, request: Int, status: Int, offset: Int, value: ByteArray?) {
        runCatching { server?.sendResponse(device, request, status, offset, value) }
    }

    var advertising = false

    /** Whether the running advertisement is the loud one, kept while nobody has proven the pairing. */
    @Volatile var advertisingStrong = true

    // Reports the start: success logs the mode, failure logs the code and retries.
    val advertiseCallback = BleWakeServerAdvertiseCallback(this)

    var advertiser: BluetoothLeAdvertiser? = null

    var loggedAdvertising = false

    /** The strong mode last logged, so a restart in the same mode logs nothing. */
    var loggedStrong = false

    /** The stack would not advertise with the device name; advertise without it. */
    @Volatile private var nameRefused = false

    @Volatile var advertisingNamed = false

    fun startAdvertising() {
        // The advertising flag keeps a second advertisement from starting; stopAdvertising clears
        // it.
        if (!running || server == null || advertising) return
        val adv = runCatching { manager?.adapter?.bluetoothLeAdvertiser }.getOrNull()
        if (adv == null) {
            log("Bluetooth wake: this phone can't advertise (Bluetooth off, or not supported)")
            return
        }
        advertiser = adv
        // Advertise loudly, and with the name, only while no central has proven the pairing.
        val strong = synchronized(lock) { conns.values.none { it.proven } }
        advertisingStrong = strong
        val cs = AdvertiseSettings.Builder()
            .setAdvertiseMode(
                if (strong) AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY
                else AdvertiseSettings.ADVERTISE_MODE_BALANCED,
            )
            .setTxPowerLevel(
                if (strong) AdvertiseSettings.ADVERTISE_TX_POWER_HIGH
                else AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM,
            )
            .setConnectable(true).setTimeout(0).build()
        val service = AdvertiseData.Builder()
            .addServiceUuid(android.os.ParcelUuid(BleWake.SERVICE))
            .setIncludeDeviceName(false).setIncludeTxPowerLevel(false).build()
        // The adapter name goes out only when it is non-blank and at most 29 bytes in UTF-8; a
        // 30-byte name is dropped and the plain advertisement is used.
        val bondName = if (strong && !nameRefused) runCatching {
            manager?.adapter?.name
        }.getOrNull()?.takeIf {
            it.isNotBlank() && it.toByteArray(Charsets.UTF_8).size <= 29
        } else null
        advertisingNamed = bondName != null
        try {
            // The flag is raised before the call so that a thrown exception can lower it again and
            // a later attempt is not blocked.
            advertising = true
            if (bondName != null) {
                // The name goes in the scan response.
                advertiser?.startAdvertising(cs, service,
                    AdvertiseData.Builder().setIncludeDeviceName(true)
                        .setIncludeTxPowerLevel(false).build(), advertiseCallback)
            } else {
                advertiser?.startAdvertising(cs, service, advertiseCallback)
            }
        } catch (e: Exception) {
            advertising = false
            log("Bluetooth wake: could not advertise (${e.javaClass.simpleName})")
        }
    }

    fun stopAdvertising() {
        // stopAdvertising is called only when this object started advertising, so it never stops
        // with a callback the stack does not know.
        if (advertising) runCatching { advertiser?.stopAdvertising(advertiseCallback) }
        advertising = false
        advertisingNow = false
    }

    @Volatile var advertisingNow = false

    // Counts the centrals that would receive a wake right now, using the same test as wake.
    fun listeners(): Int = synchronized(lock) {
        conns.values.count { it.proven && it.subscribed }
    }

    /** Brings the server back up when Bluetooth comes on and down when it goes off. */
    val stateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Intermediate states such as turning on or off, and broadcasts without a state, fall
            // through and are ignored.
            when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                // Opening is enough: once the service is added, advertising and the L2CAP listener
                // follow from onServiceAdded.
                BluetoothAdapter.STATE_ON -> handler.post(BleWakeServerTask(7, this@BleWakeServer))
                BluetoothAdapter.STATE_OFF -> handler.post(BleWakeServerTask(8, this@BleWakeServer))
            }
        }
    }

    /** Every ten minutes reopens the server, or refreshes advertising and the L2CAP listener. */
    val watchdog = BleWakeServerWatchdog(this)

    // Answers the GATT requests; it keeps each central's state in conns through conn.
    private val callback = BleWakeServerCallback(this)

    // Called from every callback, so a central that skips straight to a read or write still gets a
    // Conn with its own nonce.
    fun conn(device: BluetoothDevice): BleWakeServerConn = synchronized(lock) {
        conns.getOrPut(device.address) { BleWakeServerConn(device) }
    }

    fun write(conn: BleWakeServerConn, uuid: UUID, value: ByteArray): Boolean {
        if (uuid == BleWake.AUTH) {
            // Writing AUTH again after a successful proof succeeds without checking anything.
            if (conn.proven) return true
            var nc: ByteArray? = null
            // The keys are tried in order: shared key, then own keys per paired device, then other
            // devices' keys; the first one whose checkClient returns a non-null answer wins.
            val shared = keys
            if (shared != null) {
                val checked = shared.checkClient(conn.ns, value)
                if (checked != null) {
                    conn.keys = shared
                    nc = checked
                }
            }
            if (nc == null) {
                for ((iphone, own) in ownKeys) {
                    val checked = own.checkClient(conn.ns, value) ?: continue
                    conn.keys = own
                    conn.iphone = iphone
                    nc = checked
                    break
                }
            }
            if (nc == null) {
                for (other in deviceKeys) {
                    val checked = other.checkClient(conn.ns, value) ?: continue
                    conn.keys = other
                    conn.other = true
                    nc = checked
                    break
                }
            }
            if (nc == null) {
                // The drop is posted to the handler thread, so it runs after this write has
                // returned and its failure response has been sent.
                handler.post { drop(conn, "it did not prove the pairing") }
                return false
            }
            // Setting nc is what makes the Conn proven, so it comes after keys, iphone and other
            // are filled in.
            conn.nc = nc
            rememberProven(conn.device.address, true)
            log("Bluetooth wake: " +
                (if (conn.other) "the other device (a key of its own)" else "the iPhone") +
                " proved the pairing")
            return true
        }
        if (uuid == BleWake.ACK) {
            val keys = conn.keys
            if (conn.proven && keys != null) {
                // An ack counts only if it opens with this central's key, parses as JSON, has "t"
                // equal to "ack" and has a non-empty "id".
                val ackId = keys.open(value)
                    ?.let { runCatching { JSONObject(String(it, Charsets.UTF_8)) }.getOrNull() }
                    ?.let { json -> json.optString("id").takeIf { json.optString("t") == "ack" && it.isNotEmpty() } }
                // A bad ack still answers the write with success; only the log shows that it was
                // rejected.
                if (ackId == null) {
                    log("Bluetooth wake: an ack that doesn't open")
                    return true
                }
                // The "d" field, checked the same way as "id", overrides the iphone value recorded
                // for this connection; without it the recorded value is used.
                val iphone = keys.open(value)
                    ?.let { runCatching { JSONObject(String(it, Charsets.UTF_8)) }.getOrNull() }
                    ?.let { json -> json.optString("d").takeIf { json.optString("t") == "ack" && it.isNotEmpty() } }
                    ?: conn.iphone
                if (conn.iphone == null) conn.iphone = iphone ?: ""
                onAck(ackId, iphone)
                return true
            }
        }
        // Writes to AUTH or ACK that fail their checks, and writes to any other characteristic,
        // all return false and answer with GATT_FAILURE.
        return false
    }

    // Removes the Conn first, so later requests from the device start a fresh one, then asks the
    // server to disconnect it, swallowing any exception.
    fun drop(conn: BleWakeServerConn, reason: String) {
        log("Bluetooth wake: disconnected a device ($reason)")
        synchronized(lock) { conns.remove(conn.device.address) }
        runCatching {
            server?.connect(conn.device, false)
            server?.cancelConnection(conn.device)
        }
    }

    fun listenL2cap() {
        // One listener at a time; close clears l2cap so that this can be called again.
        if (l2cap != null) return
        val socket = try {
            val adapter = manager?.adapter ?: return
            // An insecure channel needs no bonding, so access to it rests on the PSM being
            // readable only by proven centrals.
            adapter.listenUsingInsecureL2capChannel() ?: return
        } catch (e: Exception) {
            log("Bluetooth link: could not listen (${e.javaClass.simpleName}: ${e.message})")
            return
        }
        l2cap = socket
        // Published through the PSM characteristic.
        psm = socket.psm
        log("Bluetooth link: listening")
        // Accepts until the socket fails or is closed; each accepted socket is handed to onLink
        // on this accept thread, and a failure clears the listener and retries it later.
        val thread = Thread(BleWakeServerSocketTask(this, socket, 0), "ble-l2cap")
        thread.isDaemon = true
        thread.start()
    }

    // The set returned by SharedPreferences is copied before being changed, and it is written back
    // only when add or remove actually altered it.
    fun rememberProven(address: String, proven: Boolean) {
        synchronized(store) {
            val set = (store.getStringSet(KEY_PROVEN, emptySet()) ?: emptySet()).toMutableSet()
            if (if (proven) set.add(address) else set.remove(address)) {
                store.edit().putStringSet(KEY_PROVEN, set).apply()
            }
        }
    }

    /**
     * A bonded central proved the pairing and read the server's proof: advertising restarts, now
     * in the quieter mode kept while a proven central is connected.
     */
    fun onProven(device: BluetoothDevice, conn: BleWakeServerConn) {
        if (synchronized(lock) { conns[device.address] } !== conn) return
        log("Bluetooth wake: " + (if (conn.other) "the other device (a key of its own)" else "the iPhone") +
            " is bonded and proven")
        BleWakeServerTask(6, this).run()
    }

    // Returns only whether the update was queued; the new keys take effect later on the handler
    // thread, and a null map clears the own keys.
    fun ownKeysChanged(own: Map<String, BleWake>?, others: List<BleWake>): Boolean = handler.post {
        ownKeys = own ?: emptyMap()
        deviceKeys = others
    }

    /** Notifies every proven, subscribed central; returns how many took it. */
    @Suppress("DEPRECATION")
    fun wake(
        type: String,
        id: String,
        history: List<String>,
        tag: String?,
        nameOf: ((String?) -> String?)?,
        callerOf: ((String?) -> Caller?)?,
        textOf: ((String?) -> Text?)?,
    ): Int {
        // The ready list is a snapshot; the sending below runs outside the lock apart from the
        // notify call.
        val ready = synchronized(lock) { conns.values.filter { it.proven && it.subscribed } }
        if (ready.isEmpty()) return 0
        val server = server ?: return 0
        val wakeChar = wakeChar ?: return 0
        var sent = 0
        for (conn in ready) {
            val keys = conn.keys ?: continue
            // A tag of the paired device's own takes precedence over the tag passed in.
            val place = tagOf(conn.iphone) ?: tag
            val name = nameOf?.invoke(conn.iphone)
            // The caller name is cut to 16 characters and then trimmed; the number and SIM are
            // kept as they are.
            val caller = callerOf?.invoke(conn.iphone)?.let {
                Caller(it.number, it.name?.take(16)?.trim(), it.sim)
            }
            // Try the fullest packet that fits: fewer history entries first,
            // then less of the caller, and only then no history at all.
            val callers: List<Caller?> =
                if (caller == null) listOf(null)
                else listOf(caller, Caller(caller.number, null, caller.sim), null).distinct()
            // With 2 history entries and a caller, attempts run full caller with 2 then 1 entries,
            // nameless caller with 2 then 1, no caller with 2 then 1, then each caller form with
            // no history.
            val attempts = callers.flatMap { c ->
                (history.size downTo minOf(1, history.size)).map { c to it }
            } + callers.map { it to 0 }
            var sealed: ByteArray? = null
            for ((c, count) in attempts) {
                val json = JSONObject().put("id", id).put("t", type)
                    .put("h", JSONArray(history.take(count)))
                if (place != null) json.put("p", place)
                if (name != null) json.put("n", name)
                c?.number?.takeIf { it.isNotEmpty() }?.let { json.put("c", it) }
                c?.name?.takeIf { it.isNotEmpty() }?.let { json.put("m", it) }
                c?.sim?.let { json.put("s", it) }
                val plain = json.toString().toByteArray(Charsets.UTF_8)
                // An attempt is skipped when its plaintext plus 28 bytes exceeds 179; if every
                // attempt is too large, nothing is sent to that central.
                if (plain.size + 28 > 179) continue
                // Each attempt that fits is sealed with a fresh random 12-byte nonce.
                sealed = keys.seal(plain, Secure.bytes(12))
                break
            }
            val packet = sealed ?: continue
            val mtu = conn.mtu
            // A notification carries at most MTU minus the 3-byte ATT header, so at the default
            // MTU of 23 only packets of up to 20 bytes go out.
            if (packet.size > mtu - 3) {
                log("Bluetooth wake: not sent, the connection's MTU ($mtu) is too small for ${packet.size} bytes")
                continue
            }
            // The text is stored before the notification so that a TEXT read prompted by this wake
            // finds it; it replaces the text of any earlier wake.
            if (type == "sms") {
                // Sealed per connection; empty when there is no text for this iPhone.
                conn.text = textOf?.invoke(conn.iphone)?.let { keys.text(id, it) } ?: ByteArray(0)
            }
            val ok = runCatching {
                synchronized(lock) {
                    // From API 33 the value is passed with the call and a status code is returned;
                    // older versions set the characteristic's shared value, and the lock keeps
                    // another send from changing it in between.
                    if (Build.VERSION.SDK_INT >= 33) {
                        server.notifyCharacteristicChanged(conn.device, wakeChar, false, packet) ==
                            BluetoothStatusCodes.SUCCESS
                    } else {
                        wakeChar.value = packet
                        server.notifyCharacteristicChanged(conn.device, wakeChar, false)
                    }
                }
            }.getOrDefault(false)
            // Sent counts only notifications the stack accepted, not deliveries confirmed by the
            // central.
            if (ok) sent++ else log("Bluetooth wake: the notification was refused")
        }
        return sent
    }
}
