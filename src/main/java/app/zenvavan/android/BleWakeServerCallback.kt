/*
 * Answers GATT requests on behalf of the server, keeping per-device state in connections fetched
 * through server.conn. The conns map and prepared buffers are guarded by server.lock. Reading TEXT
 * or PSM and writing the CCCD require a proven connection, one whose nc is set. AUTH returns the
 * server nonce until then and an HMAC proof afterwards. Connecting or disconnecting restarts
 * advertising so its mode can follow whether a client is connected.
 */
package app.zenvavan.android

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService

import app.zenvavan.protocol.BleWake
import app.zenvavan.protocol.Secure

import java.io.ByteArrayOutputStream

// GATT status codes used below: 0 success, 2 read not permitted, 3 write not permitted, 7 invalid offset.
class BleWakeServerCallback(
	private val server: BleWakeServer,
)	: BluetoothGattServerCallback() {
	override fun onServiceAdded(status: Int, service: BluetoothGattService) {
		server.handler.post {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				// Only a successfully added service starts advertising and L2CAP listening; on
				// failure the status is just logged.
				server.startAdvertising()
				server.listenL2cap()
			} else {
				server.log("Bluetooth wake: the service could not be added ($status)")
			}
		}
	}

	override fun onConnectionStateChange(device: BluetoothDevice, status: Int, newState: Int) {
		// newState 0 is BluetoothProfile.STATE_DISCONNECTED, so the device's state is dropped and
		// it is no longer remembered as proven.
		if (newState == 0) {
			val conn = synchronized(server.lock) {
				server.conns.remove(device.address)
			}
			server.rememberProven(device.address, false)

			if (conn != null && conn.proven) {
				server.log("Bluetooth wake: " + (if (conn.other) "the other device (a key of its own)" else "the iPhone") + "'s Bluetooth connection ended")
			}
		}

		if (newState == 0 || newState == 2) {
			// 2 is STATE_CONNECTED; the 500 ms delayed restart lets advertising switch between the
			// strong and connected modes.
			server.handler.postDelayed(BleWakeServerTask(6, server), 500L)
		}
	}

	override fun onCharacteristicReadRequest(device: BluetoothDevice, requestId: Int, offset: Int, characteristic: BluetoothGattCharacteristic) {
		if (characteristic.uuid == BleWake.BOND) {
			val conn = server.conn(device)
			if (!conn.bonded) {
				conn.bonded = true
				server.log("Bluetooth wake: the iPhone is paired with this phone over Bluetooth")
				server.onBonded()
			}

			// The bond value is a single byte: offset 0 returns it, offset 1 returns an empty
			// tail, and any larger offset is invalid.
			if (offset > 1) {
				server.respond(device, requestId, 7, 0, null)
			} else {
				server.respond(device, requestId, 0, offset, if (offset == 0) byteArrayOf(1) else ByteArray(0))
			}
		} else if (characteristic.uuid == BleWake.TEXT) {
			val conn = server.conn(device)
			if (!conn.proven) {
				server.respond(device, requestId, 2, 0, null)
			} else {
				// The volatile field is read once, so the size check and the copy see the same
				// array.
				val text = conn.text
				// An offset equal to the size is allowed and returns an empty tail, e.g. size 10
				// at offset 10.
				if (offset > text.size) {
					server.respond(device, requestId, 7, 0, null)
				} else {
					server.respond(device, requestId, 0, offset, text.copyOfRange(offset, text.size))
				}
			}
		} else if (characteristic.uuid == BleWake.PSM) {
			if (!server.conn(device).proven) {
				server.respond(device, requestId, 2, 0, null)
			} else {
				// Little-endian PSM of the L2CAP socket
				val psm = byteArrayOf((server.psm and 0xff).toByte(), (server.psm shr 8 and 0xff).toByte())
				if (offset > psm.size) {
					server.respond(device, requestId, 7, 0, null)
				} else {
					server.respond(device, requestId, 0, offset, psm.copyOfRange(offset, psm.size))
				}
			}
		} else if (characteristic.uuid != BleWake.AUTH) {
			server.respond(device, requestId, 2, 0, null)
		} else {
			val conn = server.conn(device)
			val nc = conn.nc
			// Before the client's nonce arrives, the server nonce; afterwards the server's proof over both nonces.
			val proof: ByteArray = if (nc != null) {
				// The proof is the HMAC under authKey of S, nc and ns in that order. If nc is set
				// but keys is null, the server nonce is sent again.
				conn.keys?.let { Secure.hmac(it.authKey, BleWake.S + nc + conn.ns) } ?: conn.ns
			} else {
				conn.ns
			}

			if (offset > proof.size) {
				server.respond(device, requestId, 7, 0, null)
			} else {
				server.respond(device, requestId, 0, offset, proof.copyOfRange(offset, proof.size))
				// onProven runs only for a bonded, proven connection on an offset-0 read, 400 ms
				// after the response. Continuation reads at a nonzero offset don't repeat it.
				if (conn.bonded && conn.proven && offset == 0) {
					server.handler.postDelayed({ server.onProven(device, conn) }, 400L)
				}
			}
		}
	}

	override fun onCharacteristicWriteRequest(device: BluetoothDevice, requestId: Int, characteristic: BluetoothGattCharacteristic, preparedWrite: Boolean, responseNeeded: Boolean, offset: Int, value: ByteArray?) {
		val conn = server.conn(device)
		var ok = true
		val data = value ?: ByteArray(0)
		if (preparedWrite) {
			// Prepared data is capped at 512 bytes per characteristic, e.g. offset 500 with 20
			// bytes is refused.
			if (offset + data.size > 512) {
				ok = false
			} else {
				synchronized(server.lock) {
					val stream = conn.prepared.getOrPut(characteristic.uuid) { ByteArrayOutputStream() }

					// Chunks must come in order: each offset must equal the bytes already
					// buffered, so a chunk after 18 buffered bytes needs offset 18.
					if (offset != stream.size()) {
						ok = false
					} else {
						stream.write(data)
					}
				}
			}
		} else if (offset != 0) {
			ok = false
		} else {
			ok = server.write(conn, characteristic.uuid, data)
		}

		if (responseNeeded) {
			// A prepared write echoes its data back, as the ATT prepare-write response does.
			server.respond(device, requestId, if (ok) 0 else 3, offset, if (preparedWrite) data else null)
		}
	}

	override fun onDescriptorReadRequest(device: BluetoothDevice, requestId: Int, offset: Int, descriptor: BluetoothGattDescriptor) {
		if (descriptor.uuid != BleWake.CCCD) {
			server.respond(device, requestId, 2, 0, null)
		} else {
			val subscribed = synchronized(server.lock) {
				val conn = server.conns[device.address]
				conn != null && conn.subscribed
			}

			server.respond(device, requestId, 0, 0, if (subscribed) BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE else BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)
		}
	}

	override fun onDescriptorWriteRequest(device: BluetoothDevice, requestId: Int, descriptor: BluetoothGattDescriptor, preparedWrite: Boolean, responseNeeded: Boolean, offset: Int, value: ByteArray?) {
		val conn = server.conn(device)
		// Only a proven client may set the CCCD, and only with a direct, non-empty write. Bit 0 of
		// the first byte is the notification flag.
		val ok = descriptor.uuid == BleWake.CCCD && conn.proven && !preparedWrite && value != null && value.isNotEmpty()
		if (ok) {
			val enabled = (value!![0].toInt() and 1) != 0
			// fresh marks only an off-to-on change, so repeated enables do not call onListening
			// again.
			val fresh = enabled && !conn.subscribed
			if (enabled != conn.subscribed) {
				server.log("Bluetooth wake: " + (if (conn.other) "the other device (a key of its own)" else "the iPhone") + (if (enabled) " listens for wake-ups" else " stopped listening"))
			}

			conn.subscribed = enabled
			if (fresh) {
				server.onListening()
			}
		}

		if (responseNeeded) {
			server.respond(device, requestId, if (ok) 0 else 3, 0, null)
		}
	}

	override fun onExecuteWrite(device: BluetoothDevice, requestId: Int, execute: Boolean) {
		val conn = server.conn(device)
		val prepared = synchronized(server.lock) {
			// Buffers are copied and cleared under the lock, so the writes run outside it. A
			// cancelled execute (execute false) simply discards them.
			val list = conn.prepared.map { (uuid, stream) -> Pair(uuid, stream.toByteArray()) }
			conn.prepared.clear()
			list
		}

		// all stops at the first failing write, so later buffers are not applied.
		val ok = !execute || prepared.all { (uuid, data) -> server.write(conn, uuid, data) }

		server.respond(device, requestId, if (ok) 0 else 3, 0, null)
	}

	override fun onMtuChanged(device: BluetoothDevice, mtu: Int) {
		server.conn(device).mtu = mtu
	}
}
