/*
 * Holds the state of one GATT client: its nonce and keys, pairing, role and subscription flags,
 * the negotiated MTU, prepared-write buffers and the text it may read.
 */
package app.zenvavan.android

import android.bluetooth.BluetoothDevice

import app.zenvavan.protocol.BleWake
import app.zenvavan.protocol.Secure

import java.io.ByteArrayOutputStream
import java.util.UUID

class BleWakeServerConn(
	val device: BluetoothDevice,
) {
	var nc: ByteArray? = null
	var keys: BleWake? = null
	var bonded: Boolean = false
	var other: Boolean = false
	var iphone: String? = null

	/**
	 * A fresh random 16-byte server nonce is made for each connection object.
	 */
	val ns: ByteArray = Secure.bytes(16)
	var subscribed: Boolean = false

	/**
	 * 23 is the default BLE ATT MTU, used until onMtuChanged reports a new value.
	 */
	var mtu: Int = 23
	val prepared: HashMap<UUID, ByteArrayOutputStream> = HashMap()

	@Volatile
	var text: ByteArray = ByteArray(0)

	/** The client has sent its nonce. */
	val proven: Boolean
		get() = nc != null
}
