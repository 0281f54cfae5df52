/*
 * Runs one of several background jobs chosen by kind: update checks throttled to six hours or ten
 * minutes, or a profile write through androidx.profileinstaller.
 */
package app.zenvavan.android

import android.content.Context

import androidx.profileinstaller.Encoding

import java.util.concurrent.Executor
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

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
            1 -> {
                // Kind 1 only passes kind 2 to a new single-thread pool, so the profile write runs
                // off the calling thread.
                ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS, LinkedBlockingQueue())
                    .execute(AppUpdatesTask(context, 2))
            }
            2 -> {
                Encoding.writeProfile(
                    context,
                    Executor(Runnable::run),
                    Encoding.EMPTY_DIAGNOSTICS,
                    false,
                )
            }
            else -> {
                runCatching {
                    AppUpdates.checkNow(context, 10 * 60 * 1000L)
                }
            }
        }
    }
}
