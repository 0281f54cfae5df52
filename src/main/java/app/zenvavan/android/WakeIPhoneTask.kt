/*
 * Callback pushes through RingPush.send while a ticker task polls the ring every 300 ms.
 * Afterwards it adds the try count to a stored total, counts exactly one outcome bucket in
 * wakeStats, and hands a sent reply or an ApiException refusal to its handlers. Sms makes one
 * wakeIPhoneSend call with no time limit and no cancel handle, then reports the result or the
 * refusal through BridgeService's static helpers. Both are Runnables, so the caller decides the
 * thread.
 */
package app.zenvavan.android

import app.zenvavan.android.data.ApiException
import app.zenvavan.android.data.PushCancel
import app.zenvavan.protocol.RingPush
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import org.json.JSONObject

// Sends a wake to the iPhone. Callback pushes while the ring lasts and counts
// how the push went; Sms sends once and counts the result.
sealed class WakeIPhoneTask : Runnable {
    class Callback(
        private val service: BridgeService,
        private val app: String,
        private val id: String,
        private val address: String,
        private val destination: String,
        private val phone: IPhones.Phone,
        private val kind: String,
        private val to: String,
        private val hi: Boolean,
        private val cause: String,
        private val images: List<String?>,
        private val mode: String,
        private val pushAt: Long,
    ) : WakeIPhoneTask() {
        override fun run() {
            val tag = "$app ${id.takeLast(5)}: $address $destination"
            // poll is shared by the ticker task and the active check, so the ring check and the
            // sender read the same ring state.
            val poll = WakeIPhoneCheck(service, id, phone)
            val extras = BridgeDeviceFunction(service, kind, id, to, hi, cause, images, mode)
            val stats = WakeIPhoneSent(service, app, id, address, destination, pushAt, kind, phone)
            val refused = WakeIPhoneRefused(service, phone, kind, app, id, address, destination)
            // One PushCancel is shared by the ticker task, the active check and the send, so all of
            // them work with the same cancel handle.
            val refusal = PushCancel()
            val ended = Ref.BooleanRef()
            // The ticker is scheduled before the send begins, so the ring is checked every 300 ms
            // for the whole life of the push. Once the ring no longer matters, the push is
            // cancelled, cutting a request under way.
            val ticker = service.ticker.scheduleWithFixedDelay(
                {
                    if (!ended.element && poll() != true) {
                        ended.element = true
                        refusal.cancel()
                    }
                },
                300, 300, TimeUnit.MILLISECONDS,
            )
            val r = try {
                // Only a failure without an answer (no network) is tried again; an answer with an
                // error is a refusal.
                RingPush.send(
                    { !refusal.cancelled && poll() == true },
                    { it is ApiException && it.code == null },
                    block = { extras(refusal) },
                )
            } finally {
                // Cancelling in finally stops the ticker even when send throws. Passing false lets
                // a tick that is already running finish instead of interrupting it.
                ticker.cancel(false)
            }
            val elapsed = r.ms
            val tries = r.tries
            // Adds this ring's tries to the stored push total.
            val wakeStats = service.wakeStats
            // The lock makes the read, add and write of push_tries one step, so two rings
            // finishing together cannot lose each other's tries. A ring with zero tries leaves the
            // total untouched.
            synchronized(wakeStats) {
                if (tries > 0) {
                    wakeStats.since()
                    val prefs = wakeStats.prefs
                    prefs.edit().putLong("push_tries", prefs.getLong("push_tries", 0L) + tries).apply()
                }
            }
            when (r.outcome) {
                RingPush.Outcome.FAILED -> {
                    service.wakeStats.count("push_failed")
                    // elapsed / 1000 truncates, so a 2,900 ms failure is logged as 2 s.
                    BridgeService.log("$tag: push FAILED, no internet for ${elapsed / 1000} s ($tries tries)")
                }
                RingPush.Outcome.DROPPED -> {
                    // Zero tries means the ring ended before any push was attempted. That is
                    // counted as not needed rather than dropped.
                    if (tries == 0) {
                        service.wakeStats.count("push_not_needed")
                        BridgeService.log("$tag: not pushed, no longer ringing")
                    } else {
                        service.wakeStats.count("push_dropped")
                        BridgeService.log(
                            "$tag: not pushed, no internet until the ring ended " +
                                "($tries tries in ${elapsed / 1000} s)",
                        )
                    }
                }
                RingPush.Outcome.SENT -> {
                    // When the id parses as a time in ms at most 10 min ago, the
                    // lag counts from it; otherwise the push's own time is used.
                    val lag = id.toLongOrNull()
                        ?.let { System.currentTimeMillis() - it }
                        ?.takeIf { it in 0L..600_000L }
                        ?: elapsed
                    // The buckets are checked from smallest up. For example, a lag of 3,500 ms
                    // fails the 2,000 test and passes the 4,000 test, so push_ok_4s is counted. A
                    // lag of exactly 8,000 ms lands in push_ok_late.
                    service.wakeStats.count(
                        when {
                            lag < 2_000 -> "push_ok_2s"
                            lag < 4_000 -> "push_ok_4s"
                            lag < 8_000 -> "push_ok_8s"
                            else -> "push_ok_late"
                        },
                    )
                    // Only pushes that needed retries are logged; a first-try success is counted
                    // but stays quiet.
                    if (tries > 1) BridgeService.log("$tag: the push got through at try $tries")
                    (r.value as JSONObject?)?.let { stats.invoke(it) }
                }
                // Every refusal is counted, but only an ApiException error reaches the refused
                // handler. Any other error type is just counted.
                RingPush.Outcome.REFUSED -> {
                    service.wakeStats.count("push_refused")
                    (r.error as? ApiException)?.let { refused.invoke(it) }
                }
            }
        }
    }
    class Sms(
        private val kind: String,
        private val service: BridgeService,
        private val id: String,
        private val to: String,
        private val hi: Boolean,
        private val cause: String,
        private val images: List<String?>,
        private val mode: String,
        private val app: String,
        private val address: String,
        private val destination: String,
        private val pushAt: Long,
        private val phone: IPhones.Phone,
    ) : WakeIPhoneTask() {
        override fun run() {
            try {
                // Unlike the Callback path, null is passed for both the time limit and the cancel
                // handle.
                val r = BridgeService.wakeIPhoneSend(
                    service, kind, id, to, hi, cause, images, mode, null, System::currentTimeMillis, null,
                )
                BridgeService.wakeIPhoneSent(service, app, id, address, destination, pushAt, kind, phone, r)
                // The text counters are kept only for kind "sms". Other kinds send and report
                // without being counted.
                if (kind == "sms") service.wakeStats.count("text_ok")
            } catch (e: ApiException) {
                // Only an ApiException is caught and reported as a refusal. Any other exception
                // escapes run.
                BridgeService.wakeIPhoneRefused(service, phone, kind, app, id, address, destination, e)
                if (kind == "sms") service.wakeStats.count("text_failed")
            }
        }
    }
}
