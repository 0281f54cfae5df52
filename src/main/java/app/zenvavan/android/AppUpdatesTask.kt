/*
 * Runs one of the background update checks chosen by kind: throttled to six hours (0) or ten
 * minutes (any other kind).
 */
package app.zenvavan.android

import android.content.Context

// Background work items; kind selects what runs.
class AppUpdatesTask(
    private val context: Context,
    private val kind: Int,
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                // runCatching stops exceptions from checkNow, such as a failing notification, from
                // reaching the running thread.
                runCatching {
                    AppUpdates.checkNow(context, 6 * 60 * 60 * 1000L)
                }
            }
            else -> {
                runCatching {
                    AppUpdates.checkNow(context, 10 * 60 * 1000L)
                }
            }
        }
    }
}
