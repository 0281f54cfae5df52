/*
 * Sends one USSD code on a subscription through the hidden telephony binder and reports a single
 * (code, message) result. send builds a ResultReceiver whose callbacks run on a shared background
 * HandlerThread, then invokes handleUssdRequest reflectively. A failed send, the receiver's reply
 * and a delayed timeout all pass through one run-once guard, so whichever comes first is delivered
 * and the rest are dropped.
 */
package app.zenvavan.android.engine

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Parcelable
import android.os.ResultReceiver
import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean

/**
 * USSD request without an interactive session, sent through the hidden
 * `ITelephony.handleUssdRequest(subId, code, cb)`; the answer comes back to a [ResultReceiver].
 *
 * Result codes:
 *   100 = success, -1 = a USSD menu is open, -2 = USSD unavailable,
 *  -100 = not sent (failed), -101 = no reply within the timeout.
 *
 * The reply bundle holds `USSD_RESPONSE`, whose text is read reflectively through
 * `getReturnMessage()`.
 */
object UssdRequest {
    private const val TAG = "ZenvavanUssd"
    private const val USSD_RESPONSE = "USSD_RESPONSE"

    const val SUCCESS = 100
    const val MENU = -1
    const val UNAVAILABLE = -2
    const val NOT_SENT = -100
    const val TIMEOUT = -101

    /**
     * The thread is created and started on first use and never quit, so all requests share one
     * looper for replies and timeouts.
     */
    private val thread by lazy { HandlerThread("ussd").apply { start() } }

    /**
     * Send [request] (a dialable USSD code) on [subId] and deliver `(resultCode, message)`
     * exactly once — the receiver's result, [NOT_SENT] if sending failed, or
     * [TIMEOUT] if nothing arrives within [timeoutMs].
     */
    fun send(subId: Int, request: String, timeoutMs: Long, done: (Int, String?) -> Unit) {
        val fired = AtomicBoolean(false)
        fun finish(code: Int, message: String?) {
            if (fired.compareAndSet(false, true)) done(code, message)
        }

        val handler = Handler(thread.looper)
        val receiver = object : ResultReceiver(handler) {
            override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
                val message = runCatching {
                    // The class loader is set before reading so the bundle can unparcel the hidden
                    // response type; any failure here leaves the message null while the code is
                    // still delivered.
                    resultData?.classLoader = UssdRequest::class.java.classLoader
                    resultData?.getParcelable<Parcelable>(USSD_RESPONSE)
                        ?.let { ShellEnv.invokeHidden(it, "getReturnMessage")?.toString() }
                }.getOrNull()
                finish(resultCode, message)
            }
        }
        runCatching {
            val binder = Class.forName("android.os.ServiceManager")
                .getMethod("getService", String::class.java)
                .invoke(null, Context.TELEPHONY_SERVICE) as IBinder
            val iTelephony = Class.forName("com.android.internal.telephony.ITelephony\$Stub")
                .getMethod("asInterface", IBinder::class.java)
                .invoke(null, binder)
                ?: error("no ITelephony")
            ShellEnv.invokeHidden(iTelephony, "handleUssdRequest", subId, request, receiver)
        }.onFailure {
            Log.w(TAG, "USSD request failed: $it")
            finish(NOT_SENT, null)
        }
        // The timeout is posted even after an early reply or a failure, and then finds the guard
        // already set. For example, with timeoutMs 10000, a reply at 3 s is delivered and the
        // timeout at 10 s does nothing.
        handler.postDelayed({ finish(TIMEOUT, null) }, timeoutMs)
    }
}
