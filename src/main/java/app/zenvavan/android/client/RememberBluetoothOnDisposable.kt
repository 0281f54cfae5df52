/*
 * A plain function that reads the adapter state once per call, with no caching and no listening
 * for later changes.
 */
package app.zenvavan.android.client

// Whether Bluetooth is currently on (true when it can't be determined, e.g. missing service or a failing call).
internal fun rememberBluetoothOnNow(context: android.content.Context): Boolean = runCatching {
	context.getSystemService(android.bluetooth.BluetoothManager::class.java)?.adapter?.isEnabled
}.getOrNull() ?: true
