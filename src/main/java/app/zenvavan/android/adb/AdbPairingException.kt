package app.zenvavan.android.adb

/** Pairing with wireless debugging failed; the message says why ("wrong pairing code", ...). */
class AdbPairingException(message: String) : Exception(message)
