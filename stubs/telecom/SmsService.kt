/*
 * Stand-in for Android's SMS service ("isms"), which Robolectric does not register: SmsManager asks
 * it which subscription sends texts before it splits one (divideMessage), so without it no text
 * can go out. Robolectric's ShadowSmsManager records what is then sent.
 */
package stubs.telecom

import android.os.Binder
import android.os.IBinder
import com.android.internal.telephony.ISms
import org.robolectric.shadows.ShadowServiceManager

object SmsService {
    /** Registers the service, with [subscription] as the one that sends texts. */
    fun install(subscription: Int = 1) = ShadowServiceManager.addBinderService("isms", ISms::class.java, object : ISms.Default() {
        private val binder = Binder()
        override fun getPreferredSmsSubscription(): Int = subscription
        override fun asBinder(): IBinder = binder
    })
}
