/*
 * Packs many unrelated zero-argument actions into one Function0, and the case id picks the branch
 * when invoke runs. The single captured value is cast to whatever type that branch expects, so an
 * id paired with the wrong kind of value throws ClassCastException. Branches read a file, run a
 * function, poll a channel, pass geometry or text through, send a text-classification action,
 * turn voicemail messages into JSON and read the stored devices.
 * Nothing is stored beyond the id and the captured value, so each call works only on what was
 * captured.
 */
package app.zenvavan.android

import android.app.ActivityOptions
import android.app.PendingIntent
import android.app.RemoteAction
import android.os.Build
import android.util.Log
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.IntRect
import app.zenvavan.android.ai.VoicemailMessage
import kotlinx.coroutines.channels.Channel
import org.json.JSONArray
import java.io.File

// Each id selects one of the deferred actions bundled into this class; the captured value depends on the id.
class BridgeServiceLambda82(
    @JvmField val classId: Int,
    @JvmField val captured: Any?,
) : Function0<Any?> {
    /**
     * The BridgeService argument is not kept. Only the file is stored, and id 0 makes invoke read
     * it.
     */
    constructor(service: BridgeService, previous: File?) : this(0, previous)

    override fun invoke(): Any? = when (classId) {
        0 -> {
            val file = captured as File?
            // Missing or unreadable files yield null
            runCatching { file?.takeIf { it.exists() }?.readText() }.getOrNull()
        }
        3 -> {
            (captured as Function0<*>).invoke()
            Unit
        }
        // Does not suspend. Gives null when the channel is empty or closed.
        4 -> (captured as Channel<*>).tryReceive().getOrNull()
        6 -> captured as Rect
        8 -> captured as AnnotatedString
        11 -> (captured as IntRect).topLeft
        14 -> {
            val actionIntent = (captured as RemoteAction).actionIntent
            // On API 34 and above, the intent is sent with options that allow a background
            // activity start, and a cancelled intent is only logged. Below 34, it is sent without
            // options, so CanceledException reaches the caller.
            if (Build.VERSION.SDK_INT >= 34) {
                try {
                    actionIntent.send(
                        ActivityOptions.makeBasic()
                            .setPendingIntentBackgroundActivityStartMode(ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED)
                            .toBundle()
                    )
                } catch (e: PendingIntent.CanceledException) {
                    Log.e("TextClassification", "error sending pendingIntent: $actionIntent error: $e")
                }
            } else {
                actionIntent.send()
            }
            Unit
        }
        28 -> {
            @Suppress("UNCHECKED_CAST")
            val messages = captured as List<VoicemailMessage>
            // Each message becomes a JSON value through toJson, in list order.
            JSONArray(messages.map { it.toJson() })
        }
        // Ids 1, 2, 5, 7, 9, 10, 12, 13 and 15 to 27 were copies of Compose and AndroidX internals
        // (overscroll, scrolling, text fields, context menus, ripples, recomposer, saved state).
        else -> (captured as Prefs).prefs.getString("devices", null)
    }
}
