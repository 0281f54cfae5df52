/*
 * One worker thread that runs submitted tasks in order. A task that throws is handed to onError
 * with the worker's name, so one failure neither kills the thread nor stops later tasks.
 */
package app.zenvavan.android

import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException

class Serial(val name: String, val onError: (String, Throwable) -> Unit) : Executor {
    private val worker: ExecutorService = Executors.newSingleThreadExecutor(SerialThreadFactory(0, name))

    /** Queues [command]; once the worker has been shut down, with its service, the task is dropped. */
    override fun execute(command: Runnable) {
        try {
            worker.execute(SerialRunnable(0, command, this))
        } catch (_: RejectedExecutionException) {
        }
    }

    /** Stops taking tasks and interrupts the one running. */
    fun shutdown() {
        worker.shutdownNow()
    }
}
