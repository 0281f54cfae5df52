/*
 * The notifications of the engine's setup, on the "pairing" channel: the pairing code entry (a
 * reply field that hands the code to BridgeService with the PAIR action, as Trace.pair does from
 * the app), the pairing progress (id 7), and the notices that tell how to keep call audio working
 * (each under its own id, opening Settings when tapped).
 */
package app.zenvavan.android.adb

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.RemoteInput
import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.annotation.StringRes
import app.zenvavan.android.BridgeService
import app.zenvavan.android.global.R

object PairingNotifier {
    const val CHANNEL = "pairing"
    const val ACTION_PAIR = "app.zenvavan.android.PAIR"
    /** The reply field's key; Trace.pair puts the code under the same name. */
    const val KEY_CODE = "code"
    private const val ID_PAIRING = 7
    private const val ID_FINISH = 18

    /** How the user finishes an update that the old engine keeps from taking effect. */
    enum class FinishUpdate(@StringRes val text: Int) {
        RESTART(R.string.finish_update_restart),
        PAIR(R.string.finish_update_pair),
    }

    /** Makes the channel; the code entry needs it to pop up over Settings. */
    fun channel(context: Context) {
        context.getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL, context.getString(R.string.pairing_channel), NotificationManager.IMPORTANCE_HIGH)
        )
    }

    /** Wireless debugging's own page in Settings. */
    fun developerSettings(): Intent = Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS)
        .putExtra(":settings:fragment_args_key", "toggle_adb_wireless")
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /** Asks for the six-digit code that Settings shows under "Pair device with pairing code". */
    fun showCodeEntry(context: Context, failed: Boolean = false, noDialog: Boolean = false) {
        channel(context)
        val reply = PendingIntent.getForegroundService(
            context, 0,
            Intent(context, BridgeService::class.java).setAction(ACTION_PAIR),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
        )
        val input = RemoteInput.Builder(KEY_CODE).setLabel(context.getString(R.string.adb_pairing_code_label)).build()
        val action = Notification.Action.Builder(null, context.getString(R.string.adb_pairing_enter), reply)
            .addRemoteInput(input).build()
        val text = when {
            noDialog -> R.string.adb_pairing_no_dialog
            failed -> R.string.adb_pairing_wrong
            else -> R.string.adb_pairing_text
        }
        post(context, ID_PAIRING, Notification.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.logo_mark)
            .setContentTitle(context.getString(R.string.adb_pairing_title))
            .setContentText(context.getString(text))
            .setStyle(Notification.BigTextStyle().bigText(context.getString(text)))
            .addAction(action)
            .setContentIntent(PendingIntent.getActivity(context, 1, developerSettings(), PendingIntent.FLAG_IMMUTABLE))
            .setOnlyAlertOnce(false)
            .build())
    }

    /** The pairing's progress in place of the code entry; with autoCancel false it shows as ongoing. */
    fun showStatus(context: Context, @StringRes res: Int, autoCancel: Boolean) {
        channel(context)
        post(context, ID_PAIRING, Notification.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.logo_mark)
            .setContentTitle(context.getString(R.string.adb_pairing_title))
            .setContentText(context.getString(res))
            .setAutoCancel(autoCancel)
            .setOngoing(!autoCancel)
            .apply { if (!autoCancel) setProgress(0, 0, true) }
            .build())
    }

    /** A notice under [id]; tapping it opens [intent] when there is one. */
    fun notice(context: Context, @StringRes title: Int, @StringRes text: Int, intent: Intent?, id: Int) {
        channel(context)
        val body = context.getString(text)
        post(context, id, Notification.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.logo_mark)
            .setContentTitle(context.getString(title))
            .setContentText(body)
            .setStyle(Notification.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .apply { if (intent != null) setContentIntent(PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_IMMUTABLE)) }
            .build())
    }

    /** The notice that an old engine still runs and how to let this build's take over. */
    fun finishUpdate(context: Context, how: FinishUpdate) =
        notice(context, R.string.finish_update_title, how.text, if (how == FinishUpdate.PAIR) developerSettings() else null, ID_FINISH)

    private fun post(context: Context, id: Int, notification: Notification) {
        // Without the notification permission there is nothing to show; the app's screens say the same.
        runCatching { context.getSystemService(NotificationManager::class.java).notify(id, notification) }
    }
}
