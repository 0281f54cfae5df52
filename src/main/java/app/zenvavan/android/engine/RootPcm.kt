/*
 * Talks to a root helper process over two pipe fds handed down in environment variables. Commands
 * go out as framed bytes, while a daemon thread reads the helper's text lines, keeps the hello and
 * the latest stats line, and queues every other line as a reply. Commands run one at a time under
 * a lock: each clears stale replies, sends its frame, then waits for a line with its expected
 * prefix or "err ". Audio writes share the output lock but never read replies. Once the pipe ends
 * or a send fails, alive turns false and later calls return at once.
 */
package app.zenvavan.android.engine

import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.system.Os
import android.util.Log
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * The channel to a root helper process, over two inherited pipe fds.
 *
 * The protocol: a one byte tag, a 4 byte little endian length, then the
 * payload. The helper answers in text lines: "ready <version>" once at start,
 * "stats ..." lines on its own, and one reply per command except writes.
 */
class RootPcm private constructor(
  private val out: FileOutputStream,
  stream: FileInputStream,
) {
  /**
   * Replies to commands. When the helper dies, [GONE] is queued so that
   * whatever still waits returns right away instead of at its timeout.
   */
  private val replies = LinkedBlockingQueue<String>()

  /**
   * Reused across writes at two bytes per sample and reallocated only when a block of another
   * length arrives, e.g. 480 samples need 960 bytes.
   */
  private var buffer = ByteArray(0)

  /**
   * Cleared by the reader thread at end of stream or by a failed send, and never set true again,
   * so a dead channel stays dead.
   */
  @Volatile var alive = true
    private set

  init {
    Thread({
      // Any read error is swallowed here, so the cleanup below always runs.
      runCatching {
        InputStreamReader(stream, Charsets.UTF_8).buffered().forEachLine { answer ->
          when {
            answer.startsWith("ready") -> hello = answer
            answer.startsWith("stats") -> lastStats = answer
            else -> replies.offer(answer)
          }
        }
      }
      alive = false
      // This wakes an ask blocked in poll, and since it starts with "err " it is returned as that
      // ask's reply.
      replies.offer(GONE)
      Log.w(TAG, "root helper gone")
    }, "root-replies").apply { isDaemon = true }.start()
  }

  /** Serializes the asks on the one channel. */
  private val asking = Any()

  /** The helper's first line: "ready <version>". */
  @Volatile var hello: String? = null
    private set

  /** The helper's last "stats" line. */
  @Volatile var lastStats: String? = null
    private set

  /** The version named in the hello, zero when it names none. */
  val version: Int
    get() = hello?.removePrefix("ready")?.trim()?.toIntOrNull() ?: 0

  /** "ok" or an "err" reply. */
  fun open(inputRate: Int): String {
    // The rate goes out as 4 little endian bytes, and the reply must start with "ok".
    val body = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN)
      .putInt(inputRate).array()
    return ask('O', body, OPEN_TIMEOUT_MS, "ok")
  }

  /** "probe ..." or an "err" reply. */
  fun probe(): String = ask('P', ByteArray(0), PROBE_TIMEOUT_MS, "probe")

  /** Version two and up; the timeout grows with the requested frames. */
  fun level(floorFrames: Int): String {
    // Old helpers are not asked; the refusal has the same "err " form as a helper reply.
    if (version < 2) return "err root helper ${version.toString()} has no level"
    val body = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN)
      .putInt(floorFrames).array()
    // The wait is 3000 ms plus one ms per requested frame, e.g. 480 frames gives 3480 ms.
    return ask('L', body, LEVEL_EXTRA_MS + floorFrames, "level ")
  }

  /** Version two and up. */
  fun dump(): String {
    if (version < 2) return "err root helper $version has no dump"
    return ask('D', ByteArray(0), 3000, "dump ")
  }

  /** Version two and up. */
  fun mic(live: Boolean): String {
    if (version < 2) return "err root helper $version has no microphone"
    // The payload is one byte: 1 for live, 0 otherwise.
    return ask('M', byteArrayOf(if (live) 1 else 0), MIC_TIMEOUT_MS, "mic ")
  }

  fun close(): String = ask('C', ByteArray(0), CLOSE_TIMEOUT_MS, "closed")

  /**
   * Sends a block of 16 bit samples as little endian bytes. Gets no reply.
   * False when the helper is gone.
   */
  fun write(pcm: ShortArray): Boolean {
    if (!alive) return false
    if (buffer.size != pcm.size * 2) buffer = ByteArray(pcm.size * 2)
    for (i in pcm.indices) {
      val v = pcm[i].toInt()
      // Low byte first, then the high byte, e.g. -2 (0xFFFE) becomes FE FF.
      buffer[i * 2] = v.toByte()
      buffer[i * 2 + 1] = (v shr 8).toByte()
    }
    return try {
      send('W', buffer)
      true
    } catch (_: IOException) {
      // Marks the channel dead, so later asks return GONE without sending.
      alive = false
      false
    }
  }

  private fun send(tag: Char, payload: ByteArray, off: Int = 0, len: Int = payload.size) {
    // Locking the stream keeps each header next to its payload when a write and an ask send at
    // once.
    synchronized(out) {
      // The header is the tag as one byte, then len as 4 little endian bytes, 5 bytes in all.
      val header = ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN)
        .put(tag.code.toByte()).putInt(len).array()
      out.write(header)
      if (len > 0) out.write(payload, off, len)
      out.flush()
    }
  }

  /** One command out, then the first reply that starts with [ok] or "err ". */
  private fun ask(tag: Char, payload: ByteArray, firstMs: Long, ok: String): String =
    synchronized(asking) {
      askNow(tag, payload, firstMs, ok)
    }

  private fun askNow(tag: Char, payload: ByteArray, firstMs: Long, ok: String): String {
    if (!alive) return GONE
    // Drop replies left over from earlier commands.
    replies.clear()
    try {
      send(tag, payload)
    } catch (e: IOException) {
      alive = false
      return "$GONE ($e)"
    }
    // One deadline covers the whole wait, so skipped lines with other prefixes don't extend it.
    val deadline = SystemClock.uptimeMillis() + firstMs
    while (true) {
      val left = deadline - SystemClock.uptimeMillis()
      val answer = if (left > 0) {
        replies.poll(left, TimeUnit.MILLISECONDS)
      } else null
      // Null means the deadline passed with nothing queued.
      if (answer == null) return "err no answer from the root helper"
      // Lines with any other prefix are dropped and the wait goes on.
      if (answer.startsWith(ok) || answer.startsWith("err ")) return answer
    }
  }

  companion object {
    private const val CLOSE_TIMEOUT_MS = 2000L
    private const val OPEN_TIMEOUT_MS = 4000L
    private const val LEVEL_EXTRA_MS = 3000L
    private const val MIC_TIMEOUT_MS = 3000L
    private const val PROBE_TIMEOUT_MS = 3000L

    /** The env variables holding the helper's pipe fds. */
    const val ENV_WRITE = "ZENVAVAN_ROOT_W"
    const val ENV_READ = "ZENVAVAN_ROOT_R"

    private const val TAG = "ZenvavanEngine"
    private const val GONE = "err root helper gone"

    /** True when the fd is a pipe. */
    private fun isPipe(fd: Int): Boolean = runCatching {
      // A pipe's link reads "pipe:" followed by its inode; any readlink error counts as no pipe.
      Os.readlink("/proc/self/fd/$fd").startsWith("pipe:")
    }.getOrDefault(false)

    /** The channel to the helper when both env variables name pipes, else null. */
    val instance: RootPcm? by lazy {
      val w = System.getenv(ENV_WRITE)?.toIntOrNull()
      val r = System.getenv(ENV_READ)?.toIntOrNull()
      // A missing or non-numeric variable leaves the app without a helper.
      if (w == null || r == null) null
      else if (!isPipe(w) || !isPipe(r)) {
        // Numbers that are no pipes are not adopted.
        Log.w(TAG, "root helper variables set, but no pipes behind them")
        null
      } else runCatching {
        // The streams take ownership of the fds and close them when they are closed.
        RootPcm(
          out = ParcelFileDescriptor.AutoCloseOutputStream(ParcelFileDescriptor.adoptFd(w)),
          stream = ParcelFileDescriptor.AutoCloseInputStream(ParcelFileDescriptor.adoptFd(r)),
        ).also {
          // Polls every 20 ms for up to one second for the hello, so that version is known before
          // the first versioned call; a helper that stays silent still yields a channel, with
          // version 0.
          val deadline = SystemClock.uptimeMillis() + 1_000
          while (it.hello == null && it.alive &&
            SystemClock.uptimeMillis() < deadline
          ) SystemClock.sleep(20)
          // The hello names the helper's version.
          Log.i(TAG, "root helper: ${it.hello ?: "no hello"}")
        }
      }.onFailure { Log.w(TAG, "root helper pipes unusable: $it") }.getOrNull()
    }
  }
}
