// @imports
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.IBinder
import android.os.Process
import android.util.Log
import app.zenvavan.android.global.R
import app.zenvavan.android.ui.AppState
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
// @instance
  /** The bridge preferences, shared with the activity; set in onCreate. */
  lateinit var prefs: Prefs

  // The service's workers. The service state belongs to bridge: most work runs there, one task at
  // a time, in order. The others keep slow work (I/O, ADB, contacts sync, AI, activity queries,
  // exports) off it.
  val bridge = Serial("main") { name, t -> taskFailed(name, t) }
  val io = Serial("io") { name, t -> taskFailed(name, t) }
  val adb = Serial("adb") { name, t -> taskFailed(name, t) }
  val sync = Serial("sync") { name, t -> taskFailed(name, t) }
  val aiRuns = Serial("ai") { name, t -> taskFailed(name, t) }
  val activityRuns = Serial("activity") { name, t -> taskFailed(name, t) }
  val exportRuns = Serial("export") { name, t -> taskFailed(name, t) }
  val ticker: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor(SerialThreadFactory(0, "ticker"))

  /** Whether the app's UI is in front, and when it last left; set through setAppVisible. */
  var appOpen = false
  var appLeftAt = 0L

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onCreate() {
    super.onCreate()
    prefs = Prefs(this)
    instance = this
    startForeground(NOTIFICATION_ID, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
    log("Bridge started")
    logMissingPermissions()
    ticker.scheduleWithFixedDelay(BridgeServiceExternalSyntheticLambda26(this, 25), 5, 60, TimeUnit.SECONDS)
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

  override fun onDestroy() {
    instance = null
    ticker.shutdownNow()
    for (s in listOf(bridge, io, adb, sync, aiRuns, activityRuns, exportRuns)) s.shutdown()
    log("Bridge stopped")
    super.onDestroy()
  }

  /** The ongoing notification: how many devices are connected now. */
  private fun notification(): Notification {
    val nm = getSystemService(NotificationManager::class.java)
    nm.createNotificationChannel(
      NotificationChannel(CHANNEL_ID, getString(R.string.service_channel), NotificationManager.IMPORTANCE_LOW)
    )
    val open = PendingIntent.getActivity(
      this, 0, Intent(this, AppActivity::class.java), PendingIntent.FLAG_IMMUTABLE
    )
    return Notification.Builder(this, CHANNEL_ID)
      .setSmallIcon(R.drawable.logo_mark)
      .setContentTitle(getString(R.string.service_title))
      .setContentText(getString(R.string.service_text, peers.size))
      .setContentIntent(open)
      .setOngoing(true)
      .build()
  }

  fun refreshNotification() {
    getSystemService(NotificationManager::class.java).notify(NOTIFICATION_ID, notification())
  }

  fun setAppVisible(visible: Boolean) = BridgeServiceLambda98(this, visible, 2).run()

  fun granted(permission: String): Boolean = checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

  /** Logs the runtime permissions the app asks for that are not granted. */
  fun logMissingPermissions() {
    val missing = (AppState.REQUIRED + AppState.OPTIONAL).filterNot(::granted)
    if (missing.isNotEmpty()) log("Not granted: " + missing.joinToString(", ") { it.substringAfterLast('.') })
  }

  /** Runs block on the AI worker, with the AI calls it makes counted for title. */
  fun aiRunsAs(title: String, block: () -> Unit) = aiRuns.execute(SerialRunnable(6, title, block))

  /** Runs the group mixer's loop at audio priority. */
  fun runMixer(r: Runnable) {
    Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)
    try {
      r.run()
    } catch (_: InterruptedException) {
    } catch (t: Throwable) {
      taskFailed("group-mixer", t)
    }
  }

  /** Runs block on executor for a dashboard request and waits for it; null on failure or after 10 s. */
  fun <T> dashOn(executor: Executor, block: () -> T): T? {
    val future = java.util.concurrent.CompletableFuture<T>()
    executor.execute { future.complete(block()) }
    return runCatching { future.get(10, TimeUnit.SECONDS) }.getOrNull()
  }

  /** A store's load and save functions over the file name in the app's files folder. */
  fun jsonFile(name: String): Pair<() -> String?, (String) -> Unit> {
    val file = File(filesDir, name)
    return Pair({ if (file.exists()) file.readText() else null }, { text: String -> file.writeText(text) })
  }
// @static
    const val NOTIFICATION_ID = 1
    const val CHANNEL_ID = "bridge"

    /** The running service, or null while it is stopped. */
    @Volatile
    var instance: BridgeService? = null

    /** The newest log lines, oldest first; guarded by itself. */
    val LOG = ArrayDeque<String>()

    /** The newest diagnostics reports from the engine, oldest first; guarded by itself. */
    val DIAG = ArrayDeque<JSONObject>()

    private val time = SimpleDateFormat("HH:mm:ss", Locale.US)

    fun log(text: String) {
      Log.i("Zenvavan", text)
      synchronized(LOG) {
        LOG.addLast(synchronized(time) { time.format(Date()) } + " " + text)
        while (LOG.size > 300) LOG.removeFirst()
      }
    }

    fun taskFailed(name: String, t: Throwable) {
      Log.w("Zenvavan", "$name task failed", t)
      log("$name task failed: $t")
    }

    fun onOff(on: Boolean): String = if (on) "on" else "off"

    /** A phone number cut to its last four characters for the log; "?" for none. */
    fun masked(number: String?): String =
      if (number.isNullOrEmpty()) "?" else if (number.length <= 4) number else "…" + number.takeLast(4)

    fun daysAgo(days: Int): Long = System.currentTimeMillis() - days * 86_400_000L

    /** A request's optional text field, trimmed; null when absent or blank. */
    fun text(name: String, request: JSONObject): String? =
      request.optString(name).trim().takeIf { it.isNotEmpty() }
