/*
 * Takes the yes/no answer from the notification's action broadcast, cancels notification 19 and
 * records the answer for the listener id carried in the intent. While BridgeService is running,
 * the answer is handed to its bridge executor; otherwise it is written into the "heard" entry of
 * the "bridge" preferences, but only if HeardCheck still reports that listener's check as open.
 */
package app.zenvavan.android.adb

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.content.edit
import app.zenvavan.android.BridgeService
import androidx.tracing.Trace
import app.zenvavan.android.HeardCheck
import java.security.SecureRandom

/** Carries the "I heard it" / "wasn't me" answer back out of the notification. */
class HeardReceiver : BroadcastReceiver() {
    /**
     * Any other action returns before the notification is touched.
     */
    override fun onReceive(context: Context, intent: Intent) {
        val heard = when (intent.action) {
            ACTION_YES -> true
            ACTION_NO -> false
            else -> return
        }
        // -1 marks a missing extra; such a broadcast still dismisses the notification but records
        // nothing.
        val listener = intent.getIntExtra(EXTRA_LISTENER, -1)

        // Dismiss the notification at once
        context.getSystemService(NotificationManager::class.java).cancel(19)
        if (listener < 0) return

        // While the service runs, the answer goes through its bridge executor
        BridgeService.instance?.let { service ->
            service.bridge.execute { service.answerHeard(listener, heard) }
        }
            ?: run {
                // With no running service, the state is read, changed and written back right here;
                // the edit extension applies the change asynchronously.
                val prefs = context.getSharedPreferences("bridge", Context.MODE_PRIVATE)
                SecureRandom()
                // parse receives null when no "heard" entry is stored yet.
                val state = Trace.parse(prefs.getString("heard", null))
                // Only a check that is still open takes the answer
                if (HeardCheck.open(state, listener)) {
                    prefs.edit {
                        putString(
                            "heard",
                            HeardCheck.answered(state, listener, heard).toJson()
                        )
                    }
                }
            }
    }

    companion object {
        const val ACTION_YES = "app.zenvavan.android.HEARD_YES"
        const val ACTION_NO = "app.zenvavan.android.HEARD_NO"
        /**
         * Senders must put the listener id under this key.
         */
        const val EXTRA_LISTENER = "method"
    }
}
