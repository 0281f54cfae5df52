/*
 * Wrappers that set the running thread's priority and then run a task; the priority stays on that
 * thread afterwards.
 */
package app.zenvavan.android

import android.os.Process

// Runs the task at urgent-audio priority; goes on at the current priority if it cannot be raised.
class PriorityRunnable(service: BridgeService, private val r: Runnable) : Runnable {
    override fun run() { runCatching { Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO) }; r.run() }
}

// Runs the task at background priority.
class BackgroundPriorityRunnable(private val r: Runnable) : Runnable {
    /**
     * Here a failure to set the priority is not caught, so the task does not run.
     */
    override fun run() { Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND); r.run() }
}
