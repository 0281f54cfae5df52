/*
 * Makes executor threads by id: 0 names them bridge- plus the argument, 1 names them by the
 * argument at top priority, and others run each task through the service's runMixer.
 */
package app.zenvavan.android

import java.util.concurrent.ThreadFactory

// Names the worker threads; id picks the naming scheme.
class SerialThreadFactory(private val id: Int, private val argument: Any) : ThreadFactory {
  override fun newThread(r: Runnable): Thread? {
    when (id) {
      0 -> return Thread(r, "bridge-" + (argument as String))
      1 -> return Thread(r, argument as String).apply { priority = Thread.MAX_PRIORITY }
      else -> { val service = argument as BridgeService; return Thread({ service.runMixer(r) }, "group-mixer") }
    }
  }
}
