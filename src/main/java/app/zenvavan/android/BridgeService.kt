/*
 * Holds the data types and background tasks for bridging this phone to connected peers. Batches
 * buffers items into JSON frames and passes each full frame to client.sendText, with tighter
 * limits when the slot is on Bluetooth. The row, query, peer and call classes carry state between
 * callers. The companion builds Runnables that either complete a CompletableFuture with a computed
 * value or, for exports, hand the result to a callback posted on a Handler.
 */
package app.zenvavan.android

import android.app.Service
import android.os.Handler
import android.telecom.Call
import app.zenvavan.android.ai.AiCalls
import app.zenvavan.android.ai.RecSearch
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.CompletableFuture
import android.os.Looper
import android.os.SystemClock
import app.zenvavan.android.ai.AiBiz
import app.zenvavan.android.ai.AiBudget
import app.zenvavan.android.ai.AiCard
import app.zenvavan.android.ai.AiChange
import app.zenvavan.android.ai.AiDevice
import app.zenvavan.android.ai.AiError
import app.zenvavan.android.ai.AiExtract
import app.zenvavan.android.ai.AiHours
import app.zenvavan.android.ai.AiLabels
import app.zenvavan.android.ai.AiNotesFrom
import app.zenvavan.android.ai.AiProvider
import app.zenvavan.android.ai.AiReplies
import app.zenvavan.android.ai.AiRewrite
import app.zenvavan.android.ai.AiStore
import app.zenvavan.android.ai.AiTags
import app.zenvavan.android.ai.AiText
import app.zenvavan.android.data.Filters
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import android.provider.ContactsContract
import android.telephony.TelephonyManager
import androidx.tracing.Trace
import app.zenvavan.android.ai.VoicemailRule
import app.zenvavan.android.data.ContactNames
import app.zenvavan.android.data.SimRepository
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.IBinder
import android.util.Log
import app.zenvavan.android.global.R
import app.zenvavan.android.ui.AiScreenLambda8
import app.zenvavan.android.ui.AppState
import java.io.File
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import app.zenvavan.protocol.Secure
import app.zenvavan.protocol.ReactionRef
import app.zenvavan.protocol.Reactions
import app.zenvavan.android.data.ReadMarks
import android.app.RemoteInput
import android.content.Context
import android.content.IntentFilter
import android.content.SharedPreferences
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import app.zenvavan.android.adb.HeardReceiver
import app.zenvavan.android.adb.PairingNotifier
import app.zenvavan.android.adb.WirelessAdb
import app.zenvavan.android.engine.EngineClient
import app.zenvavan.android.engine.EngineMain
import app.zenvavan.android.engine.InjectContract
import java.net.NetworkInterface
import java.util.concurrent.CopyOnWriteArraySet
import android.content.ContentValues
import android.os.Environment
import android.provider.MediaStore
import app.zenvavan.android.dashboard.DashTrail
import app.zenvavan.android.dashboard.Dashboard
import java.io.IOException
import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import android.Manifest
import java.util.concurrent.atomic.AtomicLong
import java.util.Calendar
import app.zenvavan.android.proxy.ProxyManager
import android.provider.Telephony
import app.zenvavan.android.ai.OrgRules
import app.zenvavan.android.data.ContactsRepository
import app.zenvavan.android.data.SmsRepository
import app.zenvavan.protocol.BleWake
import kotlinx.coroutines.flow.MutableStateFlow
import app.zenvavan.android.ai.VoicemailStore
import app.zenvavan.android.data.AccountStore
import app.zenvavan.android.data.ApiException
import app.zenvavan.android.data.GlobalEdition
import app.zenvavan.android.data.License
import app.zenvavan.android.data.PushCancel
import java.util.Collections

class BridgeService : Service() {

  // region core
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

  /** This phone's status as peers show it; set while the service runs. */
  var device: DeviceStatus? = null

  /** The name of the device that has the call, else of the first one connected. */
  val clientName: String?
    get() = (owner ?: peers.keys.firstOrNull())?.let { peers[it]?.name }

  /** Why every device is turned away, or null: once the global edition has ended here. */
  fun refusal(): Pair<String, String?>? =
    if (global.ended) "subscription" to "Zenvavan's global edition has ended on this phone." else null

  override fun onCreate() {
    super.onCreate()
    prefs = Prefs(this)
    device = DeviceStatus(this)
    instance = this
    startForeground(NOTIFICATION_ID, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
    log("Bridge started")
    logMissingPermissions()
    peersOnCreate()
    startTelephony()
    engineOnCreate()
    wakeOnCreate()
    bridge.execute { if (plan.enterprise) dashboard }
    ticker.scheduleWithFixedDelay(BridgeServiceExternalSyntheticLambda26(this, 25), 5, 60, TimeUnit.SECONDS)
    // The nightly summaries and the secretary's alerts: aiPeriodic decides when a night's run is due.
    ticker.scheduleWithFixedDelay(BridgeServiceExternalSyntheticLambda26(this, 18), 5, 60, TimeUnit.SECONDS)
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    if (intent?.action == "app.zenvavan.android.PAIR") onPairIntent(intent)
    return START_STICKY
  }

  override fun onDestroy() {
    instance = null
    wakeOnDestroy()
    engineOnDestroy()
    stopTelephony()
    peersOnDestroy()
    if (dashboardLazy.isInitialized()) dashboard.stop()
    ticker.shutdownNow()
    lineMixer = null
    for (s in listOf(bridge, io, adb, sync, aiRuns, activityRuns, exportRuns)) s.shutdown()
    log("Bridge stopped")
    super.onDestroy()
  }

  /** The ongoing notification: how many devices are connected now. */
  private fun notification(): Notification {
    getSystemService(NotificationManager::class.java)?.createNotificationChannel(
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
    getSystemService(NotificationManager::class.java)?.notify(NOTIFICATION_ID, notification())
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

  /** Runs the group mixer's thread at audio priority. */
  fun runMixer(r: Runnable) = PriorityRunnable(this, r).run()

  /** Runs block on executor for a dashboard request and waits for it; null on failure or after 10 s. */
  fun <T> dashOn(executor: Executor, block: () -> T): T? {
    val future = java.util.concurrent.CompletableFuture<T>()
    executor.execute { future.complete(block()) }
    return runCatching { future.get(10, TimeUnit.SECONDS) }.getOrNull()
  }

  /** A store's load and save functions over the file name in the app's files folder. */
  fun jsonFile(name: String): Pair<() -> String?, (String) -> Unit> {
    val file = File(filesDir, name)
    return Pair({ BridgeServiceLambda82(this, file).invoke() as String? }, { text: String -> file.writeText(text) })
  }
  // endregion core

  // region peers
  /**
   * The frame server the peers connect to (TCP port 47100, and Bluetooth links through session).
   * It runs while the service runs: peersOnCreate starts it, peersOnDestroy stops it.
   * Admission, permissions and the own-key handshake go through the device registry (rules).
   */
  val client: ClientServer by lazy {
    ClientServer(
      { prefs.pairingKey },
      { refusal() },
      { kid -> LogSink(1, this, BridgeService::class.java, "notifyCodeOf", "notifyCodeOf(Ljava/lang/String;)Ljava/lang/String;", 0, 16).invoke(kid) as String? },
      { code -> LogSink(1, this, BridgeService::class.java, "spendNotifyCode", "spendNotifyCode(Ljava/lang/String;)Z", 0, 13).invoke(code) == true },
      FileServer(this),
      this,
    ).also { server ->
      server.rules = RootHelper(this)
      // Every main channel's address is remembered for the LAN knock.
      server.onMainAddress = { address -> BridgeServiceLambda3(this, 0xe).invoke(address) }
    }
  }

  /** The main slots connected now, by slot: what each peer said of itself in its hello. */
  val peers = ConcurrentHashMap<String, Peer>()

  /** When each slot last sent a frame. */
  val lastFrame = ConcurrentHashMap<String, Long>()

  /** What this phone offered the last time a peer connected (features()); ESL26 27 compares. */
  @Volatile
  var advertised: Set<String>? = null

  /** Whether the connected iPhone said it went to the background, and since when it is away. */
  @Volatile
  var iphoneInBackground = false

  @Volatile
  var awaySince = 0L

  /** One-time codes of text notifications (code → what it grants), and the granted texts by kid. */
  val notifyCodes = ConcurrentHashMap<String, NotifyCode>()
  val notifyGrants = ConcurrentHashMap<String, String>()

  /** The LAN knock: remembered peer addresses and the sweep of the Wi-Fi subnet. */
  val knock: LanKnock by lazy { BridgeServiceLambda8(this, 0).invoke() as LanKnock }

  /** Rings this phone so it can be found; every change goes to the peers (find_phone). */
  private val findPhoneMade = lazy { FindPhone(this) { on -> bridge.execute(BridgeServiceLambda98(this, on, 0)) } }
  val findPhone: FindPhone by findPhoneMade

  /** Starts the peers' side, the server on port 47100. onCreate calls it once prefs are set. */
  fun peersOnCreate() {
    client.start()
  }

  /** Stops the peers' side: every link closes, the phone stops ringing, the locks go. onDestroy calls it. */
  fun peersOnDestroy() {
    client.stop()
    if (findPhoneMade.isInitialized()) findPhone.stop()
    releaseLocks()
  }

  /**
   * What the paired device's microphone sent while its audio went into the call (ClientServer.onAudio):
   * samples, and per 20 ms frame (320 samples) the peak level; frames peaking above 300 count as sound.
   */
  class PairedAudio {
    var samples = 0L
    var partPeak = 0
    var partSamples = 0
    var peak = 0
    var soundFrames = 0
  }

  val pairedAudio = PairedAudio()

  /** USSD codes run by the engine, by request id: the callback takes its result code and text. */
  val ussdWaiting = ConcurrentHashMap<Long, (Int, String) -> Unit>()
  private val ussdIds = AtomicLong()

  // Held while peers are connected, so the links and the Wi-Fi stay up with the screen off.
  private var linkWakeLock: PowerManager.WakeLock? = null
  private var linkWifiLock: WifiManager.WifiLock? = null

  /** The name a slot's device goes by: its registry name, else its hello's name, else the slot. */
  fun peerName(slot: String): String =
    client.deviceOfSlot(slot)?.let { devices[it]?.displayName } ?: peers[slot]?.name ?: slot

  /** What this phone offers the peers; ClientServer.onConnected leaves out what a device may not use. */
  fun features(): List<String> {
    val f = arrayListOf(
      "calls", "dial", "number", "sms", "contacts", "calllog", "filters", "find", "status", "files",
      "held", "favorites", "reject_text", "reminders", "scheduled", "notes", "voicemail", "device_limit", "own_key",
    )
    if (granted(Manifest.permission.SEND_SMS)) f += "sms_send"
    if (sms.canWrite) f += "sms_delete"
    if (granted(Manifest.permission.WRITE_CONTACTS)) f += listOf("contacts_edit", "contacts_merge")
    if (granted(Manifest.permission.CALL_PHONE)) f += "ussd"
    return f
  }

  /** A main or push slot said hello: brings it up to date (BridgeServiceLambda122 job 1). */
  fun onClientConnected(slot: String, name: String, isMain: Boolean, features: Set<String>) {
    devices.seen(client.deviceOfSlot(slot))
    BridgeServiceLambda122(slot, this, name, isMain, features).run()
    updateWakeLock()
  }

  /** A slot's link ended (BridgeServiceRunnable 2). */
  fun onClientGone(slot: String) = BridgeServiceRunnable(this, slot, 2).run()

  /** A text notification connected with its one-time code; it may fetch the text it was granted. */
  fun onNotifyConnected(slot: String) {
    lastFrame[slot] = System.currentTimeMillis()
    log("A text notification connected")
  }

  /** Every JSON message of a main, push, widget or notify slot, on the bridge executor. */
  fun onClientJson(slot: String, msg: JSONObject) {
    lastFrame[slot] = System.currentTimeMillis()
    client.deviceOfSlot(slot)?.let { devices.seen(it) }
    handleClientMessage(this, slot, msg)
  }

  /** A one-time notification code was spent: the text it stands for counts as heard (SerialRunnable 9). */
  fun notifyGranted(code: NotifyCode) = SerialRunnable(9, this, code).run()

  /** Sends items to slot as frames {"t":type, field:[…], "more", "total"} (Batches). */
  fun sendBatches(slot: String, type: String, field: String, items: List<*>) {
    val to = synchronized(client.slots) { client.slots[slot] } ?: return
    val batches = Batches(slot, type, field, 500, to)
    batches.total = items.size
    for (item in items) if (item != null) batches.add(item)
    batches.flush(false)
  }

  /** Knocks on the LAN for peers that lost the link: remembered ones, and with all the whole subnet. */
  fun lookForClients(all: Boolean) {
    if (!all && client.connected) return
    if (!knock.busy.compareAndSet(false, true)) return
    io.execute { LanKnock.Job(knock, all).invoke() }
  }

  /** Knocks on the remembered peers, so a sleeping iPhone's Wi-Fi keeps the link warm. */
  fun warmConnection() {
    if (!knock.busy.compareAndSet(false, true)) return
    io.execute { LanKnock.Job(knock, false).invoke() }
  }

  /** The network changed under the bridge: with no peer connected, every address of the subnet is knocked on. */
  fun bridgeDeadKnock() {
    if (!client.connected) lookForClients(true)
  }

  /**
   * Holds a wake lock and a Wi-Fi lock while a peer (main or push) is connected or a call runs, so
   * the links outlive the screen; the wake lock lapses after ten minutes unless renewed here.
   */
  fun updateWakeLock() {
    if (!client.connected && !client.pushConnected() && callState == "idle") {
      releaseLocks()
      return
    }
    if (linkWakeLock?.isHeld != true) {
      linkWakeLock = getSystemService(PowerManager::class.java)?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Zenvavan:peers")
        ?.apply { setReferenceCounted(false); acquire(10 * 60 * 1000L) }
    }
    if (linkWifiLock?.isHeld != true) {
      linkWifiLock = applicationContext.getSystemService(WifiManager::class.java)
        ?.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "Zenvavan:peers")
        ?.apply { setReferenceCounted(false); acquire() }
    }
  }

  fun releaseLocks() {
    linkWakeLock?.takeIf { it.isHeld }?.release()
    linkWakeLock = null
    linkWifiLock?.takeIf { it.isHeld }?.release()
    linkWifiLock = null
  }

  /**
   * A peer's USSD code ({"t":"ussd","id","code","sim"}): run by the engine when it is linked,
   * else through the telephony service; the answer goes back through OnClientMessageAnswer.
   */
  fun runUssd(slot: String, msg: JSONObject) {
    val code = msg.optString("code").trim()
    val refuse = BridgeServiceClientMessage(this, "USSD", slot)
    if (!devices.allowed(client.deviceOfSlot(slot), "ussd", plan)) {
      refuse(true, getString(R.string.ussd_not_allowed), null, null)
      return
    }
    if (code.isEmpty() || code.any { it !in "0123456789*#+" }) {
      refuse(true, getString(R.string.ussd_bad_code), null, null)
      return
    }
    val sub = if (msg.has("sim")) sims.subOfSlot(msg.optInt("sim")) else null
    val finished = AtomicBoolean(false)
    val done = OnClientMessageAnswer(this, slot, code, msg)
    val answer: (Boolean, String?, String?, Boolean) -> Unit = { ok, text, status, timedOut -> done(ok, text ?: "", status, timedOut) }
    log("USSD ${code.take(3)}… from ${peerName(slot)}")
    if (engine.connected) {
      val id = ussdIds.incrementAndGet()
      ussdWaiting[id] = { result, text ->
        val status = when (result) {
          100 -> null
          -1 -> "menu"
          -2 -> "unavailable"
          -101 -> "timeout"
          else -> "failed"
        }
        runUssdFinish(finished, this, answer, result == 100, text, status, false)
      }
      engine.send("ussd", "id" to id, "code" to code, "sub" to (sub ?: -1))
    } else {
      val system = getSystemService(TelephonyManager::class.java)
      if (system == null || !granted(Manifest.permission.CALL_PHONE)) {
        refuse(true, getString(R.string.ussd_unavailable), null, null)
        return
      }
      val tm = if (sub != null) system.createForSubscriptionId(sub) else system
      try {
        tm.sendUssdRequest(code, RunUssdCallback(finished, this, answer), android.os.Handler(android.os.Looper.getMainLooper()))
      } catch (e: SecurityException) {
        runUssdFinish(finished, this, answer, false, getString(R.string.ussd_unavailable), "failed", false)
        return
      }
    }
    // A code without an answer in 30 s is given up.
    ticker.schedule(Runnable {
      runUssdFinish(finished, this, answer, false, getString(R.string.ussd_no_answer), "timeout", true)
    }, 30, TimeUnit.SECONDS)
  }
  // endregion peers

  // region proxy
  // The LAN proxy: on while its setting is on and the market is open (see GlobalEdition.ended).
  // Its state goes out whenever it starts or stops, its live numbers to the slots that watch them.
  private val proxyLazy = lazy {
    ProxyManager(this, { !global.ended }, { log(it) }, { bridge.execute(BridgeServiceAction(this, 2)) }).also {
      it.onSample = { json -> bridge.execute(BridgeServiceEventTask(this, json, 0)) }
    }
  }
  val proxy: ProxyManager by proxyLazy

  /** Whether the Proxy screen can use the proxy: it has been set up and the market is open. */
  fun proxyReady(): Boolean = proxyLazy.isInitialized() && !global.ended

  /** Slots that take the proxy's live numbers (proxy_stats). */
  val proxyWatchers: MutableSet<String> = ConcurrentHashMap.newKeySet()

  /** Main slots whose device goes through the proxy, as last told. */
  val proxyUsers: MutableSet<String> = ConcurrentHashMap.newKeySet()

  /** The "using" flag each main slot was last sent. */
  val proxyUsing = ConcurrentHashMap<String, Boolean>()

  /** Whether the device on main slot [slot] has a proxy connection open or had one lately. */
  fun proxyUsingOf(slot: String): Boolean {
    if (!proxyLazy.isInitialized()) return false
    val address = client.mainAddresses[slot]?.hostAddress?.substringBefore('%') ?: return false
    return proxy.activeClients().any { it.address == address }
  }

  /** Sends the proxy state to [slot], or with null to every main peer that knows the proxy. */
  fun sendProxyState(slot: String?) {
    val slots = if (slot != null) listOf(slot) else client.mains().filter { peers[it]?.features?.contains("proxy") == true }
    for (s in slots) {
      val using = proxyUsingOf(s)
      proxyUsing[s] = using
      if (using && proxyUsers.add(s)) log("${peerName(s)} goes through the proxy")
      if (!using) proxyUsers.remove(s)
      runCatching { client.send(s, proxy.stateJson(using), false) }
    }
  }

  /** A peer's proxy message: "proxy" switches (on, auth, socks, http) and "proxy_watch" {on}. */
  fun onProxyMessage(slot: String, msg: JSONObject): Boolean {
    when (msg.optString("t")) {
      "proxy" -> {
        for ((name, id) in listOf("on" to 2, "auth" to 3, "socks" to 4, "http" to 5)) {
          if (msg.has(name)) BridgeServiceToggle(id, msg.optBoolean(name)).invoke(proxy)
        }
        sendProxyState(slot)
      }
      "proxy_watch" -> {
        if (msg.optBoolean("on")) {
          proxyWatchers += slot
          runCatching { client.send(slot, proxy.historyJson(), false) }
        } else {
          proxyWatchers -= slot
        }
      }
      else -> return false
    }
    return true
  }
  // endregion proxy

  // region performance
  // Enterprise stores: the activity log, customers and call notes, each built on first use.
  val activityDb by lazy { BridgeServiceExternalSyntheticLambda2(this, 18).invoke() as ActivityDb }
  val customers by lazy { BridgeServiceExternalSyntheticLambda2(this, 16).invoke() as Customers }
  internal val callNotes by lazy { BridgeServiceExternalSyntheticLambda2(this, 13).invoke() as CallNotes }

  /** Stores activity events on the activity worker. */
  fun keepActivity(events: List<ActivityEvent>) = activityRuns.execute(BridgeServiceListAction(this, events, 2))

  /** Logs a text that device sent to number (via: "decline", "ai", "auto" ...). */
  fun activitySent(device: String, number: String, via: String?) =
    activityRuns.execute(BridgeServiceTask(this, number, System.currentTimeMillis(), device, devices[device]?.displayName ?: "", via))

  /** An activity event as peers see it: the device under its peer id. */
  fun activityJson(event: ActivityEvent): JSONObject = event.toJson().put("device", peerOfDevice(event.device))

  /** The newest activity of one customer key (Filters.key of the number), newest first. */
  fun activityFor(key: String): List<ActivityEvent> = activityDb.query(key, null, 0L, 0L, null, 0L, 1000)

  /** A page of the activity log for a manager's device: t "activity" with id, list and more. */
  fun sendActivity(slot: String, request: JSONObject) {
    val id = request.optString("id")
    if (!plan.enterprise || !devices.isManager(client.deviceOfSlot(slot), plan)) {
      client.send(slot, JSONObject().put("t", "activity").put("id", id).put("error", "permission"), false)
      return
    }
    val limit = request.optInt("limit", 100).coerceIn(1, 500)
    val number = text("number", request)?.let { Filters.key(it) }
    val device = text("device", request)?.let { devices.byPeer(it)?.id ?: it }
    val kinds = request.optJSONArray("kinds")?.let { a -> (0 until a.length()).map { a.optString(it) }.toSet() }
    activityRuns.execute {
      val events = runCatching {
        activityDb.query(number, device, request.optLong("from"), request.optLong("to"), kinds, request.optLong("before"), limit + 1)
      }.getOrDefault(emptyList())
      bridge.execute(SendActivityPage(this, slot, id, events, limit))
    }
  }

  /** Whether slot's device may see who in the organisation did what (colleagues permission). */
  fun orgAllowed(slot: String): Boolean =
    plan.enterprise && devices.allowed(client.deviceOfSlot(slot), "colleagues", plan)

  /** Whether call notes go to slot's device: notes carry numbers, so it needs the number permission. */
  fun notesShown(slot: String): Boolean =
    plan.enterprise && devices.allowed(client.deviceOfSlot(slot), "number", plan)

  /**
   * The organisation's edits from peers: t "customer_set" (number; optional status -1..3, note
   * text, note_del id) and t "note_add" (a call note: call, number, text, private). True when the
   * message was one of these.
   */
  fun onOrgMessage(slot: String, msg: JSONObject): Boolean {
    when (msg.optString("t")) {
      "customer_set" -> customerSet(slot, msg)
      "note_add" -> noteAdd(slot, msg)
      else -> return false
    }
    return true
  }

  /** Changes a customer's status or notes; answers customer_set with the entry or an error. */
  private fun customerSet(slot: String, msg: JSONObject) {
    val device = client.deviceOfSlot(slot)
    val allowed = plan.enterprise && devices.allowed(device, "contacts", plan) && devices.allowed(device, "number", plan) &&
      (devices.isManager(device, plan) || devices.allowed(device, "contacts_edit", plan))
    val number = Customers.clean(msg.optString("number"))
    val reply = JSONObject().put("t", "customer_set").put("id", msg.optString("id"))
    if (!allowed || number == null) {
      client.send(slot, reply.put("error", if (!allowed) "permission" else "number"), false)
      return
    }
    val by = device ?: ""
    val byName = devices[by]?.displayName ?: ""
    val entry = synchronized(customers) {
      val now = customers.stamp()
      var e = customers.get(number) ?: Customers.Entry(number)
      if (msg.has("status")) {
        e = e.copy(status = msg.optInt("status", -1).takeIf { it in -1..3 } ?: -1, statusAt = now, statusBy = by, statusByName = byName)
      }
      text("note", msg)?.let { e = e.copy(notes = e.notes + Customers.Note(now.toString(), it.take(2000), now, by, byName)) }
      text("note_del", msg)?.let { id -> e = e.copy(notes = e.notes.filterNot { it.id == id }) }
      e = e.copy(changed = now)
      customers.put(e)
      e
    }
    client.send(slot, reply.put("entry", entry.toJson()), false)
  }

  /** Keeps a call note by slot's device and sends the notes again to every device that sees them. */
  private fun noteAdd(slot: String, msg: JSONObject) {
    val device = client.deviceOfSlot(slot) ?: return
    if (!notesShown(slot)) return
    val note = androidx.tracing.Trace.callNoteFromJson(
      JSONObject(msg.toString()).put("by", device).put("at", System.currentTimeMillis())
    ) ?: return
    callNotes.add(note)
    for (s in client.mains()) if (notesShown(s)) io.execute { sendNotes(s, client.deviceOfSlot(s)) }
  }

  /** Sends the call notes device may see to slot, in batches. */
  fun sendNotes(slot: String, device: String?) = BridgeServiceJob(this, slot, device, 5).run()

  /** A call note as viewer's device sees it: its author under a peer id and name. */
  internal fun noteJson(note: CallNotes.Note, viewer: String?): JSONObject =
    note.toJson().put("by", peerOfDevice(note.by)).put("by_name", devices[note.by]?.displayName ?: "")
      .put("mine", note.by == viewer)

  /** Sends a customer's activity, survey scores and (if asked) recordings to slot. */
  fun sendCustomerReport(recordings: Boolean, keys: ArrayList<String>, json: JSONObject, events: List<ActivityEvent>, scores: List<Int>, slot: String?) {
    LoadRecordingsAndSend(recordings, keys, this, json, events, ArrayList(scores), slot ?: return).run()
  }

  /** Sends the organisation settings (t "org") to slot, or to every main slot; enterprise only. */
  fun sendOrgState(slot: String?) {
    if (!plan.enterprise) return
    val json = BridgeServiceExternalSyntheticLambda2(this, 1).invoke() as JSONObject
    for (s in if (slot != null) listOf(slot) else client.mains()) client.send(s, json, false)
  }

  /**
   * Answers a perf request: one row per employee device for from..to. Managers get every row,
   * others (when perf_self is on) only their own.
   */
  fun sendPerf(slot: String, request: JSONObject) {
    val id = request.optString("id")
    val me = client.deviceOfSlot(slot)
    val manager = devices.isManager(me, plan)
    if (!plan.enterprise || !(manager || aiStore.biz.perfSelf)) {
      client.send(slot, JSONObject().put("t", "perf").put("id", id).put("error", "permission"), false)
      return
    }
    val from = request.optLong("from")
    val to = request.optLong("to")
    activityRuns.execute {
      val events = runCatching { activityDb.query(null, null, from, to, app.zenvavan.android.KINDS, 0L, 200_001) }.getOrDefault(emptyList())
      val rows = app.zenvavan.android.of(events.take(200_000)) { devices[it]?.displayName }.filter { manager || it.device == me }
      bridge.execute { PerfReply(this, slot, id, from, to, manager).invoke(rows, events.size > 200_000) }
    }
  }
  // endregion performance

  // region ai
  /** The AI settings, memories and recordings; built on first use. */
  val aiStore by lazy { BridgeServiceExternalSyntheticLambda2(this, 2).invoke() as AiStore }

  /** Per-hour allowance of AI calls for each device and the dashboard. */
  val aiBudget = AiBudget()

  /** Slots with an AI request still running; a slot asks one thing at a time. */
  val aiAsking: MutableSet<String> = ConcurrentHashMap.newKeySet()

  /** Arrival times of the last texts per number, for the reply by itself (bridge thread only). */
  val autoRecent = LinkedHashMap<String, kotlin.collections.ArrayDeque<Long>>()

  /** The last alerts JSON broadcast, so unchanged alerts aren't sent again. */
  @Volatile var alertsSent: String? = null

  /** Group calls being recorded, by intercom call id. */
  val groupRecs = ConcurrentHashMap<String, GroupRec>()

  /** Exports of the recordings for the screens. */
  val recordings = Recordings()

  private fun aiMainSlot(slot: String) = slot == "main" || slot.startsWith("main#")

  /** [slot] alone, or every main slot. */
  private fun aiTargets(slot: String?): List<String> = slot?.let { listOf(it) } ?: client.mains()

  private fun aiSendEach(targets: List<String>, json: JSONObject, ok: (String) -> Boolean) {
    for (s in targets) if (ok(s)) runCatching { client.send(s, json, false) }
  }

  // ── who may use what ──────────

  /** AI comes with every main device outside enterprise; the enterprise gates it per permission. */
  fun aiPlanFor(slot: String): Boolean = aiMainSlot(slot)

  /** The device on [slot] uses AI: any AI permission under enterprise, else the plan. */
  fun aiPeer(slot: String): Boolean {
    if (!aiMainSlot(slot)) return false
    if (!plan.enterprise) return aiPlanFor(slot)
    val device = client.deviceOfSlot(slot)
    return listOf("ai_use", "ai_settings", "ai_bulk", "ai_reports").any { devices.allowed(device, it, plan) }
  }

  fun aiSettingsAllowed(slot: String): Boolean =
    aiMainSlot(slot) && devices.allowed(client.deviceOfSlot(slot), "ai_settings", plan)

  /** Recordings go to managers and to devices allowed AI reports ([scope] is the device id). */
  fun recordingsAllowed(slot: String, scope: String?): Boolean =
    aiMainSlot(slot) && (devices.isManager(scope, plan) || devices.allowed(scope, "ai_reports", plan))

  // ── settings to peers ──────────

  fun aiBackupOptions(): List<AiDevice> = aiOptions()

  /** The devices that may keep a backup of the AI settings: every active paired device. */
  fun aiOptions(): List<AiDevice> =
    devices.all().filter { it.status == Devices.Status.ACTIVE }.map { AiDevice(it.id, it.displayName) }

  fun sendAiState(slot: String?) {
    val json = (BridgeServiceExternalSyntheticLambda2(this, 3).invoke() as JSONObject).put("t", "ai")
    aiSendEach(aiTargets(slot), json) { aiPeer(it) }
  }

  /** Sends the settings to the backup device the business picked, key included. */
  fun sendAiBackup(slot: String?) {
    val backup = aiStore.prefs.getString("backup", null) ?: return
    val json = JSONObject().put("t", "ai_backup").put("data", aiStore.backupJson())
    aiSendEach(aiTargets(slot), json) { aiMainSlot(it) && client.deviceOfSlot(it) == backup }
  }

  fun sendAiLabels(slot: String?) {
    val biz = aiStore.biz
    val json = JSONObject().put("t", "ai_labels")
      .put("labels", JSONArray(biz.labels.map { it.toJson() })).put("tags", JSONArray(biz.tags.map { it.toJson() }))
    aiSendEach(aiTargets(slot), json) { aiPeer(it) }
  }

  /** The reply by itself: whether it is on, today's count and the ids of the texts it sent. */
  fun sendAiAuto(slot: String?, slots: List<String>? = null) {
    val biz = aiStore.biz
    val json = JSONObject().put("t", "ai_auto").put("on", biz.auto && aiStore.autoAccepted)
      .put("text", biz.autoText).put("today", aiStore.countToday("auto")).put("per_day", biz.autoPerDay)
      .put("ids", JSONArray(aiStore.autoIds().takeLast(200)))
    aiSendEach(slots ?: aiTargets(slot), json) { aiPeer(it) }
  }

  /** The label each contact was given, by number key. */
  fun sendAiTags(slot: String?) {
    val json = JSONObject().put("t", "ai_tags").put("tags", aiStore.memory("ai_tags.json"))
    aiSendEach(aiTargets(slot), json) { aiPeer(it) }
  }

  /** The messages the secretary kept, to the devices allowed AI reports (unchanged ones once). */
  fun sendAiAlerts(slot: String? = null, force: Boolean = false) {
    val list = if (aiStore.biz.alerts) aiStore.alerts() else emptyList()
    val json = JSONObject().put("t", "ai_alerts").put("list", JSONArray(list.map { it.toJson() }))
    BridgeServiceLambda155(json, force, slot, this).run()
  }

  /** Alerts for a device that came in: while the business is open, or whenever [force]. */
  fun recordingAlert(slot: String, alerts: Boolean, hours: AiHours, force: Boolean) {
    if (!alerts) return
    if (!force && !hours.open(System.currentTimeMillis(), TimeZone.getDefault())) return
    sendAiAlerts(slot, force)
  }

  /** The AI settings changed (here or from a device): every device gets them again. */
  fun aiSettingsChanged() {
    sendAiState(null)
    sendAiLabels(null)
    sendAiAuto(null)
    sendAiTags(null)
    sendAiBackup(null)
    sendAiAlerts()
    sendOrgState(null)
    sendVoicemailState(null)
  }

  /** A screen of this phone changed the AI settings: the paired devices are brought up to date. */
  fun loadAiFromPair() {
    log("AI settings changed on this phone")
    aiSettingsChanged()
  }

  /** A device changes the AI settings ({"t":"ai_set","id","change":{…}} or {"backup":{…}}). */
  fun onAiSet(slot: String, msg: JSONObject) {
    val id = msg.optString("id")
    val answer = JSONObject().put("t", "ai_set").put("id", id)
    if (!aiSettingsAllowed(slot)) {
      runCatching { client.send(slot, answer.put("ok", false).put("error", "permission"), false) }
      return
    }
    msg.optJSONObject("backup")?.let { backup ->
      val restored = aiStore.restore(backup)
      runCatching { client.send(slot, answer.put("ok", restored), false) }
      if (restored) { log("AI settings taken back from ${peerName(slot)}"); aiSettingsChanged() }
      return
    }
    val change = aiChangeOf(msg.optJSONObject("change") ?: msg)
    val error = aiStore.apply(change, true)
    runCatching { client.send(slot, answer.put("ok", error == null).put("error", error), false) }
    if (error == null) {
      log("AI settings changed from ${peerName(slot)}: ${change.names().joinToString(", ")}")
      aiSettingsChanged()
    }
  }

  /** A change as a device writes it: the AiBiz keys plus the settings' own. */
  private fun aiChangeOf(o: JSONObject): AiChange {
    fun b(k: String) = if (o.has(k)) o.optBoolean(k) else null
    fun i(k: String) = if (o.has(k)) o.optInt(k) else null
    fun s(k: String) = if (o.has(k)) o.optString(k) else null
    val biz = AiBiz.fromJson(o)
    return AiChange(
      enabled = b("enabled"), service = s("service"), model = s("model"), key = s("key"), classify = b("classify"),
      relay = b("relay"), backup = s("backup"), notesOn = b("notes_on"), notes = biz.notes.takeIf { o.has("notes") },
      auto = b("auto"), autoText = s("auto_text"), autoNotes = b("auto_notes"), hours = biz.hours.takeIf { o.has("hours") },
      nightly = b("nightly"), routing = b("routing"), alerts = b("alerts"), secretary = b("secretary"),
      autoMax = i("auto_max"), autoPerDay = i("auto_per_day"), labels = biz.labels.takeIf { o.has("labels") },
      tags = biz.tags.takeIf { o.has("tags") }, recordMb = i("record_mb"), recordAll = b("record_all"),
      activityDays = i("activity_days"), dndWords = o.optJSONArray("dnd_words")?.let { a -> (0 until a.length()).map { a.optString(it) } },
      survey = b("survey"), surveyText = s("survey_text"), surveySim = i("survey_sim"), surveyMin = i("survey_min"),
      perfSelf = b("perf_self"), statuses = o.optJSONArray("statuses")?.let { a -> (0 until a.length()).map { a.optString(it) } },
      wallet = b("wallet"),
    )
  }

  // ── answers for devices ──────────

  /**
   * A device asks the AI ({"t":"ai_ask","id","mode",…}): replies to a conversation, a rewrite, the
   * details of a text, notes from a site or a file, the label of a text or a contact, or a question
   * over the AI activity summary. The answer goes back as ai_answer through AiAnswerReply.
   */
  fun onAiAsk(slot: String, msg: JSONObject) {
    val id = msg.optString("id")
    val device = client.deviceOfSlot(slot) ?: slot
    val refusal = when {
      !aiPeer(slot) || !devices.allowed(device, "ai_use", plan) -> "permission" to "AI isn't allowed for this device"
      !aiStore.ready -> "off" to "AI is off on the phone"
      !aiBudget.take(devices.aiPerHour(device), device) -> "limit" to "Too many AI requests this hour"
      !aiAsking.add(slot) -> "busy" to "Another AI request is still running"
      else -> null
    }
    val provider = aiStore.provider()
    if (refusal != null || provider == null) {
      val (code, reason) = refusal ?: ("off" to "AI is off on the phone")
      if (refusal == null) aiAsking.remove(slot)
      aiAskRefuse(this, slot, id, code, reason)
      return
    }
    aiStore.takeToday()
    val mode = msg.optString("mode")
    val target = msg.optString("target")
    val site = msg.optString("site")
    val content = msg.optString("text")
    val texts = msg.optJSONArray("texts")?.let { a ->
      (0 until a.length()).mapNotNull { a.optJSONObject(it) }.map { AiText(it.optString("body"), it.optBoolean("mine")) }
    } ?: emptyList()
    val count = kotlin.jvm.internal.Ref.IntRef().also { it.element = texts.size }
    val biz = aiStore.biz
    val started = SystemClock.elapsedRealtime()
    aiRunsAs(peerName(slot)) {
      val result = runCatching {
        when (mode) {
          "replies" -> JSONObject().put("items", JSONArray(AiReplies.ask(provider, texts,
            if (biz.notesOn) biz.notes.map { listOf(it.title, it.body).filter(String::isNotBlank).joinToString(": ") } else emptyList())))
          "rewrite" -> JSONObject().put("text", AiRewrite.ask(provider, target, msg.optString("lang").ifEmpty { null }, content))
          "extract" -> JSONObject().put("fields", JSONArray(AiExtract.ask(provider, content).map {
            JSONObject().put("type", it.type).put("label", it.label).put("value", it.value)
          }))
          "notes" -> aiNotesFrom(provider, site, msg.optString("title"), content)
          "label" -> JSONObject().put("label", AiLabels.ask(provider, content, biz.labels))
          "tag" -> {
            val tag = AiTags.ask(provider, texts, biz.tags)
            msg.optString("number").takeIf { it.isNotEmpty() }?.let { number ->
              synchronized(aiStore) {
                val tags = aiStore.memory("ai_tags.json")
                aiStore.keep("ai_tags.json", tags.put(Filters.key(number), tag))
              }
              bridge.execute { sendAiTags(null) }
            }
            JSONObject().put("tag", tag)
          }
          else -> aiQuestion(provider, msg.optString("q").take(300))
        }
      }
      bridge.execute(AiAnswerReply(this, slot, started, result, mode.ifEmpty { "question" }, target, texts.isNotEmpty(), count,
        mode !in setOf("replies", "rewrite", "extract", "notes", "label", "tag"), mode == "notes", site, content, id))
    }
  }

  /** The visible text of the page at [address], cut to the notes budget. */
  private fun aiSiteText(address: String): String {
    val url = AiNotesFrom.url(address) ?: throw AiError("url", "Not a web address")
    val c = URL(url).openConnection() as HttpURLConnection
    try {
      c.connectTimeout = 15_000; c.readTimeout = 15_000; c.instanceFollowRedirects = true
      if (c.responseCode !in 200..299) throw AiError("site", "The site answered ${c.responseCode}")
      val body = c.inputStream.use { input ->
        val out = java.io.ByteArrayOutputStream()
        val buf = ByteArray(8192)
        while (out.size() < 2_000_000) { val n = input.read(buf); if (n < 0) break; out.write(buf, 0, n) }
        out.toByteArray()
      }
      val charset = c.contentType?.substringAfter("charset=", "")?.trim()?.ifEmpty { null }
      val text = AiNotesFrom.decode(charset, body)
      return AiNotesFrom.cut(if (c.contentType?.contains("html") != false) AiNotesFrom.htmlText(text) else text)
    } catch (e: java.io.IOException) {
      throw AiError("network", "The site wasn't reached: ${e.javaClass.simpleName}")
    } finally {
      c.disconnect()
    }
  }

  /**
   * Notes the assistant can answer customers from, made from the page at [url] or, without one,
   * from the [text] of the file called [name].
   */
  fun aiNotesFrom(provider: AiProvider, url: String, name: String, text: String): JSONObject {
    val site = url.isNotEmpty()
    val source = AiNotesFrom.cut((if (site) aiSiteText(url) else text).trim())
    if (source.isEmpty()) throw AiError("empty", "Nothing to read")
    val what = if (site) "web site" else "file${if (name.isNotBlank()) " called \"${name.take(80)}\"" else ""}"
    val system = "You turn what a business wrote about itself (a $what) " +
      "into notes an assistant answers its customers from: at most 20 notes, each with a short title (at most 80 " +
      "characters) and a body (at most 600 characters) of facts written there: what it sells or does, prices, hours, " +
      "addresses, how to order, policies. Never add anything that isn't written. Write in the language of the text. " +
      "Answer with a JSON array of objects with \"title\" and \"body\", and nothing else."
    val answer = provider.chatLong(system, source)
    val array = runCatching { JSONArray(answer.substring(answer.indexOf('['), answer.lastIndexOf(']') + 1)) }.getOrNull()
      ?: throw AiError("provider", "The notes couldn't be read")
    val notes = Xlsx.notesFromJson(array)
    if (notes.isEmpty()) throw AiError("empty", "No notes in the answer")
    return JSONObject().put("notes", JSONArray(notes.map { it.toJson() }))
  }

  /** A note about a contact, written from [text] (a call or a conversation); null when empty. */
  fun aiNotes(provider: AiProvider, number: String?, name: String, text: String): String? {
    val who = listOfNotNull(name.ifBlank { null }, number?.ifBlank { null }).joinToString(", ").ifEmpty { "a contact" }
    val system = "You write a short note for a business about one of its contacts ($who), from the text below: what " +
      "they want, what was agreed and what is still open, in at most five short lines, in the language of the text. " +
      "Never add anything that isn't there."
    return provider.chat(system, text.take(8000)).trim().ifEmpty { null }
  }

  /** The owner's [question] answered from the AI activity summary of the last 30 days. */
  fun aiQuestion(provider: AiProvider, question: String): JSONObject {
    val system = "You answer the question of a business owner only from the cards of its contacts of the last 30 days " +
      "given with it (texts, calls, missed calls, last contact in ms since 1970, summary, tag). Say so when they don't " +
      "tell. Be short, in the language of the question."
    val cards = aiActivity(daysAgo(30)).take(100).joinToString("\n") { it.toJson().toString() }
    return JSONObject().put("text", provider.chatLong(system, "Question: $question\n\nContacts:\n$cards").trim())
  }

  /** The AI activity summary since [from]: a card for each address texted or called, the latest contact first. */
  fun aiActivity(from: Long): List<AiCard> {
    val tally = LinkedHashMap<String, Any>()
    sms.query("${Telephony.Sms.DATE} >= ?", arrayOf(from.toString())).forEach(BridgeServiceLambda145(tally, 1)::invoke)
    for (call in runCatching { CallLogReader(this, names, sims).since(from) }.getOrDefault(emptyList())) {
      val number = call.optString("number")
      if (number.isEmpty()) continue
      val acc = tally.getOrPut(Filters.key(number)) { Acc(number) } as Acc
      (if (call.optString("kind") == "missed") acc.missed else acc.answered).add(call.optLong("time"))
    }
    val kept = aiStore.summaries(System.currentTimeMillis()).associateBy { Filters.key(it.address) }
    val tags = aiStore.memory("ai_tags.json")
    return tally.map { (key, value) ->
      val a = value as Acc
      AiCard(a.address ?: key, a.inT.size + a.outT.size, a.answered.size + a.missed.size, a.missed.size,
        (a.inT + a.outT + a.answered + a.missed).maxOf { it as Long }, kept[key]?.text, kept[key]?.time ?: 0L,
        tags.optString(key).ifEmpty { null })
    }.sortedByDescending { it.lastContact }
  }

  // ── the reply by itself ──────────

  /** Asks for a reply from the notes (on aiRuns), then sends it or the fixed text. */
  fun aiAutoReply(biz: AiBiz, slot: String, time: Long, text: String?, provider: AiProvider, sim: Int?) {
    AiReplyTask(this, provider, biz, text, slot, time, sim).run()
  }

  // ── nightly and periodic ──────────

  /**
   * The periodic AI work: once a night, while the business is closed, a summary of each recent
   * conversation (when the nightly summaries are on and accepted); then the secretary's alerts.
   */
  fun aiPeriodic() {
    val biz = aiStore.biz
    val now = System.currentTimeMillis()
    if (biz.nightly && aiStore.nightlyAccepted && aiStore.ready && !biz.hours.open(now, TimeZone.getDefault()) &&
      now - aiStore.prefs.getLong("nightly_at", 0L) > 20 * 3_600_000L) {
      val provider = aiStore.provider()
      if (provider != null) {
        aiStore.prefs.edit().putLong("nightly_at", now).apply()
        aiRunsAs("nightly") { SerialRunnable(5, this, provider).run() }
      }
    }
    sendAiAlerts()
  }

  /** The nightly summaries are done: [threads] conversations seen, [notes] summaries kept. */
  fun catchupNotice(threads: Int, notes: Int) {
    log("Nightly: $threads conversations, $notes summaries kept")
    AiStore.changes.value = AiStore.changes.value + 1
    val json = JSONObject().put("t", "ai_catchup").put("threads", threads).put("notes", notes)
    aiSendEach(client.mains(), json) { aiPeer(it) && devices.allowed(client.deviceOfSlot(it), "ai_reports", plan) }
  }

  // ── recordings ──────────

  /**
   * The report of recording [id]: the kept one, or, when [make], one made now (transcript and
   * summary) on aiRuns under [name]. [done] gets (text, transcript, error code).
   */
  fun recordingReport(id: String?, make: Boolean, name: String, done: (String?, String?, String?) -> Unit) {
    if (id == null) return done(null, null, "gone")
    val meta = aiStore.recordingMeta(id) ?: return done(null, null, "gone")
    val transcript = meta.optString("transcript").ifEmpty { null }
    meta.optString("text").ifEmpty { null }?.let { return done(it, transcript, null) }
    if (!make) return done(null, transcript, "none")
    val provider = aiStore.provider() ?: return done(null, transcript, "off")
    val file = aiStore.recording(id) ?: return done(null, transcript, "gone")
    val seconds = meta.optInt("seconds")
    aiRunsAs(name) {
      RecordingSummary(this, (seconds + 59) / 60, transcript, file, meta, provider, id, seconds, done, name).invoke()
    }
  }

  /**
   * Records the call that was just answered when the business records every call: the far end and
   * the paired device are mixed until the call ends, then the recording is kept (BridgeServiceLambda168).
   */
  fun aiAutoRecord() {
    val biz = aiStore.biz
    if (!biz.recordAll || !aiStore.recordAllAccepted || secretaryCall != null) return
    val id = callId ?: return
    val r = AiCalls.Recorder(4 * 3_600_000L)
    synchronized(this) {
      if (recorder != null) return
      recorder = r
    }
    val label = name ?: number ?: ""
    val who = number
    val way = direction
    log("Recording the call")
    val over = AtomicBoolean(false)
    var watch: ScheduledFuture<*>? = null
    watch = ticker.scheduleWithFixedDelay({
      if ((callId != id || callState == "idle") && over.compareAndSet(false, true)) {
        watch?.cancel(false)
        synchronized(this) { if (recorder === r) recorder = null }
        if (r.millis >= 2000L) aiRuns.execute(BridgeServiceLambda168(this, r, label, who, way, 0))
      }
    }, 1, 1, TimeUnit.SECONDS)
  }

  /** A group call ended: its recording is kept and described with who took part. */
  fun groupRecordEnd(call: Intercom.Call?, id: String) {
    val rec = groupRecs.remove(id) ?: return
    val r = rec.recorder
    if (r != null) synchronized(this) { if (recorder === r) recorder = null }
    val clock = SimpleDateFormat("HH:mm", Locale.ROOT)
    val members = ArrayList((call?.everyone ?: emptyList()).map { devices.get(it)?.displayName ?: it })
    aiRuns.execute(BridgeServiceRecordingJob(this, rec, rec.address ?: rec.by, ((r?.millis ?: 0L) / 1000).toInt(),
      clock.format(Date(rec.startedAt)), clock.format(Date()), members))
  }

  /** Exports of the recordings (a sheet, or the audio in a ZIP) for the screens. */
  inner class Recordings {
    inner class Export(val path: String?, val error: String?)

    /**
     * Runs the Recordings screen's export of [mode] ("excel": the recordings sheet, or "audio") and
     * waits for it; it goes to Downloads whatever [path] says, in the sheet words of this phone's language.
     */
    fun exportTo(path: String?, from: Long, to: Long, search: RecSearch?, mode: String?): Export {
      val done = CountDownLatch(1)
      var out = Export(null, "failed")
      val kind = if (mode == "audio") "audio" else "recordings"
      exportTask(this@BridgeService, kind, from, to, search, Locale.getDefault().language, Handler(Looper.getMainLooper())) { saved, error ->
        out = Export(saved as? String, error)
        done.countDown()
      }.run()
      return if (done.await(5, TimeUnit.MINUTES)) out else Export(null, "timeout")
    }
  }
  // endregion ai

  // region voicemail
  /** The voicemail settings, greeting and messages; built on first use. */
  val voicemail by lazy { BridgeServiceExternalSyntheticLambda2(this, 5).invoke() as VoicemailStore }

  /** The recording running now (a voicemail message or a recorded call), fed by both sides. */
  @Volatile var recorder: AiCalls.Recorder? = null

  /** The call the voicemail or secretary answered, how, and the latch its end counts down. */
  @Volatile var secretaryCall: String? = null
  @Volatile var secretaryMode: VoicemailRule.Mode = VoicemailRule.Mode.NONE
  @Volatile var secretaryEnded: CountDownLatch? = null

  /** The engine's next "stopped" follows a voicemail stop and is not a lost call. */
  @Volatile var voicemailStopping = false

  /** Greeting uploads in parts, by device slot. */
  val greetingParts = HashMap<String, Array<ByteArray?>>()

  /**
   * How a ringing call nobody took is answered: by the secretary while the business is closed
   * (when it is on, accepted and AI is ready), else by voicemail when that is on.
   */
  fun answerMode(): VoicemailRule.Mode {
    val biz = aiStore.biz
    val closed = !biz.hours.open(System.currentTimeMillis(), TimeZone.getDefault())
    return when {
      closed && biz.secretary && aiStore.secretaryAccepted && aiStore.ready -> VoicemailRule.Mode.SECRETARY
      voicemail.on -> VoicemailRule.Mode.VOICEMAIL
      else -> VoicemailRule.Mode.NONE
    }
  }

  /**
   * The auto-answered call (secretaryCall) went off-hook: the engine starts the call audio and the
   * greeting, beep and message run on their own thread (VoicemailRun) until the caller
   * hangs up (secretaryEnded, counted down when the call ends) or the longest message is reached.
   */
  fun startSecretary() {
    val id = secretaryCall ?: return
    if (id != callId) return
    val secretary = secretaryMode == VoicemailRule.Mode.SECRETARY
    engine.send("start", "call" to id)
    log(if (secretary) "Secretary: greeting the caller" else "Voicemail: greeting the caller")
    Thread(VoicemailRun(this, secretary, secretaryEnded, voicemail.maxSeconds * 1000L, id, number, name), "voicemail").start()
  }

  /** Whether recording [id] is still kept (a voicemail message without it is dropped). */
  fun keepsRecording(id: String): Boolean = aiStore.recording(id) != null

  /** Drops the voicemail messages whose recordings are gone and tells the devices. */
  fun trimVoicemails() {
    voicemail.keepOnly(::keepsRecording)
    sendVoicemails()
  }

  private fun voicemailPeer(slot: String): Boolean =
    (slot == "main" || slot.startsWith("main#")) && peers[slot]?.features?.contains("voicemail") != false

  /** The voicemail messages (with their summaries) to [slot] or every device; [audio] is a new one. */
  fun sendVoicemails(slot: String? = null, audio: String? = null) {
    val list = synchronized(voicemail) { voicemail.messages() }
    val json = JSONObject().put("t", "voicemails").put("list", JSONArray(list.map { m ->
      m.toJson().also { j -> aiStore.recordingMeta(m.id)?.optString("text")?.ifEmpty { null }?.let { j.put("text", it) } }
    }))
    audio?.let { json.put("new", it) }
    for (s in slot?.let { listOf(it) } ?: client.mains()) {
      if (!voicemailPeer(s) || !recordingsAllowed(s, client.deviceOfSlot(s) ?: s)) continue
      runCatching { client.send(s, json, false) }
    }
  }

  /** Whether voicemail is on, its greeting and limits, and whether the secretary stands in. */
  fun voicemailState(): JSONObject = JSONObject().put("t", "voicemail")
    .put("on", voicemail.on).put("max", voicemail.maxSeconds)
    .put("greeting", voicemail.greeting()?.let { it.size / AiCalls.RATE } ?: JSONObject.NULL)
    .put("secretary", aiStore.biz.secretary && aiStore.secretaryAccepted)
    .put("engine", engine.connected)
    .put("count", voicemail.messages().size)

  fun sendVoicemailState(slot: String?) {
    val json = voicemailState()
    for (s in slot?.let { listOf(it) } ?: client.mains()) {
      if (voicemailPeer(s)) runCatching { client.send(s, json, false) }
    }
  }

  /** The voicemail settings or greeting changed on this phone's screen. */
  fun reloadVoicemail() {
    sendVoicemailState(null)
  }

  /** Managers and devices allowed the AI settings may change voicemail. */
  fun voicemailSettingsAllowed(slot: String): Boolean {
    if (slot != "main" && !slot.startsWith("main#")) return false
    val device = client.deviceOfSlot(slot)
    return devices.isManager(device, plan) || devices.allowed(device, "ai_settings", plan)
  }

  /** A device switches voicemail or sets its length ({"t":"voicemail_set","on","max","greeting":false}). */
  fun onVoicemailSet(slot: String, msg: JSONObject) {
    if (!voicemailSettingsAllowed(slot)) {
      runCatching { client.send(slot, voicemailState().put("error", "permission"), false) }
      return
    }
    if (msg.has("on")) voicemail.on = msg.optBoolean("on")
    if (msg.has("max")) voicemail.prefs.edit().putInt("max", msg.optInt("max").coerceIn(10, 120)).apply()
    if (msg.has("greeting") && !msg.optBoolean("greeting")) voicemail.greetingFile.delete()
    AiStore.changes.value = AiStore.changes.value + 1
    log("Voicemail changed from ${peerName(slot)}")
    sendVoicemailState(null)
  }

  fun sendGreetingError(peer: String, code: String) {
    runCatching { client.send(peer, JSONObject().put("t", "greeting").put("ok", false).put("error", code), false) }
  }

  fun sendGreetingSaved(peer: String, samples: ShortArray) {
    log("A voicemail greeting of ${samples.size / AiCalls.RATE} s from ${peerName(peer)}")
    runCatching { client.send(peer, JSONObject().put("t", "greeting").put("ok", true).put("seconds", samples.size / AiCalls.RATE), false) }
    sendVoicemailState(null)
  }
  // endregion voicemail

  // region devices
  /** The registry of paired devices, kept in the bridge preferences (ESL2 11). */
  val devices: Devices by lazy { BridgeServiceExternalSyntheticLambda2(this, 11).invoke() as Devices }

  /** Counters of the enterprise's seat refusals and the like, reported once a day (ESL2 10). */
  internal val enterpriseStats: EnterpriseStats by lazy { BridgeServiceExternalSyntheticLambda2(this, 10).invoke() as EnterpriseStats }

  /**
   * The plan: its device limit, enterprise when above 0. The subscription is not paid here, so it
   * stays the regular plan unless applyPlan finds otherwise.
   */
  @Volatile
  var plan: Devices.Plan = Devices.Plan.REGULAR

  /** The peer id a device goes by on the wire; ids that are no device (phone, voicemail) stay as they are. */
  fun peerOfDevice(deviceId: String?): String = deviceId?.let { devices[it]?.peerId ?: it } ?: ""

  /** Asks the registry for a seat for the device behind mainSlot (BridgeServiceLambda168 case 5). */
  fun admit(mainSlot: String, kind: Devices.Kind, hello: JSONObject): Devices.Admission {
    val future = CompletableFuture<Devices.Admission>()
    BridgeServiceLambda168(future, this, mainSlot, kind, hello).run()
    return future.get()
  }

  /** Tells each device an admission pushed out why, and drops its links (SerialRunnable 11). */
  fun dropEvicted(admission: Devices.Admission.In) = SerialRunnable(11, admission, this).run()

  /** Earlier entries of an admitted device were merged into it: their links go, the list is sent again. */
  fun mergeDevices(admission: Devices.Admission.In, rules: RootHelper) {
    for (twin in admission.merged) for (slot in rules.context.client.slotsOfDevice(twin.id)) client.disconnect(slot)
    log("${admission.device.displayName}: ${admission.merged.size} earlier entries of it merged")
    sendPeers()
  }

  /** Tells every link of device why it goes ({"t":"error",code,msg}) and closes them. */
  fun evict(device: Devices.Device, code: String, msg: String) {
    val error = JSONObject().put("t", "error").put("code", code).put("msg", msg)
    for (slot in client.slotsOfDevice(device.id)) {
      runCatching { client.send(slot, error, false) }
      client.disconnect(slot)
    }
    log("${device.displayName} disconnected: $code")
  }

  /** A removed device paired again with a new pairing key and is back (BridgeServiceRunnable 17). */
  fun onDeviceReturned(name: String?) {
    BridgeServiceRunnable(this, name ?: "A device", 17).run()
    sendPeers()
  }

  /** The registry's rows for the Devices screen. */
  fun devicesList(): List<DeviceRow> {
    val future = CompletableFuture<List<DeviceRow>>()
    deviceRowsTask(future, this).run()
    return future.get()
  }

  /**
   * Sends every connected device the active devices ({"t":"peers","list":[{id, name, kind,
   * online, in_call, intercom, gcall, me}]}); in an enterprise a device without the colleagues
   * permission sees only itself.
   */
  fun sendPeers() {
    val all = devices.all().filter { it.status == Devices.Status.ACTIVE }
    for (slot in client.mains()) {
      val me = client.deviceOfSlot(slot)
      val everyone = !plan.enterprise || devices.allowed(me, "colleagues", plan)
      val list = JSONArray()
      for (d in all) {
        if (!everyone && d.id != me) continue
        list.put(JSONObject().put("id", d.peerId).put("name", d.displayName).put("kind", d.kind.wire)
          .put("online", client.isConnected(d.id)).put("in_call", inCall(d)).put("intercom", d.intercom)
          .put("gcall", d.gcall).put("me", d.id == me))
      }
      runCatching { client.send(slot, JSONObject().put("t", "peers").put("list", list), false) }
    }
  }

  /**
   * Removes a device: it is refused from now on. A device that still pairs with the shared key
   * (no confirmed key of its own) knows that key, so the shared key is made anew; then the
   * devices that still use the shared key must pair again (stillShared), and the removed one may
   * come back only by pairing with the new key (backByPairing).
   */
  fun removeDevice(id: String): RemovalDone {
    val oldKey = prefs.pairingKey
    val removal = synchronized(devices) {
      val device = devices.byId[id] ?: return RemovalDone(emptyList<Devices.Device>(), false)
      val newSharedKey = !(device.key != null && device.keyOk)
      device.status = Devices.Status.REMOVED
      device.removedUnder = Trace.keyTag(oldKey)
      val stillShared = if (!newSharedKey) ArrayList() else
        devices.byId.values.filterTo(ArrayList()) { it.status == Devices.Status.ACTIVE && !(it.key != null && it.keyOk) }
      devices.persist()
      Devices.Removal(newSharedKey, stillShared, false)
    }
    val device = devices[id] ?: return RemovalDone(removal.stillShared, false)
    if (removal.newSharedKey) {
      prefs.prefs.edit().remove("pairing_key").apply()
      val newKey = prefs.pairingKey
      bleWake?.let { it.handler.post(SerialRunnable(3, it, Secure.pairingKeyBytes(newKey))) }
      for (other in removal.stillShared) for (slot in client.slotsOfDevice(other.id)) client.disconnect(slot)
    }
    val back = devices.comesBackByPairing(id, prefs.pairingKey)
    evict(device, "removed", Trace.msgRemoved(device.kind, back))
    log("${device.displayName} removed" + if (removal.newSharedKey) "; the pairing key is new" else "")
    sendPeers()
    return RemovalDone(removal.stillShared, back)
  }

  /**
   * Makes a replaced device the connected one again: on the regular plan the active device of its
   * kind steps aside (and is told why); in an enterprise it needs a free seat.
   */
  fun relinkDevice(id: String) {
    val evicted = ArrayList<Devices.Device>()
    val device = synchronized(devices) {
      val device = devices.byId[id]?.takeIf { it.status == Devices.Status.REPLACED } ?: return
      if (plan.enterprise) {
        if (devices.byId.values.count { it.status == Devices.Status.ACTIVE } >= plan.limit) {
          log("${device.displayName} can't come back: the plan's ${plan.limit} devices are in use")
          return
        }
      } else {
        for (other in devices.byId.values) {
          if (other !== device && other.kind == device.kind && other.status == Devices.Status.ACTIVE) {
            other.status = Devices.Status.REPLACED
            evicted += other
          }
        }
      }
      device.status = Devices.Status.ACTIVE
      devices.persist()
      device
    }
    for (loser in evicted) evict(loser, "device_limit", Trace.msgTaken(loser.kind))
    log("${device.displayName} is the connected ${device.kind.label} again")
    sendPeers()
  }

  /** Lets a removed device pair again (BridgeServiceRunnable's else branch). */
  fun allowDeviceAgain(id: String) = BridgeServiceRunnable(this, id, 18).run()
  // endregion devices

  // region calls
  // The phone call as the paired devices see it. All of it changes on the bridge executor.
  // callState is "idle", "ringing", "dialing" or "active"; callId is the call's start time.
  @Volatile var callState = "idle"
  @Volatile var callId: String? = null
  @Volatile var number: String? = null
  @Volatile var name: String? = null
  @Volatile var callSim: Int? = null
  @Volatile var direction: String? = null
  @Volatile var primaryCall: Call? = null
  @Volatile var second: SecondCall? = null
  @Volatile var held = false

  // bridged: the call's audio runs through owner, the slot that answered or dialled it.
  @Volatile var bridged = false
  @Volatile var owner: String? = null
  @Volatile var answerRequested = false
  @Volatile var answerBy: String? = null

  // A dial asked by a peer: the request id and its slot, until the call starts.
  @Volatile var dialRequested: String? = null
  @Volatile var dialBy: String? = null

  // Ring-first routing: until routeUntil a ringing call shows only on device routeFirst.
  @Volatile var routeFirst: String? = null
  @Volatile var routeUntil = 0L

  // The owner's link dropped during the call: that slot may take it back until rebridgeUntil.
  @Volatile var rebridgeSlot: String? = null
  @Volatile var rebridgeUntil = 0L

  /** Call audio runs between the engine and the owner. */
  @Volatile var audioOn = false

  /** The call transfer in progress, if any. */
  @Volatile var transfer: Transfer? = null

  // Plays hold music to the caller while a transfer rings.
  @Volatile private var holdMusic: ScheduledFuture<*>? = null

  /** The internal calls between paired devices. */
  val intercom = Intercom()

  /** Mixes the phone line into a group call while one runs. */
  @Volatile internal var lineMixer: GroupMixer? = null

  val sims: SimRepository by lazy {
    SimRepository(this) { BridgeServiceExternalSyntheticLambda2(this, 19).invoke() }.also { it.refresh() }
  }

  val calls: CallController by lazy {
    // The live calls (CompanionCalls) are synced into the call state on the bridge executor.
    CompanionCalls.onChange = { bridge.execute(BridgeServiceAction(this, 8)) }
    CallController(this, sims) { state, incoming, slot -> bridge.execute { onCallState(state, incoming, slot) } }
  }

  /** Activity events of the open call; names come from the device list. */
  val tracker = CallTracker(BridgeServiceLambda3(this, 0), BridgeServiceLambda3(this, 0xf))

  val filters: Filters by lazy { Filters(this) }
  val names: ContactNames by lazy { ContactNames(this) }

  // The contacts watcher startTelephony registers; stopTelephony lets it go.
  private var contactsObserver: android.database.ContentObserver? = null

  /** Starts watching calls, texts, SIMs and contacts, and the scheduled-text and reminder tick. */
  fun startTelephony() {
    runCatching { sims.subscriptions.addOnSubscriptionsChangedListener(sims.executor, sims.listener) }
    calls.resubscribe()
    if (granted(android.Manifest.permission.READ_SMS)) sms.start()
    runCatching {
      val observer = BridgeServiceContentObserver(this)
      contentResolver.registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, observer)
      contactsObserver = observer
    }
    ticker.scheduleWithFixedDelay(BridgeServiceAction(this, 10), 20, 30, TimeUnit.SECONDS)
  }

  fun stopTelephony() {
    CompanionCalls.onChange = null
    calls.stop()
    runCatching { sims.subscriptions.removeOnSubscriptionsChangedListener(sims.listener) }
    contactsObserver?.let { runCatching { contentResolver.unregisterContentObserver(it) } }
    contactsObserver = null
    sms.stop()
  }

  /** The device behind [slot]: its main slot, which is the device id. */
  fun deviceOf(slot: String): String = client.deviceOfSlot(slot) ?: slot

  /** Whether [device] holds the phone call or is inside an internal call. */
  fun inCall(device: Devices.Device): Boolean = onLine(device.id) || intercom.of(device.id)?.isIn(device.id) == true

  /** Whether [device] holds the phone line. */
  fun onLine(device: String): Boolean = callState != "idle" && owner?.let(::deviceOf) == device

  /** The connected main slots that may take calls. */
  fun callTakers(): List<String> = client.mains().filter { devices.allowed(deviceOf(it), "calls", plan) }

  /** The devices a ringing call shows on now: the ring-first device alone while its turn lasts. */
  fun ringingDevices(): List<String> {
    val first = routeFirst?.takeIf { System.currentTimeMillis() < routeUntil }
    return callTakers().map(::deviceOf).filter { first == null || it == first }.distinct()
  }

  /** A change of the phone's call state, reported by CallController. */
  fun onCallState(state: Int, incoming: String?, slot: Int?) {
    val now = System.currentTimeMillis()
    when (state) {
      TelephonyManager.CALL_STATE_RINGING -> {
        // A call that rings during another one is followed through the live calls as the second.
        if (callState != "idle") return
        val blocked = if (incoming.isNullOrBlank()) filters.prefs.getBoolean("hidden", false) else filters.isBlocked(incoming)
        if (blocked) {
          runCatching { calls.telecom.endCall() }
          log("Blocked call ${masked(incoming)} declined")
          return
        }
        openCall("ringing", "in", incoming, slot, now)
        tracker.reset(now, number ?: "")
        tracker.ringAt = now
        log("Call from ${masked(number)}")
        val id = now.toString()
        routeFirst = ringFirst(number)
        if (routeFirst != null) {
          routeUntil = now + RING_FIRST_MS
          ticker.schedule(BridgeServiceRunnable(this, id, 1), RING_FIRST_MS, TimeUnit.MILLISECONDS)
        }
        sendCall()
        tracker.rangOn(ringingDevices(), now)
        wakeIfUnheard("call", id, routeFirst)
        // Voicemail or the secretary answers a call nobody took.
        if (answerMode() != VoicemailRule.Mode.NONE) {
          ticker.schedule(BridgeServiceRunnable(this, id, 3), AUTO_ANSWER_MS, TimeUnit.MILLISECONDS)
        }
        // Whether the ring takes this phone's internet away (a SIM without mobile data).
        val dataSub = android.telephony.SubscriptionManager.getDefaultDataSubscriptionId()
        val simNeedsData = sims.dual && slot != null && sims.subOfSlot(slot) != dataSub
        ticker.schedule(
          BridgeServiceRingCheck(this, id, internetKind(), simNeedsData, internetKind() == "mobile", 0),
          RING_CHECK_MS, TimeUnit.MILLISECONDS,
        )
      }
      TelephonyManager.CALL_STATE_OFFHOOK -> when (callState) {
        "idle" -> {
          // An outgoing call: dialled by a peer (dialBy) or on this phone.
          val by = dialBy?.takeIf { dialRequested != null && client.isConnected(it) }
          openCall("dialing", "out", incoming, slot, now)
          dialRequested = null
          dialBy = null
          if (number == null) number = primaryCall?.details?.handle?.schemeSpecificPart?.ifBlank { null }
          if (name == null) name = number?.let { names.lookup(it) }
          if (by != null) {
            owner = by
            bridged = true
          }
          tracker.dialed(now, number ?: "", by?.let(::deviceOf) ?: "phone", now)
          log("Call to ${masked(number)}" + (by?.let { " from ${peerName(it)}" } ?: ""))
          // The engine tells when the far end answers ("precise").
          if (engine.connected) engine.send("watch_call")
          if (bridged) startAudio()
          sendCall()
        }
        "ringing" -> {
          callState = "active"
          routeFirst = null
          val by = answerBy?.takeIf { answerRequested && client.isConnected(it) }
          val secretary = secretaryCall != null && secretaryCall == callId
          if (by != null) {
            owner = by
            bridged = true
          }
          tracker.answered(now, by?.let(::deviceOf) ?: if (secretary) "voicemail" else "phone")
          log("Call answered" + (by?.let { " on ${peerName(it)}" } ?: if (secretary) " by voicemail" else " on this phone"))
          if (bridged) startAudio()
          if (secretary) startSecretary()
          sendCall()
        }
      }
      TelephonyManager.CALL_STATE_IDLE -> {
        if (callState == "idle") return
        activityEnded(direction == "in" && !tracker.answered, direction, number, callSim)
        second?.let(::endSecond)
        stopAudio()
        log("Call ended")
        transfer = null
        holdMusic(false)
        callState = "idle"
        callId = null
        number = null
        name = null
        callSim = null
        direction = null
        primaryCall = null
        held = false
        bridged = false
        owner = null
        answerRequested = false
        answerBy = null
        routeFirst = null
        rebridgeSlot = null
        rebridgeUntil = 0L
        secretaryEnded?.countDown()
        sendCall()
        refreshNotification()
      }
    }
  }

  // Fills the call fields for a call that starts now in [state].
  private fun openCall(state: String, dir: String, incoming: String?, slot: Int?, now: Long) {
    callState = state
    callId = now.toString()
    number = incoming?.ifBlank { null }
    name = number?.let { names.lookup(it) ?: calls.contactName(it) }
    callSim = slot
    direction = dir
    held = false
    bridged = false
    owner = null
    answerRequested = false
    answerBy = null
    second = null
    // The live calls give primaryCall.
    BridgeServiceAction(this, 8).run()
  }

  // The device that last took a call with [number], when routing is on and it can take this one.
  private fun ringFirst(number: String?): String? {
    if (number == null || !plan.enterprise || !aiStore.biz.routing) return null
    val last = runCatching {
      activityDb.query(Filters.key(number), null, 0L, 0L, setOf("answer", "dial", "transfer_take"), 0L, 1)
    }.getOrNull()?.firstOrNull() ?: return null
    return last.device.takeIf { Trace.isMain(it) && client.isConnected(it) && devices.allowed(it, "calls", plan) }
  }

  /** The call message for [slot]. */
  fun callJson(slot: String): JSONObject {
    val j = JSONObject().put("t", "call").put("state", callState)
    if (callState == "idle") return j
    j.put("id", callId).put("number", number).put("name", name).put("direction", direction).put("held", held)
    callSim?.let { j.put("sim", it) }
    val by = owner
    // bridged tells a device whether the call's audio is its own.
    j.put("bridged", bridged && by == slot)
    if (by != null) j.put("on", devices.get(deviceOf(by))?.displayName ?: peerName(by)).put("on_id", deviceOf(by))
    if (answerRequested) j.put("answering", true)
    transfer?.let { t ->
      if (deviceOf(slot) in t.ringsOn(::callTakers)) j.put("transfer", JSONObject().put("id", t.ringId).put("from", t.fromName))
    }
    return j
  }

  /** Sends the call state to every main slot; [state] stands in for callState when given. */
  fun sendCall(state: String? = null) {
    for (s in client.mains()) {
      val j = callJson(s)
      if (state != null) j.put("state", state)
      runCatching { client.send(s, j, false) }
    }
  }

  /** Sends the second call to every main slot: as "waiting" while it rings in, else "call2". */
  fun sendSecond(call: SecondCall, ended: Boolean) {
    val waiting = !ended && call.state == "ringing" && call.direction == "in"
    val j = JSONObject().put("t", if (waiting) "waiting" else "call2").put("id", call.id)
      .put("state", if (ended) "idle" else call.state).put("number", call.number).put("name", call.name)
      .put("direction", call.direction).put("held", call.held).put("answered", call.answered)
    call.sim?.let { j.put("sim", it) }
    call.by?.let { j.put("on", devices.get(deviceOf(it))?.displayName ?: peerName(it)).put("on_id", deviceOf(it)) }
    for (s in client.mains()) runCatching { client.send(s, j, false) }
  }

  /** The second call is gone: tells the devices and forgets it. */
  fun endSecond(call: SecondCall) {
    if (second === call) second = null
    log("Second call with ${masked(call.number)} ended")
    sendSecond(call, true)
  }

  /** Keeps the end of the tracked call in the activity log; [missed] for an incoming call nobody answered. */
  fun activityEnded(missed: Boolean, direction: String?, number: String?, sim: Int?) {
    val t = tracker
    if (t.call == 0L) return
    val now = System.currentTimeMillis()
    if (!missed && t.answered) {
      val seconds = if (t.talkFrom > 0) CallTracker.secondsSince(t.talkFrom, now) else 0
      val device = t.hungUpBy ?: t.holder.ifEmpty { "phone" }
      val event = ActivityEvent(
        now, if (t.hungUpBy != null) "hangup" else "end", number ?: "", device,
        devices.get(device)?.displayName ?: "", t.call, seconds = seconds,
        extra = direction?.let { JSONObject().put("direction", it) },
      )
      keepActivity(listOf(event))
      if (number != null) {
        // The call log entry appears a little after the call ends.
        ticker.schedule(CallLogMatchTask(this, event, number, 0), CALL_LOG_MS, TimeUnit.MILLISECONDS)
        if (synchronized(reminders) { reminders.called(now, number) }) sendReminders(null)
        val biz = aiStore.biz
        if (plan.enterprise && biz.survey && seconds >= biz.surveyMin && t.holder.isNotEmpty()) {
          val surveyEvent = ActivityEvent(now, "survey_sent", number, t.holder, devices.get(t.holder)?.displayName ?: "", t.call)
          BridgeServiceSurveyTask(this, surveyEvent, biz.surveyText, biz.surveySim.takeIf { it >= 0 } ?: sim, 0).run()
        }
      }
    }
    t.reset(0L, "")
  }

  /** Stops call audio that no device takes any more. */
  fun dropUnbridgedAudio() {
    if (audioOn && (!bridged || owner == null) && lineMixer == null) stopAudio()
  }

  /** Starts call audio between the engine and the owner. */
  fun startAudio() {
    val slot = owner ?: return
    if (!engine.connected) {
      client.send(slot, JSONObject().put("t", "error").put("code", "engine").put("msg", getString(R.string.call_no_engine)), false)
      return
    }
    if (!audioOn) engine.send("start", "call" to callId)
    audioOn = true
    client.send(slot, JSONObject().put("t", "audio").put("on", true), false)
    log("Call audio on ${peerName(slot)}")
  }

  /** Stops call audio and tells the device that had it. */
  fun stopAudio() {
    if (!audioOn) return
    audioOn = false
    if (engine.connected) engine.send("stop")
    val slot = owner ?: client.audioSlot
    runCatching { client.send(slot, JSONObject().put("t", "audio").put("on", false), false) }
  }

  /** A peer's request about the phone call; true when it was one. */
  fun onCallMessage(slot: String, msg: JSONObject): Boolean {
    val now = System.currentTimeMillis()
    val id = msg.optString("id")
    val device = deviceOf(slot)
    when (msg.optString("t")) {
      "answer" -> {
        val other = second
        val t = transfer
        when {
          other != null && id == other.id -> {
            other.answered = true
            other.by = slot
            other.call?.let(calls::answer)
            sendSecond(other, false)
          }
          t != null && id == t.ringId -> takeTransfer(slot, t)
          callState == "ringing" -> {
            if (!devices.allowed(device, "calls", plan)) return refuse(slot, getString(R.string.call_not_allowed))
            answerRequested = true
            answerBy = slot
            routeFirst = null
            primaryCall?.let(calls::answer) ?: runCatching { calls.telecom.acceptRingingCall() }
            // Telecom sometimes lets the answer pass: it is asked again, then the call key.
            ANSWER_RETRY_MS.forEachIndexed { i, ms ->
              ticker.schedule(BridgeServiceExternalSyntheticLambda195(this, slot, i, 0), ms, TimeUnit.MILLISECONDS)
            }
            sendCall()
          }
          // An active call moves to this device.
          callState != "idle" -> takeCall(slot)
        }
      }
      "end" -> {
        val other = second
        when {
          other != null && id == other.id -> other.call?.let(calls::end)
          callState == "ringing" -> {
            tracker.declined(device, false, now)
            primaryCall?.let(calls::reject) ?: BridgeServiceRunnable(this, callId ?: "", 7).run()
          }
          callState != "idle" -> {
            tracker.hangUp(device)
            primaryCall?.let(calls::end) ?: BridgeServiceRunnable(this, callId ?: "", 7).run()
          }
        }
      }
      "decline" -> {
        if (callState != "ringing") return true
        val text = msg.optString("text").trim()
        tracker.declined(device, text.isNotEmpty(), now)
        primaryCall?.let(calls::reject) ?: BridgeServiceRunnable(this, callId ?: "", 7).run()
        val to = number
        if (text.isNotEmpty() && to != null) io.execute(BridgeServiceLambda168(this, to, text, callSim, slot))
      }
      "dial" -> {
        val to = msg.optString("number").trim()
        if (to.isEmpty()) return true
        if (callState != "idle") return refuse(slot, getString(R.string.call_busy))
        if (!devices.allowed(device, "calls", plan)) return refuse(slot, getString(R.string.call_not_allowed))
        val request = id.ifEmpty { now.toString() }
        dialRequested = request
        dialBy = slot
        val error = calls.place(to, if (msg.has("sim")) msg.optInt("sim") else null)
        if (error != null) {
          dialRequested = null
          dialBy = null
          return refuse(slot, error)
        }
        ticker.schedule(BridgeServiceJob(this, request, slot, 1), DIAL_CHECK_MS, TimeUnit.MILLISECONDS)
      }
      "dtmf" -> {
        val digits = msg.optString("digits").filter { it in "0123456789*#" }
        if (digits.isNotEmpty()) io.execute(BridgeServiceRunnable(this, digits, 9))
      }
      "hold" -> {
        val call = primaryCall ?: return true
        val on = msg.optBoolean("on", true)
        calls.main.post { if (on) call.hold() else call.unhold() }
      }
      "swap" -> {
        val first = primaryCall ?: return true
        val other = second?.call ?: return true
        calls.main.post {
          if (first.details.state == Call.STATE_HOLDING) {
            other.hold()
            first.unhold()
          } else {
            first.hold()
            other.unhold()
          }
        }
      }
      "take" -> if (callState == "active" || callState == "dialing") takeCall(slot)
      "release" -> if (owner == slot) {
        stopAudio()
        bridged = false
        owner = null
        sendCall()
      }
      "transfer" -> {
        if (owner != slot || callState != "active") return true
        if (!devices.allowed(device, "transfer", plan)) return refuse(slot, getString(R.string.call_not_allowed))
        val to = msg.optString("to").ifEmpty { null }
        val t = Transfer(slot, peerName(slot), to, "x$now", if (to != null) Transfer.Stage.TARGET else Transfer.Stage.ALL, now)
        transfer = t
        // The caller hears hold music, not the device handing the call over.
        runCatching { client.send(slot, JSONObject().put("t", "audio").put("on", false), false) }
        holdMusic(true)
        keepActivity(listOf(ActivityEvent(now, "transfer", number ?: "", device, devices.get(device)?.displayName ?: "", tracker.call,
          extra = to?.let { JSONObject().put("to", it) })))
        log("Call transfer from ${peerName(slot)}")
        ringTransfer(t)
      }
      "transfer_cancel" -> {
        val t = transfer ?: return true
        if (t.from != slot) return true
        transfer = null
        holdMusic(false)
        if (audioOn && owner == slot) runCatching { client.send(slot, JSONObject().put("t", "audio").put("on", true), false) }
        sendCall()
      }
      "reject_text" -> {
        val list = msg.optJSONArray("list") ?: return true
        prefs.prefs.edit().putString("reject_texts", list.toString()).apply()
        sendQuickReplies(null)
      }
      else -> return false
    }
    return true
  }

  // Refuses a call request of [slot] with [text]; always true (the message was a call request).
  private fun refuse(slot: String, text: String): Boolean {
    refuseClientMessage(this, slot, text)
    return true
  }

  // The active call's audio moves to [slot].
  private fun takeCall(slot: String) {
    if (!devices.allowed(deviceOf(slot), "calls", plan)) return
    val before = owner
    if (before != null && before != slot && audioOn) {
      runCatching { client.send(before, JSONObject().put("t", "audio").put("on", false), false) }
    }
    owner = slot
    bridged = true
    tracker.holder = deviceOf(slot)
    startAudio()
    sendCall()
  }

  // Rings [t] on its devices and gives them RING_TRANSFER_MS to take it.
  private fun ringTransfer(t: Transfer) {
    sendCall()
    wakeIfUnheard("call", t.ringId, null)
    ticker.schedule(BridgeServiceRunnable(this, t.ringId, 13), RING_TRANSFER_MS, TimeUnit.MILLISECONDS)
  }

  // [slot] takes the transferred call.
  private fun takeTransfer(slot: String, t: Transfer) {
    transfer = null
    holdMusic(false)
    val device = deviceOf(slot)
    keepActivity(listOf(ActivityEvent(System.currentTimeMillis(), "transfer_take", number ?: "", device,
      devices.get(device)?.displayName ?: "", tracker.call)))
    log("Call transfer taken by ${peerName(slot)}")
    takeCall(slot)
  }

  /** The transfer ring [ringId] went unanswered: ring everyone next, or give the call back. */
  fun advanceTransfer(ringId: String) {
    val t = transfer ?: return
    if (t.ringId != ringId) return
    if (t.stage == Transfer.Stage.TARGET) {
      t.stage = Transfer.Stage.ALL
      t.ringId = "x" + System.currentTimeMillis()
      ringTransfer(t)
      return
    }
    transfer = null
    holdMusic(false)
    log("Call transfer not taken")
    // The call goes back to the device that handed it over.
    runCatching { client.send(t.from, JSONObject().put("t", "transfer").put("ok", false), false) }
    if (audioOn && owner == t.from) runCatching { client.send(t.from, JSONObject().put("t", "audio").put("on", true), false) }
    sendCall()
  }

  // Starts or stops the hold music (20 ms of HoldTone at a time, while call audio is on).
  private fun holdMusic(on: Boolean) {
    holdMusic?.cancel(false)
    holdMusic = if (on) ticker.scheduleAtFixedRate(SerialRunnable(7, this, HoldTone(0)), 0, 20, TimeUnit.MILLISECONDS) else null
  }

  /** The intercom message for [device] about [call]. */
  fun intercomJson(call: Intercom.Call, device: String, ended: Boolean, missed: Boolean): JSONObject {
    val members = JSONArray()
    for (d in call.inside) members.put(JSONObject().put("id", d).put("name", devices.get(d)?.displayName ?: d).put("state", "in"))
    for (d in call.ringingOn.keys) members.put(JSONObject().put("id", d).put("name", devices.get(d)?.displayName ?: d).put("state", "ringing"))
    val j = JSONObject().put("t", "intercom").put("id", call.id)
      .put("state", if (ended) "ended" else if (call.state == Intercom.State.ACTIVE) "active" else "ringing")
      .put("from", call.from).put("from_name", devices.get(call.from)?.displayName ?: call.from)
      .put("group", call.group).put("members", members)
      .put("in", call.isIn(device)).put("ringing", call.ringsOn(device))
    if (missed) j.put("missed", true)
    call.line?.let { j.put("line", it) }
    return j
  }

  /** Sends [call] to everyone in it or rung by it. */
  fun sendIntercom(call: Intercom.Call) {
    for (d in call.everyone) runCatching { client.send(d, intercomJson(call, d, false, false), false) }
  }

  /** Acts on a device leaving an internal call: tells the others, or ends the call. */
  fun intercomLeft(trace: Intercom.Leave, reason: String, notifyMulti: Boolean) {
    when (trace) {
      is Intercom.Leave.None -> Unit
      is Intercom.Leave.Left -> {
        log("Internal call: ${devices.get(trace.slot)?.displayName ?: trace.slot} left ($reason)")
        runCatching { client.send(trace.slot, intercomJson(trace.call, trace.slot, true, false), false) }
        if (notifyMulti || !trace.call.group) sendIntercom(trace.call)
      }
      is Intercom.Leave.Ended -> finishIntercom(trace.call, guiOut = notifyMulti, why = reason, endedSlot = trace.slot)
    }
  }

  /** Ends [call]: every device in it, rung by it or [endedSlot] is told, with [why] in the log. */
  fun finishIntercom(call: Intercom.Call, guiOut: Boolean, why: String, endedSlot: String?) {
    synchronized(intercom) { intercom.calls.remove(call.id) }
    log("Internal call ended: $why")
    val missed = call.answered.isEmpty()
    val told = (call.everyone + listOfNotNull(endedSlot, call.from, call.to)).distinct()
    for (d in told) runCatching {
      client.send(d, intercomJson(call, d, true, missed && d != call.from), false)
      client.send(d, JSONObject().put("t", "audio").put("on", false).put("intercom", call.id), false)
    }
    if (call.group) groupRecordEnd(call, call.id)
    if (!intercom.talking) lineMixer = null
    if (guiOut) refreshNotification()
  }

  /** After a lost link has had 15 s to come back, checks whether [slot] left internal call [id]. */
  fun intercomHangDeadline(id: String, slot: String) = BridgeServiceJob(this, id, slot, 2).run()

  /** A peer's request about an internal call; true when it was one. */
  fun onIntercomMessage(slot: String, msg: JSONObject): Boolean {
    val now = System.currentTimeMillis()
    val me = deviceOf(slot)
    when (msg.optString("t")) {
      "intercom", "gcall" -> {
        val targets = msg.optJSONArray("to")?.let { a -> (0 until a.length()).map { a.optString(it) } }
          ?: listOf(msg.optString("to"))
        val to = targets.filter { it.isNotEmpty() && it != me }.distinct().take(4)
        if (to.isEmpty()) return true
        if (!devices.allowed(me, "intercom", plan)) return refuse(slot, getString(R.string.intercom_not_allowed))
        val offline = to.filter { !client.isConnected(it) }
        if (offline.size == to.size) return refuse(slot, getString(R.string.intercom_offline))
        val (call, busyOnes) = synchronized(intercom) {
          if (intercom.of(me) != null) return refuse(slot, getString(R.string.intercom_busy))
          val free = to.filter { it !in offline && intercom.of(it) == null && !onLine(it) }
          if (free.isEmpty()) return refuse(slot, getString(R.string.intercom_busy))
          val c = Intercom.Call(intercom.newId(), me, free.first(), now, group = to.size > 1)
          intercom.calls[c.id] = c
          for (other in free.drop(1)) c.ringingOn[other] = now
          c to (to - free.toSet())
        }
        log("Internal call from ${devices.get(me)?.displayName ?: me} to ${call.ringingOn.size} device(s)")
        if (busyOnes.isNotEmpty()) client.send(slot, JSONObject().put("t", "intercom_busy").put("id", call.id).put("busy", JSONArray(busyOnes)), false)
        sendIntercom(call)
        for (d in call.ringingOn.keys) ringIntercom(call, d)
      }
      "intercom_add" -> {
        val other = msg.optString("to")
        val (call, why) = intercom.add(me, other, now, ::onLine)
        if (call == null) return refuse(slot, why ?: "")
        sendIntercom(call)
        ringIntercom(call, other)
      }
      "intercom_answer" -> {
        val call = synchronized(intercom) {
          val c = intercom.calls[msg.optString("id")]?.takeIf { it.ringsOn(me) } ?: return true
          c.ringingOn.remove(me)
          c.inside.add(me)
          c.answered.add(me)
          c.state = Intercom.State.ACTIVE
          c
        }
        log("Internal call answered by ${devices.get(me)?.displayName ?: me}")
        mixCall(call)
        sendIntercom(call)
        for (d in call.inside) runCatching {
          client.send(d, JSONObject().put("t", "audio").put("on", true).put("intercom", call.id), false)
        }
      }
      "intercom_end" -> {
        val leave = synchronized(intercom) {
          val c = intercom.calls[msg.optString("id")] ?: return true
          if (!c.isIn(me) && !c.ringsOn(me)) return true
          intercom.left(c, me)
        }
        intercomLeft(leave, "ended by ${devices.get(me)?.displayName ?: me}", true)
      }
      else -> return false
    }
    return true
  }

  /**
   * Joins [call]'s members (and the line when it is in) to the group mixer, which the first active
   * call starts on its own thread and finishIntercom drops; a group call is recorded when the
   * recording settings ask for it.
   */
  private fun mixCall(call: Intercom.Call) = synchronized(intercom) {
    val m = lineMixer ?: GroupMixer().also { m ->
      lineMixer = m
      val runs = Executors.newSingleThreadScheduledExecutor(SerialThreadFactory(2, this))
      runs.scheduleAtFixedRate({ if (lineMixer === m) mixFrame(m) else runs.shutdown() }, 20, 20, TimeUnit.MILLISECONDS)
    }
    for (d in call.inside) m.join(d)
    if (call.line != null) m.join("line")
    if (call.group && aiStore.biz.recordAll && aiStore.recordAllAccepted) groupRecs.putIfAbsent(call.id, GroupRec(
      AiCalls.Recorder(4 * 3_600_000L), devices.get(call.from)?.displayName ?: call.from, System.currentTimeMillis(), number.takeIf { call.line != null }))
  }

  // Every 20 ms: in each active internal call every member hears the others on its own link, the
  // line (when in) hears the members, and a recorded group call keeps them all.
  private fun mixFrame(m: GroupMixer) {
    val frames = m.take()
    for (call in intercom.all()) {
      if (call.state != Intercom.State.ACTIVE) continue
      val members = synchronized(intercom) { call.inside + listOfNotNull("line".takeIf { call.line != null }) }
      val voices = frames.filterKeys { it in members }
      for (d in members) GroupMixer.others(voices, d).let { if (d == "line") engine.sendAudio(it) else client.sendAudio(it, d) }
      groupRecs[call.id]?.recorder?.near(GroupMixer.others(voices, ""))
    }
  }

  // Rings [device] for [call]: wakes it when asleep, and gives up after 29 s unanswered.
  private fun ringIntercom(call: Intercom.Call, device: String) {
    wakeIfUnheard("intercom", call.id, device)
    devices.get(device)?.let { d ->
      ticker.schedule(DeferIntercomCheck(this, call.id, device, d), RING_INTERCOM_MS, TimeUnit.MILLISECONDS)
    }
  }
  // endregion calls

  // region sms
  /** The slot whose delete request the engine is working on; told the outcome. */
  @Volatile var deleteBy: String? = null

  /**
   * The phone's texts; new ones go through BridgeServiceLambda3 (6), read ones to the devices,
   * deleted ones and the conversations they emptied through BridgeServiceLambda3 (7, 8).
   */
  val sms: SmsRepository by lazy {
    SmsRepository(this, names, sims).also { repository ->
      val onText = BridgeServiceLambda3(this, 6)
      repository.onMessage = { message -> onText.invoke(message) }
      repository.onRead = { ids -> bridge.execute(BridgeServiceListAction(this, ids.toList(), 0)) }
      repository.onDeleted = { ids, threads ->
        BridgeServiceLambda3(this, 7).invoke(ids)
        if (threads.isNotEmpty()) BridgeServiceLambda3(this, 8).invoke(threads)
      }
    }
  }

  /** Carries SMS events to the paired devices. */
  val tunnel = SmsTunnel(this)

  /**
   * The reaction a text [row] makes ("Loved “…”"), aimed at the newest message of its thread that
   * it quotes; null for an ordinary text or a quote that names no message.
   */
  fun reactionOf(row: JSONObject): ReactionRef? {
    val reaction = Reactions.parse(row.optString("body")) ?: return null
    val quoted = ReadMarks.normalize(reaction.quoted)
    val target = sms.conversation(50, row.optString("address")).asReversed().firstOrNull {
      it.optString("id") != row.optString("id") && Reactions.matches(quoted, ReadMarks.normalize(it.optString("body")))
    } ?: return null
    return ReactionRef(target.optString("id"), reaction.emoji, reaction.removed)
  }

  /** The last inbound texts, for BLE wake-ups of an iPhone, by message id. */
  val bleTexts = LinkedHashMap<String, BleWake.Text>()

  /** The contacts hash last sent to each slot, so unchanged contacts are not sent again. */
  val contactsSentTo = ConcurrentHashMap<String, Int>()

  // The stores, built on first use by BridgeServiceExternalSyntheticLambda2.
  val scheduledTexts by lazy { BridgeServiceExternalSyntheticLambda2(this, 29).invoke() as ScheduledTexts }
  internal val reminders by lazy { BridgeServiceExternalSyntheticLambda2(this, 28).invoke() as Reminders }
  internal val favorites by lazy { BridgeServiceExternalSyntheticLambda2(this, 12).invoke() as Favorites }
  val doNotSend by lazy { BridgeServiceExternalSyntheticLambda2(this, 15).invoke() as DoNotSend }
  val surveys by lazy { BridgeServiceExternalSyntheticLambda2(this, 14).invoke() as Surveys }

  // Reminders that came due up to this time have been announced.
  private var remindedUpTo = System.currentTimeMillis()

  /** The connected main slots whose device announced [feature]. */
  private fun mainsWith(feature: String): List<String> =
    client.mains().filter { peers[it]?.features?.contains(feature) == true }

  // Sends [json] to [slot], or with a null slot to every main slot that announced [feature].
  private fun sendTo(slot: String?, feature: String, json: JSONObject) {
    for (s in if (slot != null) listOf(slot) else mainsWith(feature)) runCatching { client.send(s, json, false) }
  }

  /** Whether the device behind [slot] knows texts held back by the spam rule. */
  fun heldAware(slot: String): Boolean = peers[deviceOf(slot)]?.features?.contains("held") == true

  /** Sends [slot] the ids of the held texts. */
  fun sendHeld(slot: String) {
    client.send(slot, JSONObject().put("t", "held").put("ids", JSONArray(sms.held.toList())), false)
  }

  /** Sends the held texts themselves to [slot], a device that knows them, when it connects. */
  fun deliverHeld(slot: String) {
    val held = sms.held
    if (held.isEmpty()) return
    for (message in sms.byIds(held.toList(), true)) {
      runCatching { client.send(slot, JSONObject().put("t", "sms").put("message", message), false) }
    }
  }

  /** Sends one text to the devices at once, as it is. */
  fun deliver(message: JSONObject) {
    tunnel.send(JSONObject().put("t", "sms").put("message", message), message.optString("box") == "in")
  }

  /**
   * Holds back an inbound text that the spam rule catches: an advertising text from a number not
   * in the contacts, with the opt-out keyword at its end. Devices that know held texts get it
   * again marked held; the others are told to remove it.
   */
  fun triage(id: String, number: String, text: String) {
    if (!filters.prefs.getBoolean("spam", true)) return
    val row = id.toLongOrNull() ?: return
    if (names.lookup(number) != null) return
    if (!Filters.OPT_OUT.containsMatchIn(OrgRules.normalise(text))) return
    sms.hold(row)
    log("Text ${id.takeLast(5)} held (advertising)")
    sms.byIds(listOf(row), true).firstOrNull()?.let { BridgeServiceLambda3(this, 0xa).invoke(it) }
    bridge.execute(BridgeServiceListAction(this, listOf(row), 4))
    bridge.execute(BridgeServiceAction(this, 7))
  }

  /** The tag a push about a text from [from] carries instead of the number. */
  fun pushTagOf(from: String): String? = if (from.isBlank()) null else Trace.keyTag(ContactsHelper.personKey(from))

  /** Counts one automatic AI reply that went out. */
  fun tallyAutoReply(id: String) {
    enterpriseStats.count("ai_auto")
    log("Reply by itself sent (${id.takeLast(5)})")
  }

  /** The texts a call can be declined with, to [slot] or every device that shows them. */
  fun sendQuickReplies(slot: String?) {
    val stored = prefs.prefs.getString("reject_texts", null)
    val list = stored?.let { runCatching { JSONArray(it) }.getOrNull() }
      ?: JSONArray(listOf(getString(R.string.reject_text_later), getString(R.string.reject_text_meeting), getString(R.string.reject_text_write)))
    sendTo(slot, "reject_text", JSONObject().put("t", "reject_text").put("list", list))
  }

  /** Sends the contacts to every device that keeps them and has not got this version yet. */
  fun pushContacts() {
    val takers = mainsWith("contacts").filter { devices.allowed(it, "contacts", plan) }
    if (takers.isEmpty() || !granted(android.Manifest.permission.READ_CONTACTS)) return
    val hash = ContactsRepository(this).all().joinToString("\u0000") { it.toString() }.hashCode()
    for (s in takers) if (contactsSentTo[s] != hash) BridgeServiceRunnable(this, s, 8).run()
  }

  /** The contacts changed (or a device came): they go out a little later, on the sync worker. */
  fun contactsChanged() {
    ticker.schedule(BridgeServiceExternalSyntheticLambda26(this, 28), 3, java.util.concurrent.TimeUnit.SECONDS)
  }

  /** Sends the scheduled texts to [slot], or to every device that shows them. */
  fun sendScheduled(slot: String?) =
    sendTo(slot, "scheduled", BridgeServiceExternalSyntheticLambda2(this, 7).invoke() as JSONObject)

  /** Sends the call-back reminders to [slot], or to every device that shows them. */
  fun sendReminders(slot: String?) =
    sendTo(slot, "reminders", BridgeServiceExternalSyntheticLambda2(this, 4).invoke() as JSONObject)

  /** Sends each device its favorites: its own list when it has one, else the shared one. */
  fun sendFavorites(slot: String?) {
    for (s in if (slot != null) listOf(slot) else mainsWith("favorites")) {
      val (list, own) = synchronized(favorites) {
        val mine = favorites.byDevice[deviceOf(s)]
        (mine ?: favorites.shared) to (mine != null)
      }
      runCatching { client.send(s, Trace.json(list, own), false) }
    }
  }

  /** Sends the do-not-send list to [slot], or to every device that shows it. */
  fun sendDnd(slot: String?) {
    val list = JSONArray(doNotSend.all().map { it.toJson() })
    sendTo(slot, "dnd", JSONObject().put("t", "dnd").put("list", list))
  }

  /** Puts [number] on the do-not-send list or takes it off; [by] is a device id, "phone" or "word". */
  fun dndSet(number: String, by: String, on: Boolean) {
    val byName = devices.get(by)?.displayName ?: ""
    if (!doNotSend.set(number, on, by, byName)) return
    dndChanges.value = dndChanges.value + 1
    log("Do not send ${if (on) "on" else "off"} for ${masked(number)} ($by)")
    keepActivity(listOf(ActivityEvent(System.currentTimeMillis(), "dnd", number, by, byName, extra = JSONObject().put("on", on))))
    sendDnd(null)
  }

  /** Sends the scheduled texts that are due, on the io worker, one batch at a time. */
  fun scheduledTick() {
    io.execute {
      val due = synchronized(scheduledTexts) {
        val now = scheduledTexts.now()
        scheduledTexts.list.filter { it.state == ScheduledTexts.State.WAITING && it.due <= now }
      }
      if (due.isNotEmpty()) BridgeServiceListAction(this, due, 1).run()
    }
  }

  /** Announces the reminders that came due since the last tick, on this phone and to the devices. */
  fun remindersTick() {
    val now = System.currentTimeMillis()
    val due = reminders.all().filter { it.due in (remindedUpTo + 1)..now }
    remindedUpTo = now
    if (due.isEmpty()) return
    val nm = getSystemService(NotificationManager::class.java) ?: return
    nm.createNotificationChannel(NotificationChannel("reminders", getString(R.string.reminders_channel), NotificationManager.IMPORTANCE_HIGH))
    for (r in due) {
      log("Reminder: call ${masked(r.number)} back")
      nm.notify(
        REMINDER_NOTIFICATION + (r.id.hashCode() and 0xff),
        Notification.Builder(this, "reminders").setSmallIcon(R.drawable.logo_mark)
          .setContentTitle(getString(R.string.reminder_title, r.name?.ifEmpty { null } ?: r.number))
          .setContentText(getString(R.string.reminder_text, r.number)).setAutoCancel(true).build(),
      )
    }
    sendTo(null, "reminders", JSONObject().put("t", "reminder_due").put("list", JSONArray(due.map { it.toJson() })))
  }

  /** Marks texts read that a device read: in the SMS provider and in the messaging app's notification. */
  private fun markRead(slot: String, ids: List<Long>) {
    val rows = sms.byIds(ids, true).filter { it.optString("box") == "in" }
    if (rows.isEmpty()) return
    if (sms.canWrite) runCatching {
      contentResolver.update(
        Telephony.Sms.CONTENT_URI, ContentValues().apply { put(Telephony.Sms.READ, 1); put(Telephony.Sms.SEEN, 1) },
        "${Telephony.Sms._ID} IN (${rows.joinToString(",") { "?" }})", rows.map { it.optString("id") }.toTypedArray(),
      )
    }
    // The messaging app's notification about these senders is marked read through its own action.
    SmsNotifications.instance?.let { listener ->
      val app = Telephony.Sms.getDefaultSmsPackage(this)
      val senders = rows.flatMap { listOf(it.optString("address"), it.optString("name")) }.filter { it.isNotEmpty() && it != "null" }
      for (sbn in runCatching { listener.activeNotifications }.getOrDefault(emptyArray())) {
        if (sbn.packageName != app) continue
        val title = sbn.notification.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() ?: continue
        if (senders.none { title.contains(it) }) continue
        val action = sbn.notification.actions?.firstOrNull { a ->
          val label = a.title?.toString()?.lowercase() ?: return@firstOrNull false
          SmsNotifications.MARK_READ_TITLES.any { label.contains(it) } && SmsNotifications.NOT_READ_TITLES.none { label.contains(it) }
        } ?: continue
        runCatching { action.actionIntent.send() }
      }
    }
    val device = deviceOf(slot)
    val name = devices.get(device)?.displayName ?: ""
    keepActivity(rows.map { ActivityEvent(System.currentTimeMillis(), "sms_read", it.optString("address"), device, name, text = it.optString("id").toLong()) })
  }

  /** A peer's request about texts, contacts, the call log or the lists kept here; true when it was one. */
  fun onSmsMessage(slot: String, msg: JSONObject): Boolean {
    val device = deviceOf(slot)
    when (msg.optString("t")) {
      "sms_send" -> {
        val to = msg.optString("to").trim()
        val body = msg.optString("body")
        if (to.isEmpty() || body.isEmpty()) return true
        val ref = msg.optString("ref").ifEmpty { "s" + System.currentTimeMillis() }
        io.execute {
          val sent = granted(android.Manifest.permission.SEND_SMS) && sms.send(if (msg.has("sim")) msg.optInt("sim") else null, to, body, ref)
          if (sent) activitySent(device, to, null)
          else client.send(slot, JSONObject().put("t", "error").put("code", "sms").put("ref", ref).put("msg", getString(R.string.sms_not_sent)), false)
        }
      }
      "sms_get" -> io.execute(BridgeServiceRequestTask(this, slot, msg, 1))
      "sms_delete" -> {
        // The engine deletes them (this app may not write texts); its "sms_done" answers deleteBy.
        deleteBy = slot
        engine.send("sms_delete", "ids" to (msg.optJSONArray("ids") ?: JSONArray()))
      }
      "sms_read" -> {
        val a = msg.optJSONArray("ids") ?: return true
        val ids = (0 until a.length()).map { a.optLong(it) }.filter { it > 0 }
        io.execute { markRead(slot, ids) }
      }
      "contacts" -> sync.execute(BridgeServiceRunnable(this, slot, 8))
      "contact_set" -> sync.execute(BridgeServiceRequestTask(this, slot, msg, 2))
      "contact_photo" -> sync.execute(BridgeServiceRequestTask(this, slot, msg, 3))
      "contacts_add" -> sync.execute(BridgeServiceRequestTask(this, slot, msg, 4))
      "calllog" -> io.execute(BridgeServiceRequestTask(this, slot, msg, 5))
      "filters" -> {
        filters.update(msg)
        val json = filters.json()
        for (s in client.mains()) runCatching { client.send(s, json, false) }
      }
      "held" -> sendHeld(slot)
      "schedule" -> {
        val text = synchronized(scheduledTexts) {
          scheduledTexts.set(
            msg.optString("id").ifEmpty { null }, msg.optString("to"), msg.optString("body"),
            if (msg.has("sim")) msg.optInt("sim") else null, msg.optLong("due"), device,
          )
        }
        if (text == null) return refuseSms(slot, getString(R.string.schedule_refused))
        log("Text to ${masked(text.to)} scheduled by ${peerName(slot)}")
        sendScheduled(null)
        scheduledTick()
      }
      "schedule_cancel" -> {
        if (synchronized(scheduledTexts) { scheduledTexts.cancel(msg.optString("id")) }) sendScheduled(null)
      }
      "schedule_now" -> {
        if (synchronized(scheduledTexts) { scheduledTexts.sendNow(msg.optString("id")) }) scheduledTick()
      }
      "reminder" -> {
        val added = reminders.add(msg.optLong("due"), msg.optString("number"), msg.optString("name"), device)
          ?: return refuseSms(slot, getString(R.string.reminder_refused))
        log("Call-back reminder for ${masked(added.number)} from ${peerName(slot)}")
        sendReminders(null)
      }
      "reminder_done" -> if (reminders.done(msg.optString("id"))) sendReminders(null)
      "favorites" -> {
        val here = msg.optBoolean("here", false)
        favorites.set(device, here, Trace.listOf(msg.optJSONArray("list")))
        if (here) sendFavorites(slot) else sendFavorites(null)
      }
      "dnd" -> {
        val number = msg.optString("number").trim()
        if (number.isEmpty()) return true
        if (!devices.isManager(device, plan) && !devices.allowed(device, "contacts_edit", plan)) {
          return refuseSms(slot, getString(R.string.dnd_not_allowed))
        }
        dndSet(number, device, msg.optBoolean("on", true))
      }
      else -> return false
    }
    return true
  }

  // Refuses a request of [slot] with [text]; always true (the request was taken).
  private fun refuseSms(slot: String, text: String): Boolean {
    refuseClientMessage(this, slot, text)
    return true
  }
  // endregion sms

  // region wake
  // The iPhones' push tokens and acks, the wake counters, the market flag and the reports queue;
  // the stores are built on first use.
  val iphones: IPhones by lazy { BridgeServiceExternalSyntheticLambda2(this, 0).invoke() as IPhones }
  val wakeStats: WakeStats by lazy { BridgeServiceExternalSyntheticLambda2(this, 6).invoke() as WakeStats }
  val global: GlobalEdition by lazy { BridgeServiceLambda8(this, 7).invoke() as GlobalEdition }
  val reports: AutoReports by lazy { AutoReports(this) }

  /** The BLE wake server while BLE wake is on; applyBleWake starts and stops it. */
  @Volatile var bleWake: BleWakeServer? = null

  /** When each wake id went out over Bluetooth, until its ack takes it. */
  val bleWakes = ConcurrentHashMap<String, Long>()

  /** Pushes sent and not answered yet, by PendingWake.key. */
  val pendingWakes = ConcurrentHashMap<String, PendingWake>()

  /** Wake ids already sent over Bluetooth (the newest 100); bleWakeOnce sends each once. */
  val bleWoken: MutableSet<String> = Collections.synchronizedSet(LinkedHashSet())

  /** Wake tests under way: test id to start time. */
  val wakeTests = ConcurrentHashMap<String, Long>()

  /** What the last wake test came to, for the UI; null before any. */
  @Volatile var wakeTestResult: String? = null

  private var subscriptionCheckedAt = 0L

  /** Starts this part with the service: the plan, BLE wake, the proxy and the update check. */
  fun wakeOnCreate() {
    bridge.execute(BridgeServiceExternalSyntheticLambda26(this, 1))
    bridge.execute { applyBleWake() }
    io.execute { proxy.apply() }
    synchronized(AppUpdates) {
      if (!AppUpdates.watching) {
        AppUpdates.watching = true
        AppUpdates.worker.scheduleWithFixedDelay(AppUpdatesTask(applicationContext, 0), 0, 1, TimeUnit.HOURS)
      }
    }
  }

  /** Stops BLE wake and the proxy with the service. */
  fun wakeOnDestroy() {
    bleWake?.let {
      bleWake = null
      it.handler.post(BleWakeServerTask(0, it))
      it.handler.post(BleWakeServerTask(1, it))
    }
    if (proxyLazy.isInitialized()) proxy.shutdown()
  }

  /** The plan follows the licence: an active licence with enterprise time left allows its devices. */
  fun applyPlan(announce: Boolean) {
    val store = AccountStore(this)
    val active = store.getLicenseState() == License.State.ACTIVE
    val license = store.cached?.second
    val limit = if (active && license != null && license.enterpriseUntil > System.currentTimeMillis()) {
      license.devices.coerceAtLeast(1)
    } else 0
    val next = Devices.Plan(limit)
    val changed = next != plan
    plan = next
    if (changed || announce) {
      log("Plan: " + if (next.enterprise) "enterprise, up to ${next.limit} devices" else "regular")
    }
    // What this phone offers depends on the plan; a change makes the paired devices reconnect.
    if (changed) bridge.execute(BridgeServiceExternalSyntheticLambda26(this, 27))
  }

  /** Asks the g1 service for the subscription status, at most every six hours. */
  fun checkSubscription() {
    val now = System.currentTimeMillis()
    if (now - subscriptionCheckedAt < 6 * 3_600_000L) return
    subscriptionCheckedAt = now
    io.execute(BridgeServiceExternalSyntheticLambda26(this, 2))
  }

  /** The iPhone key of a main or push slot ("" for the plain ones); null for other slots. */
  fun iphoneKey(slot: String): String? = Trace.keyOf(slot)

  /** An iPhone connected: stamp it as seen (and named, for a main slot); see BridgeServiceLambda155 id 1. */
  fun syncPushKey(key: String?, name: String?, isMain: Boolean) = BridgeServiceLambda155(key, this, name, isMain).run()

  /** Messages from an iPhone about waking it: its push tokens and acks of wakes it got. */
  fun onWakeMessage(slot: String, msg: JSONObject): Boolean {
    val key = iphoneKey(slot) ?: return false
    when (msg.optString("t")) {
      "push_token" -> {
        val voip = msg.optString("voip").ifEmpty { null }
        val alert = msg.optString("alert").ifEmpty { null }
        iphones.tokens(key, voip, alert, msg.optBoolean("sandbox"))
        log("iPhone push tokens: " + listOfNotNull(voip?.let { "VoIP" }, alert?.let { "alerts" }).joinToString(" and ").ifEmpty { "none" })
      }
      "wake_ack" -> {
        val id = msg.optString("id")
        if (id.isNotEmpty()) {
          iphones.ack(id, key)
          wakeAnswered(id, key)
        }
      }
      else -> return false
    }
    return true
  }

  /** The keys of the iPhones that listen for wakes over Bluetooth now. */
  fun connectedIPhones(): Set<String> {
    val server = bleWake ?: return emptySet()
    return synchronized(server.lock) {
      server.conns.values.filter { it.proven && it.subscribed && !it.other }.mapTo(HashSet()) { it.iphone ?: "" }
    }
  }

  /** Starts or stops the BLE wake server to match the setting. */
  fun applyBleWake() {
    val running = bleWake
    if (prefs.bleWake && running == null) {
      val server = BleWakeServer(
        this,
        Secure.pairingKeyBytes(prefs.pairingKey),
        { log(it) },
        { id, iphone -> bridge.execute(BridgeServiceJob(this, id, iphone, 0)) },
        { link -> BridgeServiceLambda3(this, 0x11).invoke(link) },
        { key -> BridgeServiceLambda3(this, 0x12).invoke(key) as String? },
        { BridgeServiceLambda8(this, 1).invoke() },
        { BridgeServiceLambda8(this, 2).invoke() },
      )
      server.ownKeysChanged(bleOwnKeys(), bleDeviceKeys())
      bleWake = server
      server.handler.post(BleWakeServerTask(2, server))
    } else if (!prefs.bleWake && running != null) {
      bleWake = null
      running.handler.post(BleWakeServerTask(0, running))
      running.handler.post(BleWakeServerTask(1, running))
    }
  }

  /** The iPhones' own keys (from their device records), by iPhone key. */
  fun bleOwnKeys(): Map<String, BleWake> {
    val known = synchronized(iphones) { iphones.byKey.keys.toSet() }
    return devices.all().mapNotNull { d ->
      val key = Trace.keyOf(d.id)
      val own = d.key
      if (key == null || own == null || key !in known || d.status != Devices.Status.ACTIVE) null
      else runCatching { key to BleWake(java.util.Base64.getUrlDecoder().decode(own)) }.getOrNull()
    }.toMap()
  }

  /** The own keys of the other active devices; a central proving one of them is that device. */
  fun bleDeviceKeys(): List<BleWake> {
    val known = synchronized(iphones) { iphones.byKey.keys.toSet() }
    return devices.all().mapNotNull { d ->
      val own = d.key
      if (own == null || Trace.keyOf(d.id) in known || d.status != Devices.Status.ACTIVE) null
      else runCatching { BleWake(java.util.Base64.getUrlDecoder().decode(own)) }.getOrNull()
    }
  }

  /** "Ring", "Text" or "Test", as the wake lines of the log call a wake. */
  private fun wakeLabel(kind: String?, id: String) = when {
    id.startsWith("t") -> "Test"
    kind == "sms" -> "Text"
    else -> "Ring"
  }

  /**
   * Wakes the iPhones listening over Bluetooth for wake [id], once per id unless [retry]; true when
   * at least one took the notification.
   */
  fun bleWakeOnce(kind: String, id: String, who: String?, reason: String, retry: Boolean): Boolean =
    bleWakeSend(kind, id, who, reason, retry, false)

  /** Wakes the iPhone again for the ringing call, naming the caller now that it may be named. */
  fun bleWakeNamesCaller(ai: Boolean) {
    val id = callId ?: return
    if (callState != "ringing" || id !in bleWoken) return
    bleWakeSend("call", id, "iPhone", "to name the caller", true, ai)
  }

  private fun bleWakeSend(kind: String, id: String, who: String?, reason: String, retry: Boolean, ai: Boolean): Boolean {
    val server = bleWake ?: return false
    if (!retry && id in bleWoken) return false
    // The newest other texts go along, so an iPhone that missed a wake learns of them.
    val history = runCatching { synchronized(bleTexts) { bleTexts.keys.toList() } }.getOrDefault(emptyList())
      .filter { it != id }.takeLast(5).reversed()
    val sent = server.wake(
      kind, id, history, null, null,
      if (kind == "call") { key -> AiChangeJsonLambda(1, this, ai).invoke(key) as BleWake.Caller? } else null,
      if (kind == "sms") { _ -> bleTexts[id] } else null,
    )
    if (sent == 0) return false
    val now = System.currentTimeMillis()
    synchronized(bleWoken) {
      bleWoken.add(id)
      while (bleWoken.size > 100) bleWoken.remove(bleWoken.first())
    }
    bleWakes.values.removeIf { now - it > 600_000L }
    bleWakes[id] = now
    wakeStats.count("ble_sent")
    log("${wakeLabel(kind, id)} ${id.takeLast(5)}: woke ${who ?: "the iPhone"} over Bluetooth ($reason)")
    return true
  }

  /**
   * A call rings or a text came in: wake the iPhones over Bluetooth now, and have each one that
   * is not in front on the LAN checked shortly after; one that has not acked by then is woken again
   * or pushed (BridgeServiceWakeJob).
   */
  fun wakeIfUnheard(kind: String, id: String, slot: String?) {
    val bleAllowed = bleWake != null
    val reason = if (kind == "call") "it rings" else "a new text"
    val bleWoken = bleWakeOnce(kind, id, slot, reason, retry = false)
    val listening = connectedIPhones()
    for (phone in iphones.targets(listening)) {
      // The stand-in record targets gives when no iPhone is known has nothing to wake.
      if (phone.voip == null && phone.alert == null && phone.key !in listening) continue
      if (peers[Trace.mainSlot(phone.key)]?.let { !it.background } == true) continue
      runCatching {
        ticker.schedule(
          BridgeServiceWakeJob(this, id, phone, bleWoken, bleAllowed, kind, slot, kind == "call", reason, 0),
          if (bleWoken) 1_500L else 500L, TimeUnit.MILLISECONDS,
        )
      }
    }
  }

  /** Pushes wake [id] to [phone] through the g1 service; a call keeps trying while it rings. */
  fun wakeIPhone(kind: String, id: String, phone: IPhones.Phone, loud: Boolean, reason: String) {
    val label = wakeLabel(kind, id)
    val who = phone.label(synchronized(iphones) { iphones.byKey.size } > 1)
    val tag = "$label ${id.takeLast(5)}: $who"
    if (global.ended) {
      log("$tag not pushed ($reason): no subscription")
      return
    }
    val to = if (kind == "sms") phone.alert ?: phone.voip else phone.voip ?: phone.alert
    if (to == null) {
      log("$tag not pushed ($reason): no push token")
      return
    }
    val mode = if (to == phone.voip) "voip" else "alert"
    // The lines the notification shows: the sender and the text, or the caller when it may be named.
    val images: List<String?> = when (kind) {
      "sms" -> bleTexts[id]?.let { listOf(it.name ?: it.address, it.body) } ?: emptyList()
      "call" -> (AiChangeJsonLambda(1, this, false).invoke(phone.key) as BleWake.Caller?)
        ?.let { listOf(it.name, it.number) } ?: emptyList()
      else -> emptyList()
    }
    val at = System.currentTimeMillis()
    val task = if (kind == "call") {
      WakeIPhoneTask.Callback(this, label, id, who, "($reason)", phone, kind, to, loud, reason, images, mode, at)
    } else {
      WakeIPhoneTask.Sms(kind, this, id, to, loud, reason, images, mode, label, who, "($reason)", at, phone)
    }
    // A ringing call's push retries for up to 45 s, so it gets a thread of its own.
    Thread({ runCatching { task.run() }.onFailure { taskFailed("wake-push", it) } }, "wake-push").start()
  }

  /**
   * The iPhone answered: wake [id] (or, for a null id, every wake) of the iPhone [key] is settled,
   * its delay counted, and a wake test under way gets its result.
   */
  fun wakeAnswered(id: String?, key: String?) {
    val now = System.currentTimeMillis()
    val answered = pendingWakes.values
      .filter { (id == null || it.id == id) && (key == null || it.iphone == key) }
      .filter { pendingWakes.remove(it.key, it) }
    for (p in answered) {
      val ms = now - p.at
      synchronized(wakeStats) {
        wakeStats.since()
        val stats = wakeStats.prefs
        stats.edit()
          .putLong("answered", stats.getLong("answered", 0) + 1)
          .putLong("answer_ms", stats.getLong("answer_ms", 0) + ms)
          .putLong("slowest_ms", maxOf(stats.getLong("slowest_ms", 0), ms))
          .apply()
      }
      log("${wakeLabel(p.kind, p.id)} ${p.id.takeLast(5)}: the iPhone answered the push after $ms ms")
    }
    for (test in if (id != null) listOf(id) else answered.map { it.id }) {
      val started = wakeTests.remove(test) ?: continue
      val seconds = String.format(Locale.US, "%.1f", (now - started) / 1000.0)
      wakeTestResult = getString(R.string.wake_test_answered, seconds)
      log("Test ${test.takeLast(5)}: the iPhone answered after $seconds s")
    }
  }
  // endregion wake

  // region engine
  /** The token the engine proves on its link; made once and kept in the bridge preferences. */
  private val engineToken: String by lazy {
    runCatching { prefs.writeEngineTokenFile() }
    prefs.prefs.getString("engine_token", null) ?: ""
  }

  /** The loopback server the engine links to. */
  internal val engine: EngineLink by lazy { EngineLink(this, engineToken) }

  val shizuku: ShizukuEngine by lazy { ShizukuEngine(this, engineToken) { log(it) } }
  val root: RootHelper by lazy { RootHelper(this) }
  val wireless: WirelessAdb by lazy { WirelessAdb(this) }

  /** How the engine got its start, for the status. */
  @Volatile var engineStart = EngineStart.NONE
  @Volatile var pairState = PairState.IDLE
  @Volatile var lastStartFailure = StartFailure.NONE

  // The linked engine and its replacement by this build's.
  @Volatile var engineVersion = 0
  @Volatile var engineThroughRoot = false
  var engineUpAt = 0L
  @Volatile var engineEndExpected = false
  var lastEnginePid = 0
  @Volatile var checkingReplacement = false
  var outdatedSince = 0L
  var upgradeAsked = 0L
  var lastFinishNotice = 0L
  var usbNoticeShown = false
  /** A "no way into the call" verdict set aside while this build's engine checks again. */
  var staleUplink: String? = null

  // Audio research and tests.
  @Volatile var researchPending = false
  var researchManual = false
  var testRunning = false
  val pendingTests = ArrayDeque<JSONObject>()

  // Engine losses and who switched the debugging settings.
  @Volatile var lostWhileLocked = false
  val lockedLosses = ArrayList<Long>()
  var lastTrustNotice = 0L
  var lastOtherAdbNotice = 0L
  var wdOnAt = 0L
  val wdFlips = ArrayList<Long>()
  var lastWdFlipNotice = 0L
  var switchedOff: String? = null
  var switchedOffAt = 0L
  var lastSwitchedOffNotice = 0L

  // Networks: the hotspot's and the Wi-Fi's names, and when one last changed.
  @Volatile var lastNetworkChange = 0L
  @Volatile var hotspotOn: Boolean? = null
  @Volatile var hotspotSsid: String? = null
  @Volatile var wifiSsid: String? = null
  private var lastNamesRefresh = 0L

  // The root helper.
  @Volatile var rootReady = false
  var rootFailures = 0
  var rootSwapPid = 0

  /** Slots that want this phone's clipboard. */
  val clipWatchers: MutableSet<String> = CopyOnWriteArraySet()

  /** Held while call audio runs over Wi-Fi. */
  @Volatile var wifiLock: WifiManager.WifiLock? = null

  // The call's audio as the engine reported it.
  @Volatile var audioStartInfo: JSONObject? = null
  /** Whether the call's audio goes through the group mixer (a line), where the paired device's voice is mixed. */
  @Volatile var mixedCall = false
  /** Whether a "were you heard" question is still open from an earlier call. */
  @Volatile var heardCall = false
  /** Frames of the paired device's voice the engine took during the last call. */
  @Volatile var lastPairedFrames = 0L
  private var savedCallVolume = -1

  /** A start that waits for Wireless debugging to come on. */
  @Volatile private var autoWaiting = false
  private var lastAutoStart = 0L

  private val screenReceiver by lazy { ScreenReceiver(this) }
  private val wifiCallback by lazy { WifiCallback(this) }
  private val debuggingObservers = ArrayList<android.database.ContentObserver>()
  private val engineConfigListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
    if (key in setOf("capture_method", "inject_method", "mute_mic", "heard")) bridge.execute { sendEngineConfig() }
  }

  /** Starts the engine's side of the service: the link server, the watchers, and an engine start. */
  fun engineOnCreate() {
    engine.start()
    val handler = android.os.Handler(Looper.getMainLooper())
    runCatching {
      registerReceiver(screenReceiver, IntentFilter().apply {
        addAction(Intent.ACTION_USER_PRESENT); addAction(Intent.ACTION_SCREEN_ON); addAction(Intent.ACTION_SCREEN_OFF)
        addAction("android.net.wifi.WIFI_AP_STATE_CHANGED")
      }, Context.RECEIVER_EXPORTED)
    }.onFailure { log("Screen and hotspot changes can't be followed: $it") }
    runCatching {
      getSystemService(ConnectivityManager::class.java).registerNetworkCallback(
        NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build(), wifiCallback)
    }
    for ((uri, id) in listOf(
      Settings.Global.getUriFor("adb_wifi_enabled") to BridgeServiceContentObserver.WIRELESS_DEBUGGING,
      Settings.Global.getUriFor(Settings.Global.ADB_ENABLED) to 2,
      Settings.Global.getUriFor(Settings.Global.DEVELOPMENT_SETTINGS_ENABLED) to 2,
    )) {
      val observer = BridgeServiceContentObserver(handler, this, id)
      if (runCatching { contentResolver.registerContentObserver(uri, false, observer) }.isSuccess) debuggingObservers += observer
    }
    prefs.prefs.registerOnSharedPreferenceChangeListener(engineConfigListener)
    runCatching { shizuku.listen() }.onFailure { log("Shizuku can't be followed: $it") }
    adb.execute { refreshRoot() }
    bridge.execute(BridgeServiceAction(this, 0))
  }

  fun engineOnDestroy() {
    runCatching { unregisterReceiver(screenReceiver) }
    runCatching { getSystemService(ConnectivityManager::class.java).unregisterNetworkCallback(wifiCallback) }
    debuggingObservers.forEach { runCatching { contentResolver.unregisterContentObserver(it) } }
    debuggingObservers.clear()
    prefs.prefs.unregisterOnSharedPreferenceChangeListener(engineConfigListener)
    runCatching { shizuku.unlisten() }
    engine.stop()
  }

  /** A pairing code from the app (Trace.pair) or from the code-entry notification's reply (action PAIR). */
  fun onPairIntent(intent: Intent) {
    val code = intent.getStringExtra(PairingNotifier.KEY_CODE)
      ?: RemoteInput.getResultsFromIntent(intent)?.getCharSequence(PairingNotifier.KEY_CODE)?.toString()
    if (code.isNullOrBlank()) return
    pairState = PairState.WORKING
    log("Pairing with Wireless debugging" + if (intent.getBooleanExtra("from_app", false)) " (code from the app)" else "")
    adb.execute(BridgeServiceRunnable(this, code.trim(), 0))
  }

  /** Starts the engine in the background, by the first way that may; [force] skips the pause after a recent try. */
  fun autoStartEngine(force: Boolean) = adb.execute { startEngineNow(force) }

  /** Starts the engine now, on the calling (adb) thread. */
  fun startEngine() = startEngineNow(true)

  private fun startEngineNow(force: Boolean) {
    if (engine.connected) return
    val now = SystemClock.elapsedRealtime()
    if (!force && lastAutoStart > 0 && now - lastAutoStart < 60_000) return
    lastAutoStart = now
    if (rootReady || (root.installed() && refreshRoot())) {
      if (launchThroughRoot()) return
    }
    if (shizuku.state() == ShizukuEngine.State.READY) {
      engineStart = EngineStart.SHIZUKU
      shizuku.startIfReady()
      return
    }
    if (!wireless.paired) return
    if (!wireless.wirelessDebuggingOn) {
      if (wireless.onWifi && wireless.setWirelessDebugging(true)) {
        log("Wireless debugging switched on to start the engine")
        Thread.sleep(2_000)
      } else {
        autoWaiting = true
        engineStart = EngineStart.WAITING
        log("The engine waits for Wireless debugging")
        return
      }
    }
    if (!launchEngine()) reportEngineIssue("engine_start_failed", lastStartFailure.name.lowercase())
  }

  /** Starts this build's engine over Wireless debugging and waits for it to link; true when it did. */
  fun launchEngine(): Boolean {
    engineStart = EngineStart.WIRELESS
    // The first start also lets the app switch the debugging settings itself.
    val grant = if (wireless.canToggle) "" else "pm grant $packageName android.permission.WRITE_SECURE_SETTINGS; "
    val command = grant + "CLASSPATH=$packageCodePath setsid app_process /system/bin --nice-name=zenvavan_engine " +
      "${EngineMain::class.java.name} $engineToken </dev/null >/dev/null 2>&1 &"
    val said = try {
      wireless.shell(command)
    } catch (e: Exception) {
      lastStartFailure = StartFailure.UNREACHABLE
      engineStart = EngineStart.FAILED
      log("Couldn't reach Wireless debugging: ${e.message}")
      return false
    }
    if (said == null) {
      lastStartFailure = StartFailure.NOT_LISTENING
      engineStart = EngineStart.FAILED
      log("Wireless debugging isn't listening on this phone")
      return false
    }
    val linked = waitForEngine()
    bridge.execute(BridgeServiceEngineCheck(this, EngineClient.VERSION, linked))
    if (linked) {
      lastStartFailure = StartFailure.NONE
      log("Engine started through Wireless debugging")
      return true
    }
    lastStartFailure = StartFailure.NOT_LINKED
    engineStart = EngineStart.FAILED
    log("The engine was started but didn't link${said.trim().takeIf { it.isNotEmpty() }?.let { ": ${it.take(120)}" } ?: ""}")
    return false
  }

  /** Asks the root helper app to start the engine as root; true once it linked. */
  fun launchThroughRoot(): Boolean {
    val extras = Bundle().apply {
      putString("token", engineToken); putString("classpath", packageCodePath); putString("main", EngineMain::class.java.name)
    }
    val answer = root.call("start", extras)
    if (answer?.getBoolean("ok") != true) {
      rootFailures++
      log("The root helper didn't start the engine: ${answer?.getString("error") ?: "no answer"}")
      return false
    }
    engineStart = EngineStart.ROOT
    val linked = waitForEngine()
    bridge.execute(BridgeServiceEngineCheck(this, EngineClient.VERSION, linked))
    if (!linked) rootFailures++
    return linked
  }

  private fun waitForEngine(): Boolean {
    val end = SystemClock.elapsedRealtime() + 8_000
    while (!engine.connected && SystemClock.elapsedRealtime() < end) Thread.sleep(200)
    return engine.connected
  }

  /** Asks the root helper whether it may run the engine; true when it may. */
  fun refreshRoot(): Boolean {
    rootReady = root.installed() && root.call("status", null)?.getBoolean("allowed") == true
    return rootReady
  }

  /** Moves a linked engine that runs without root to the root helper, between calls. */
  fun swapToRoot(reason: String) {
    if (!rootReady || engineThroughRoot || !engine.connected || callState != "idle") return
    if (rootSwapPid == lastEnginePid || rootFailures >= 3) return
    rootSwapPid = lastEnginePid
    log("Moving the engine to the root helper: $reason")
    adb.execute { launchThroughRoot() }
  }

  fun maybeReplaceOutdatedEngine(force: Boolean) {
    if (!engine.connected || engineVersion == 0 || engineVersion == EngineClient.VERSION) return
    if (force || outdatedSince == 0L) replaceOutdatedEngine()
  }

  /**
   * An engine of another build is linked: it is first asked to start this build's engine itself
   * ("upgrade"); when it can't, Wireless debugging is checked and the old engine replaced between
   * calls (BridgeServiceEngineCheck).
   */
  fun replaceOutdatedEngine() {
    val version = engineVersion
    if (!engine.connected || version == 0 || version == EngineClient.VERSION || checkingReplacement) return
    val now = System.currentTimeMillis()
    if (outdatedSince == 0L) outdatedSince = now
    if (upgradeAsked == 0L) {
      upgradeAsked = now
      log("Engine from build $version; asking it to start this build's")
      engine.send("upgrade", "classpath" to packageCodePath)
      return
    }
    if (!wireless.paired) {
      outdatedEngineKept("Wireless debugging isn't paired", PairingNotifier.FinishUpdate.PAIR)
      return
    }
    checkingReplacement = true
    adb.execute {
      val alive = runCatching { wireless.shell("echo ok")?.contains("ok") == true }.getOrDefault(false)
      bridge.execute(BridgeServiceEngineCheck(this, alive, version))
    }
  }

  /** The old engine stays; the user is told once a day how to finish the update. */
  fun outdatedEngineKept(reason: String, how: PairingNotifier.FinishUpdate) {
    log("Engine from build $engineVersion kept: $reason")
    val now = System.currentTimeMillis()
    if (now - lastFinishNotice > 24 * 3_600_000L) {
      lastFinishNotice = now
      PairingNotifier.finishUpdate(this, how)
    }
  }

  /** Whether an engine of [version] answered after a start ([how] names the way, when known). */
  fun onHeard(version: Int, how: String?, alive: Boolean) {
    log("Engine build $version${how?.let { " through $it" } ?: ""}: ${if (alive) "linked" else "didn't link"}")
    if (!alive && !engine.connected) engineStart = EngineStart.FAILED
  }

  fun reportEngineIssue(kind: String, detail: String) {
    reports.report(kind, switches().put("detail", detail).put("engine_version", engineVersion)
      .put("android", Build.VERSION.SDK_INT), detail.take(40), 24 * 3_600_000L)
  }

  /** The loss check, 90 s after an unexpected loss (BridgeServiceEventTask 2, then 3 on the bridge). */
  fun reportEngineLoss(detail: JSONObject) = BridgeServiceEventTask(this, detail, 2).run()

  fun onEngineLink(up: Boolean, hello: JSONObject?) {
    if (up) {
      autoWaiting = false
      if (engineStart == EngineStart.NONE || engineStart == EngineStart.WAITING || engineStart == EngineStart.FAILED) {
        engineStart = if (hello?.optBoolean("root") == true || hello?.optInt("uid", -1) == 0) EngineStart.ROOT else EngineStart.OTHER
      }
    } else {
      engineStart = EngineStart.NONE
    }
    EngineStatusRunnable(this, up, hello).run()
    if (up) sendEngineConfig()
  }

  fun onEngineMessage(msg: JSONObject) {
    when (msg.optString("t")) {
      "started" -> mixedCall = lineMixer != null
      "stopped" -> {
        lastPairedFrames = msg.optJSONObject("info")?.optJSONObject("inject")?.optLong("inFrames") ?: 0L
        restoreCallVolume()
      }
    }
    BridgeServiceEventTask(msg, this).run()
  }

  /** The app's audio settings and the ways answered "not heard", as the engine uses them at the next call. */
  private fun sendEngineConfig() {
    if (!engine.connected) return
    val p = prefs.prefs
    val heard = Trace.parse(prefs.heard)
    engine.send("config", "capture" to p.getInt("capture_method", -1), "inject" to p.getInt("inject_method", -1),
      "mute_mic" to p.getBoolean("mute_mic", true), "skip" to JSONArray(heard.no.sorted()))
  }

  /** Wireless debugging came on by someone else's hand: a start that waited for it goes on. */
  fun tryWaitedAuto() {
    if (!autoWaiting || engine.connected) return
    autoWaiting = false
    startEngineNow(true)
  }

  fun reconnectWireless() {
    if (!engine.connected && wireless.paired) startEngineNow(true)
  }

  fun retryWireless() {
    if (!engine.connected && wireless.paired && wireless.wirelessDebuggingOn) adb.execute { startEngineNow(true) }
  }

  /** After a Wi-Fi change: the network names again, and the paired devices looked for on it. */
  fun redeclareNetwork() = bridge.execute {
    refreshNetworkNames(true)
    lookForClients(false)
  }

  /** After a hotspot change: the notification and the devices that may now reach this phone. */
  fun redeclareState() {
    refreshNotification()
    bridge.execute { lookForClients(false) }
  }

  /** The hotspot's and the Wi-Fi's names: from the engine when it runs, else the Wi-Fi's as the app sees it. */
  fun refreshNetworkNames(force: Boolean) {
    val now = SystemClock.elapsedRealtime()
    if (!force && lastNamesRefresh > 0 && now - lastNamesRefresh < 10 * 60_000) return
    lastNamesRefresh = now
    if (engine.connected) {
      engine.send("hotspot")
      return
    }
    @Suppress("DEPRECATION")
    wifiSsid = runCatching { getSystemService(WifiManager::class.java).connectionInfo?.ssid }.getOrNull()
      ?.removeSurrounding("\"")?.takeIf { it.isNotEmpty() && it != WifiManager.UNKNOWN_SSID && it != "<unknown ssid>" }
  }

  /** Keeps mobile data up beside Wi-Fi (a Developer options switch), so the internet survives a network change in a call. */
  fun prepModem(state: String) {
    val want = if (state == "on") 1 else 0
    if (Settings.Global.getInt(contentResolver, "mobile_data_always_on", want) == want || !wireless.canToggle) return
    if (runCatching { Settings.Global.putInt(contentResolver, "mobile_data_always_on", want) }.getOrDefault(false)) {
      log("Mobile data always active: ${onOff(want == 1)}")
    }
  }

  /** While the engine runs over Wireless debugging, USB debugging off is worth a notice once a session. */
  fun checkUsbNotice() {
    if (!engine.connected || engineThroughRoot || usbNoticeShown || wireless.usbDebuggingOn) return
    if (engineStart != EngineStart.WIRELESS) return
    usbNoticeShown = true
    log("USB debugging is off: on some phones Wireless debugging ends with it")
    PairingNotifier.notice(this, R.string.usb_debugging_off_title, R.string.usb_debugging_off_text, PairingNotifier.developerSettings(), 16)
  }

  /** The switches call audio depends on, for reports. */
  fun switches(): JSONObject = JSONObject()
    .put("usb_debugging", wireless.usbDebuggingOn)
    .put("wireless_debugging", wireless.wirelessDebuggingOn)
    .put("developer_options", wireless.developerOptionsSource() != null)
    .put("wifi", wireless.onWifi)
    .put("paired", wireless.paired)
    .put("engine", engine.connected)
    .put("engine_start", engineStart.name.lowercase())
    .put("root", rootReady)
    .put("shizuku", runCatching { shizuku.state().name.lowercase() }.getOrDefault("unknown"))
    .apply { (hotspotOn ?: hotspotInterfaceUp())?.let { put("hotspot", it) } }

  /** "wifi", "mobile", "ethernet", "other" or "none": what carries the internet now. */
  fun internetKind(): String {
    val cm = getSystemService(ConnectivityManager::class.java) ?: return "none"
    val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return "none"
    return when {
      !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) -> "none"
      caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
      caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "mobile"
      caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
      else -> "other"
    }
  }

  @Suppress("DEPRECATION")
  fun mobileDataConnected(): Boolean {
    val cm = getSystemService(ConnectivityManager::class.java) ?: return false
    return cm.allNetworks.any { n ->
      cm.getNetworkCapabilities(n)?.let {
        it.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) && it.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
      } == true
    }
  }

  /** Has the engine study this phone's call audio; false when it can't now. */
  fun startResearch(manual: Boolean): Boolean {
    if (!engine.connected || researchPending) return false
    researchPending = true
    researchManual = manual
    log(if (manual) "Audio research asked for" else "Audio research for this build")
    engine.send("research")
    return true
  }

  /** The study runs once per build, between calls. */
  fun maybeResearch() {
    if (prefs.prefs.getInt("research_build", 0) != EngineClient.VERSION && callState == "idle") startResearch(false)
  }

  /** Queues one [kind] test ("test_capture" / "test_inject") of [rounds] ms for each method index in [args]. */
  fun runTest(rounds: Int, kind: String?, args: List<*>?) {
    if (kind == null) return
    if (!engine.connected) {
      log("Audio test: the engine isn't running")
      return
    }
    for (m in args.orEmpty()) pendingTests.addLast(JSONObject().put("t", kind).put("method", m).put("ms", rounds))
    nextTest()
  }

  fun nextTest() {
    if (testRunning || !engine.connected) return
    val next = pendingTests.removeFirstOrNull() ?: return
    testRunning = true
    engine.send(next)
  }

  /** No way into calls on this phone: the paired devices are told, and it is reported once a week. */
  fun tellUplinkMissing(detail: JSONObject) {
    reports.report("audio_research", detail.put("engine_version", engineVersion).put("android", Build.VERSION.SDK_INT),
      "uplink_missing/${EngineClient.VERSION}", 7L * 24 * 3_600_000)
    client.send("status", "engine" to engine.connected, "uplink" to false)
  }

  /** The engine's choice at the call's start against the stored verdict about a way into calls. */
  fun checkUplink(info: JSONObject) {
    if (info.optInt("inject", -1) < 0) {
      if (prefs.uplink != "none") {
        prefs.uplink = "none"
        prefs.prefs.edit().putInt("uplink_engine", engineVersion).apply()
        log("No way into the call opened: the far end won't hear the paired device")
        tellUplinkMissing(JSONObject().put("from", "start").put("engine", info))
      }
      return
    }
    val way = info.optString("way")
    if ((way == "injection" || way == "telephony") && prefs.uplink != "ok") {
      prefs.uplink = "ok"
      prefs.prefs.edit().putInt("uplink_engine", engineVersion).apply()
      log("A proven way into calls: ${InjectContract.METHODS.getOrElse(info.optInt("inject")) { way }}")
    }
  }

  /** After a call through a way no level proves: asks whether the far end heard the paired device. */
  fun askHeard(info: JSONObject) {
    val inject = info.optJSONObject("inject") ?: return
    val method = inject.optInt("method", -1)
    if (method < 0 || inject.optString("way") !in HeardCheck.UNPROVEN || inject.optLong("voiceMs") < 3_000) return
    val state = Trace.parse(prefs.heard)
    if (state.done || method in state.yes || method in state.no || (state.asks[method] ?: 0) >= 3) return
    prefs.heard = state.copy(asks = state.asks + (method to (state.asks[method] ?: 0) + 1)).toJson()
    heardCall = true
    PairingNotifier.channel(this)
    fun answer(action: String, code: Int) = PendingIntent.getBroadcast(this, code,
      Intent(action).setClass(this, HeardReceiver::class.java).putExtra(HeardReceiver.EXTRA_LISTENER, method),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    val text = getString(R.string.heard_text, InjectContract.METHODS.getOrElse(method) { "$method" })
    val notification = Notification.Builder(this, PairingNotifier.CHANNEL)
      .setSmallIcon(R.drawable.logo_mark)
      .setContentTitle(getString(R.string.heard_title))
      .setContentText(text)
      .setStyle(Notification.BigTextStyle().bigText(text))
      .addAction(Notification.Action.Builder(null, getString(R.string.heard_yes), answer(HeardReceiver.ACTION_YES, 1)).build())
      .addAction(Notification.Action.Builder(null, getString(R.string.heard_no), answer(HeardReceiver.ACTION_NO, 2)).build())
      .setAutoCancel(true)
      .build()
    runCatching { getSystemService(NotificationManager::class.java).notify(19, notification) }
    log("Asking whether the far end heard the paired device (${InjectContract.METHODS.getOrElse(method) { "$method" }})")
  }

  /** The answer to "were you heard" for inject method [listener]. */
  fun answerHeard(listener: Int, heard: Boolean) {
    heardCall = false
    val state = Trace.parse(prefs.heard)
    if (!HeardCheck.open(state, listener)) return
    prefs.heard = HeardCheck.answered(state, listener, heard).toJson()
    log("Heard through ${InjectContract.METHODS.getOrElse(listener) { "$listener" }}: ${if (heard) "yes" else "no"}")
    if (heard && prefs.uplink != "ok") {
      prefs.uplink = "ok"
      prefs.prefs.edit().putInt("uplink_engine", engineVersion).apply()
    }
  }

  /** A call went by through an unproven way while the last question about one had no answer. */
  fun reportUnprovenCall(info: JSONObject) {
    val inject = info.optJSONObject("inject") ?: return
    reports.report("audio_research", JSONObject().put("from", "unproven_call").put("inject", inject)
      .put("heard", JSONObject(Trace.parse(prefs.heard).toJson())).put("engine_version", engineVersion)
      .put("android", Build.VERSION.SDK_INT), "unproven/${inject.optInt("method")}", 24 * 3_600_000L)
  }

  /** Raises the call volume to full for the call, keeping what it was. */
  fun fullCallVolume(reason: String) {
    val am = getSystemService(AudioManager::class.java) ?: return
    if (savedCallVolume < 0) savedCallVolume = am.getStreamVolume(AudioManager.STREAM_VOICE_CALL)
    runCatching { am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0) }
    log("Call volume full: $reason")
  }

  /** Puts back the call volume fullCallVolume raised. */
  fun restoreCallVolume() {
    if (savedCallVolume < 0) return
    val am = getSystemService(AudioManager::class.java) ?: return
    runCatching { am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, savedCallVolume, 0) }
    savedCallVolume = -1
  }

  /** The engine's answer to a hotspot switch a device asked for ([reason] names it). */
  fun hotspotAnswered(reason: String, on: Boolean, ok: Boolean) {
    log("Hotspot ${onOff(on)} for $reason: ${if (ok) "done" else "the phone refused"}")
    if (ok) {
      hotspotOn = on
      lastNetworkChange = SystemClock.elapsedRealtime()
    }
    client.send("hotspot", "on" to (if (ok) on else hotspotOn ?: !on), "ok" to ok)
  }

  /** Asks the engine to keep the app out of battery optimization, when it isn't yet. */
  fun setWhitelist() {
    val power = getSystemService(PowerManager::class.java) ?: return
    if (power.isIgnoringBatteryOptimizations(packageName) || !engine.connected) return
    log("Asking the engine to keep Zenvavan out of battery optimization")
    engine.send("whitelist", "pkg" to packageName)
  }

  /** The engine watches the clipboard while any device wants it. */
  fun clipWatchChanged() {
    if (engine.connected) engine.send("clip_watch", "on" to clipWatchers.isNotEmpty())
  }
  // endregion engine

  // region export
  // The live web dashboard: its trail of events, the dashboard itself and what it reads of the
  // service.
  internal val dashTrail by lazy { BridgeServiceExternalSyntheticLambda2(this, 8).invoke() as DashTrail }
  private val dashboardLazy = lazy { BridgeServiceExternalSyntheticLambda2(this, 9).invoke() as Dashboard }
  val dashboard by dashboardLazy
  val dashHost by lazy { BridgeServiceDashHost(this) }

  /** Notes on the dashboard's trail that slot's device came (join) or went. */
  fun dashTrailLink(slot: String, join: Boolean) {
    if (!plan.enterprise) return
    val device = client.deviceOfSlot(slot) ?: return
    dashTrail.add("link", JSONObject().put("device", device).put("join", join))
  }

  /** Whether today's AI allowance still has room for a dashboard question. */
  fun dashAskAllowed(): Boolean = BridgeServiceLambda8(this, 8).invoke() == true

  /** Asks the AI a dashboard question; reply gets (answer, null) or (null, error code). */
  fun dashAsk(provider: AiProvider, question: String, reply: (String?, String?) -> Unit) =
    AiScreenLambda8(dashHost, this, provider, question, reply, 1)()

  /**
   * Saves a file in the public Downloads folder; write fills it. Returns the path shown to the
   * user. Throws on failure.
   */
  fun saveDownload(name: String, mime: String, write: (OutputStream) -> Unit): String {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      val values = ContentValues().apply {
        put(MediaStore.Downloads.DISPLAY_NAME, name)
        put(MediaStore.Downloads.MIME_TYPE, mime)
        put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
        put(MediaStore.Downloads.IS_PENDING, 1)
      }
      val uri = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
        ?: throw IOException("Downloads refused the file")
      try {
        (contentResolver.openOutputStream(uri) ?: throw IOException("Downloads gave no stream")).use(write)
        contentResolver.update(uri, ContentValues().apply { put(MediaStore.Downloads.IS_PENDING, 0) }, null, null)
      } catch (e: Exception) {
        runCatching { contentResolver.delete(uri, null, null) }
        throw e
      }
      return Environment.DIRECTORY_DOWNLOADS + "/" + name
    }
    val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).apply { mkdirs() }
    val file = java.io.File(dir, name)
    file.outputStream().use(write)
    return file.path
  }

  /**
   * Zips the recordings that query finds into Downloads; reply gets (path, null) or (null, error):
   * "empty" when there is nothing, "space" when storage is full, "failed" otherwise.
   */
  fun exportAudio(query: ExportQuery, reply: (Any?, String?) -> Unit) {
    val items = runCatching { recordingsOf(query.search, 5_000) }.getOrElse {
      reply(null, "failed")
      return
    }
    val files = items.mapNotNull { m -> aiStore.recording(m.optString("id"))?.takeIf { it.isFile }?.let { m to it } }
    if (files.isEmpty()) {
      reply(null, "empty")
      return
    }
    try {
      val name = Exports.fileName("audio", query.from, query.to, ext = "zip")
      val path = saveDownload(name, "application/zip") { out ->
        val zip = ZipOutputStream(out)
        val used = HashSet<String>()
        for ((m, file) in files) {
          // time and number, for example 2025-03-04_09-30_0912345678.wav
          val base = (Exports.time(m.optLong("time")).replace(' ', '_').replace(':', '-') + "_" +
            m.optString("address").filter { it.isLetterOrDigit() || it == '+' }).trim('_').ifEmpty { "recording" }
          var entry = "$base.wav"
          var n = 2
          while (!used.add(entry)) entry = "$base-${n++}.wav"
          zip.putNextEntry(ZipEntry(entry))
          file.inputStream().use { it.copyTo(zip) }
          zip.closeEntry()
        }
        zip.finish()
      }
      log("Recordings zipped: ${files.size}")
      reply(path, null)
    } catch (e: IOException) {
      log("Recordings export failed: ${e.javaClass.simpleName}")
      reply(null, if (e.message?.contains("ENOSPC") == true) "space" else "failed")
    }
  }

  /** Up to max recordings that search finds, newest first, read page by page. */
  internal fun recordingsOf(search: RecSearch, max: Int): List<JSONObject> {
    val all = ArrayList<JSONObject>()
    var before: Long? = null
    while (all.size < max) {
      val (page, more) = aiStore.recordings(before, search)
      all += page
      if (!more || page.isEmpty()) break
      before = page.last().optLong("time")
    }
    return all.take(max)
  }

  /**
   * Builds the sheet of one export kind (perf, activity, customers, recordings) off the bridge
   * thread and hands it to done; null when it could not be built. peer is the asking slot, null
   * for this phone.
   */
  fun exportSheet(kind: String, query: ExportQuery, words: Exports.Words, peer: String?, done: (Xlsx.Sheet?) -> Unit) {
    log("Sheet export ($kind) for ${peer?.let { peerName(it) } ?: "this phone"}")
    val contactName: (String) -> String? = { BridgeServiceLambda3(this, 5).invoke(it) as String? }
    when (kind) {
      "perf" -> activityRuns.execute {
        val events = runCatching {
          activityDb.query(null, null, query.from, query.to, app.zenvavan.android.KINDS, 0L, 200_001)
        }.getOrDefault(emptyList())
        val rows = app.zenvavan.android.of(events.take(200_000)) { devices[it]?.displayName }
          .filter { query.device == null || it.device == query.device }
        exportRuns.execute(BridgeServiceLambda155(done, words, rows, events.size > 200_000))
      }
      "activity" -> {
        val names = LinkedHashMap<String, String>()
        for (d in devices.all()) names[d.id] = d.displayName
        activityRuns.execute(
          ActivityExportRead(this, query.number?.let { Filters.key(it) }, query, done, words, BridgeServiceLambda3(this, 5), names)
        )
      }
      "customers" -> exportRuns.execute {
        done(runCatching {
          // Newest change first, changed in from..to (to 0: up to now).
          val all = customers.list(query.status, query.to, 50_001).filter { it.changed >= query.from }
          Exports.customers(words, all.take(50_000), aiStore.biz.statuses, all.size > 50_000,
            { id, fallback -> devices[id]?.displayName ?: fallback.ifEmpty { id } }, contactName)
        }.getOrNull())
      }
      "recordings" -> exportRuns.execute {
        done(runCatching {
          val items = recordingsOf(query.search, 5_001)
          Exports.recordings(words, items.take(5_000), items.size > 5_000, contactName)
        }.getOrNull())
      }
      else -> done(null)
    }
  }

  /** Saves an export's sheet to Downloads for this phone's screens; reply gets (path, null) or (null, error). */
  fun exportReply(sheet: Xlsx.Sheet?, kind: String, query: ExportQuery, words: Exports.Words, reply: (Any?, String?) -> Unit) {
    BridgeServiceLambda56(reply, this, kind, query, words, 0).invoke(sheet)
  }

  /**
   * A peer's export request: t "export_get" with id, kind (Exports.KINDS), from, to, lang and
   * optional number, device (peer id), status, q. Managers only. Sheets go back as export_data
   * parts; audio is zipped into this phone's Downloads and answered with export_data{saved}.
   */
  fun exportGet(slot: String, request: JSONObject) {
    val id = request.optString("id")
    val kind = request.optString("kind")
    if (!plan.enterprise || !devices.isManager(client.deviceOfSlot(slot), plan)) {
      exportGetRefuse(this, slot, id, "permission")
      return
    }
    if (kind !in Exports.KINDS) {
      exportGetRefuse(this, slot, id, "kind")
      return
    }
    val from = request.optLong("from")
    val to = request.optLong("to")
    val number = text("number", request)
    val device = text("device", request)?.let { devices.byPeer(it)?.id ?: it }
    val kinds = request.optJSONArray("kinds")?.let { a -> (0 until a.length()).map { a.optString(it) }.toSet() }
    val search = RecSearch(request.optString("q"), from, to, device, number)
    val query = ExportQuery(from, to, search, number, device, kinds, if (request.has("status")) request.optInt("status") else null, text("tag", request))
    val words = Exports.words(text("lang", request))
    if (kind == "audio") {
      exportRuns.execute(BridgeServiceLambda168(this, query, peerName(slot), slot, id, 3))
      return
    }
    exportSheet(kind, query, words, slot, BridgeServiceExportCallback(kind, query, this, peerName(slot), slot, id, words))
  }
  // endregion export

  // Streams items to a peer as JSON frames, split by item count and byte size
  // (smaller frames over Bluetooth).
  inner class Batches(
    val slot: String,
    val type: String?,
    val field: String?,
    items: Int,
    val to: Any?
  ) {
    /**
     * bytes and count describe the frame being built, and each flush resets both to zero. total is
     * written into every frame, but add and flush never change it.
     */
    var bytes = 0
    var count = 0
    var total = 0
    val maxItems: Int
    val maxBytes: Int

    /**
     * On Bluetooth the item cap is a quarter of items, but at least one: items 50 gives 12 and
     * items 3 gives 1. The byte cap also drops from 48000 to 12000.
     */
    init {
      val bluetooth = client.isBluetooth(slot)
      maxItems = if (bluetooth) maxOf(1, items / 4) else items
      maxBytes = if (bluetooth) 12000 else 48000
    }

    val chunk = StringBuilder()

    fun add(item: Any) {
      // JSON values go in as they are, anything else as a quoted string
      val s = if (item is JSONObject || item is JSONArray || item is Number || item is Boolean) {
        item.toString()
      } else {
        JSONObject.quote(item.toString())
      }
      // The extra byte per item stands for the separating comma, so bytes tracks the UTF-8 size of
      // the array body.
      val size = s.toByteArray(Charsets.UTF_8).size + 1
      // The frame is flushed before the new item goes in, never after, so an item bigger than
      // maxBytes still goes out alone in its own frame. Example: with bytes 11000, size 1500 and
      // maxBytes 12000, the current frame is sent and this item starts a new one.
      if (count > 0 && (bytes + size > maxBytes || count >= maxItems)) {
        flush(true)
      }
      if (count > 0) {
        chunk.append(',')
      }
      chunk.append(s)
      count++
      bytes += size
    }

    /**
     * add always passes true here, so the caller must make the final call with false. With a null
     * destination nothing is sent, but the buffer is still emptied.
     */
    fun flush(more: Boolean) {
      if (to != null) {
        // Example frame: {"t":"list","rows":[1,"a"],"more":true,"total":0}.
        val text = "{\"t\":${JSONObject.quote(type)},${JSONObject.quote(field)}:[$chunk],\"more\":$more,\"total\":$total}"
        client.sendText(slot, text, true, to)
      }
      chunk.setLength(0)
      count = 0
      bytes = 0
    }
  }

  class DeviceRow(
    val id: String?,
    val kind: Devices.Kind?,
    val name: String,
    val ownName: String?,
    val alias: String?,
    val status: Devices.Status,
    val online: Boolean,
    val inCall: Boolean,
    val lastSeen: Long,
    val perms: Set<String>?,
    val aiPerHour: Int,
    val backByPairing: Boolean,
    val manager: Boolean
  )

  data class ExportQuery(
    val from: Long,
    val to: Long,
    val search: RecSearch,
    val number: String?,
    val device: String?,
    val kinds: Set<String>?,
    val status: Int?,
    val tag: String?
  )

  class GroupRec(val recorder: AiCalls.Recorder?, val by: String, val startedAt: Long, val address: String?)

  class NotifyCode(val expires: Long, val textId: String, val iphone: String?)

  enum class PairState {
    IDLE,
    WORKING,
    WRONG_CODE,
    NO_DIALOG,
    FAILED
  }

  class Peer(val name: String?, val platform: String?, val features: Set<String>?) {
    /**
     * background and notifOff are volatile, so a write on one thread is seen by readers on others.
     * ios is true only for the exact platform string "ios".
     */
    @Volatile
    var background = false

    @Volatile
    var notifOff = false

    val ios: Boolean
      get() = platform == "ios"
  }

  class PendingWake(
    val apnsMs: Int,
    val at: Long,
    val kind: String?,
    val id: String,
    val reason: String,
    val iphone: String
  ) {
    /**
     * Joins id and iphone, so the same id pending for two iPhones gives two keys.
     */
    val key: String
      get() = "$id|$iphone"
  }

  class RemovalDone(val stillShared: List<*>?, val backByPairing: Boolean)

  class SecondCall(
    val call: Call?,
    val id: String,
    val number: String?,
    val name: String?,
    val sim: Int?,
    val direction: String?
  ) {
    /**
     * A new second call starts unanswered and not held, with no by and state "new".
     */
    var answered = false
    var by: String? = null
    var held = false
    var state = "new"
  }

  enum class StartFailure {
    NONE,
    UNREACHABLE,
    NOT_LISTENING,
    NOT_LINKED
  }

  data class Status(
    val engine: Boolean,
    val client: String?,
    val clientAndroid: Boolean,
    val call: String,
    val number: String?,
    val bridged: Boolean,
    val audio: Boolean,
    val networks: List<*>,
    val sims: ArrayList<*>,
    val engineStart: EngineStart,
    val pairing: PairState,
    val ble: Int,
    val bleLink: String?,
    val clientComputer: Boolean,
    val clientsMixed: Boolean,
    val notifOff: String?,
    val dataCut: Boolean
  )

  // Per-address tallies for the AI activity summary
  class Acc(val address: String?) {
    val inT = ArrayList<Any?>()
    val outT = ArrayList<Any?>()
    val missed = ArrayList<Any?>()
    val answered = ArrayList<Any?>()
  }

  /**
   * Returns a lambda, so the query runs each time the lambda is called, not when it is built.
   */
  private fun activityQuery(from: Long, to: Long, limit: Int): () -> Any? = {
    activityDb.query(null, null, from, to, null, 0L, limit)
  }

  companion object {

    // region static core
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
      BridgeServiceOutline0.optTrimmedString(request, name, "optString(...)").takeIf { it.isNotEmpty() }
    // endregion static core

    // region static peers
    /**
     * Features a device needs a permission for (Devices.PERMISSIONS), by feature; a feature not
     * listed here is offered to every device.
     */
    val PERM_OF_FEATURE: Map<String, String> = mapOf(
      "calls" to "calls", "dial" to "dial", "number" to "number", "sms" to "sms_read", "sms_send" to "sms_send",
      "sms_delete" to "sms_delete", "contacts" to "contacts", "contacts_edit" to "contacts_edit",
      "contacts_merge" to "contacts_edit", "calllog" to "calllog", "ussd" to "ussd", "files" to "files",
      "find" to "find", "filters" to "filters", "status" to "status",
    )

    /** Messages to peers that only devices with a permission get (RootHelper.permitted), by type. */
    val PERM_OF_MESSAGE: Map<String, String> = mapOf(
      "sms" to "sms_read", "sms_batch" to "sms_read", "sms_read" to "sms_read", "sms_removed" to "sms_read",
      "sms_deleted" to "sms_delete", "forget" to "sms_read", "forgetconversation" to "sms_read",
      "delconversation" to "sms_read", "contacts_batch" to "contacts", "contact_photo" to "contacts",
      "contact_saved" to "contacts_edit", "contacts_added" to "contacts_edit", "calllog_batch" to "calllog",
      "find_phone" to "find", "filters" to "filters", "status" to "status", "sims" to "status", "ussd" to "ussd",
    )

    /**
     * The central handler of peer requests, on the bridge executor: a notify slot may only fetch
     * the text it was granted; everything else goes first to the parts' own handlers, then by
     * its "t" to the task that answers it.
     */
    fun handleClientMessage(service: BridgeService, peer: String, request: JSONObject) {
      val t = request.optString("t")
      if (Trace.isNotify(peer)) {
        val granted = service.notifyGrants[peer.substringAfter('#', "")]
        val ids = request.optJSONArray("ids")
        if (granted != null && ids != null && ids.length() > 0 && (0 until ids.length()).all { ids.optString(it) == granted }) {
          service.io.execute(BridgeServiceRequestTask(service, peer, request, 1))
        } else {
          service.client.disconnect(peer)
        }
        return
      }
      if (t == "ping") {
        runCatching { service.client.send(peer, JSONObject().put("t", "pong"), false) }
        return
      }
      if (service.onCallMessage(peer, request) || service.onSmsMessage(peer, request) ||
        service.onIntercomMessage(peer, request) || service.onProxyMessage(peer, request) ||
        service.onWakeMessage(peer, request) || service.onOrgMessage(peer, request)) return
      val device = service.client.deviceOfSlot(peer)
      when (t) {
        // Recordings, the voicemail greeting and the AI's usage.
        "rec_get" -> service.io.execute(BridgeServiceReportJob(service, peer, device ?: peer, request, 0))
        "rec_list" -> service.io.execute(BridgeServiceReportJob(service, peer, device ?: peer, request, 1))
        "rec_report" -> service.aiRuns.execute(BridgeServiceReportJob(service, peer, device ?: peer, request, 2))
        "rec_delete" -> service.io.execute(BridgeServiceRequestTask(service, peer, request, 7))
        "greeting" -> service.io.execute(BridgeServiceRequestTask(service, peer, request, 6))
        "voicemail_set" -> service.onVoicemailSet(peer, request)
        "ai_usage" -> service.aiRuns.execute(BridgeServiceJob(service, peer, request.optString("id"), 3))
        "ai_ask" -> service.onAiAsk(peer, request)
        "ai_set" -> service.onAiSet(peer, request)
        // The organisation: activity, performance, exports, call notes and a customer's history.
        "activity" -> service.sendActivity(peer, request)
        "perf" -> service.sendPerf(peer, request)
        "export_get" -> service.exportGet(peer, request)
        "notes" -> if (service.notesShown(peer)) service.io.execute { service.sendNotes(peer, device) }
        "customer" -> {
          if (!service.plan.enterprise || !service.devices.allowed(device, "contacts", service.plan) ||
            !service.devices.allowed(device, "number", service.plan)) {
            refuseClientMessage(service, peer, service.getString(R.string.customer_not_allowed))
            return
          }
          val numbers = request.optJSONArray("numbers") ?: JSONArray().put(request.optString("number"))
          val keys = (0 until numbers.length()).map { app.zenvavan.android.data.Filters.key(numbers.optString(it)) }
            .filter { it.isNotEmpty() }.distinct().toCollection(ArrayList())
          if (keys.isEmpty()) return
          // The answer starts as the customer's entry (status and notes); the report fills in the rest.
          val answer = (service.customers.get(numbers.optString(0))?.toJson() ?: JSONObject())
            .put("t", "customer").put("id", request.optString("id")).put("number", numbers.optString(0))
          service.activityRuns.execute(BridgeServiceLambda122(keys, service, request.optBoolean("recordings"), answer, peer))
        }
        "dash_approve" -> {
          if (!service.devices.isManager(device, service.plan)) {
            refuseClientMessage(service, peer, service.getString(R.string.dash_approve_not_allowed))
            return
          }
          val error = service.dashboard.approve(request.optString("code"), device ?: peer)
          runCatching {
            service.client.send(peer, JSONObject().put("t", "dash_approve").put("id", request.optString("id"))
              .put("ok", error == null).put("error", error ?: JSONObject.NULL), false)
          }
        }
        // The devices: the list, a new name, and this phone's own state.
        "peers" -> service.sendPeers()
        "device" -> BridgeServiceRunnable(service, peer, 5).run()
        "alias" -> {
          val id = request.optString("device").takeIf { it.isNotEmpty() }?.let { service.devices.byPeer(it)?.id } ?: device
          if (id == null || (id != device && !service.devices.isManager(device, service.plan))) {
            refuseClientMessage(service, peer, service.getString(R.string.alias_not_allowed))
            return
          }
          BridgeServiceJob(service, id, request.optString("name"), 8).run()
          service.sendPeers()
        }
        "background" -> {
          val on = request.optBoolean("on")
          service.peers[peer]?.background = on
          if (service.peers[peer]?.ios == true) {
            service.iphoneInBackground = on
            service.awaySince = if (on) System.currentTimeMillis() else 0L
            Trace.keyOf(peer)?.let { key -> service.iphones.known(key)?.let { it.background = on; it.awaySince = service.awaySince } }
          }
        }
        "notifications" -> {
          service.peers[peer]?.notifOff = !request.optBoolean("on", true)
          service.refreshNotification()
        }
        "find_phone" -> {
          if (!service.devices.allowed(device, "find", service.plan)) {
            refuseClientMessage(service, peer, service.getString(R.string.find_not_allowed))
            return
          }
          if (request.optBoolean("on", true)) service.findPhone.start() else service.findPhone.stop()
        }
        "ussd" -> service.runUssd(peer, request)
        "hotspot" -> {
          if (service.plan.enterprise && !service.devices.isManager(device, service.plan)) {
            refuseClientMessage(service, peer, service.getString(R.string.hotspot_not_allowed))
            return
          }
          if (!service.engine.connected) {
            refuseClientMessage(service, peer, service.getString(R.string.hotspot_no_engine))
            return
          }
          service.engine.send("tether", "on" to request.optBoolean("on"), "reason" to service.peerName(peer))
        }
        "clip_watch" -> {
          val changed = if (request.optBoolean("on")) service.clipWatchers.add(peer) else service.clipWatchers.remove(peer)
          if (changed) service.clipWatchChanged()
        }
        else -> log("A request this phone doesn't know from ${service.peerName(peer)}: $t")
      }
    }

    /** Tells slot why its request was not carried out: {"t":"error","code":"refused","msg"}; nothing without a slot. */
    fun refuseClientMessage(service: BridgeService, slot: String?, text: String) {
      if (slot == null) return
      runCatching { service.client.send(slot, JSONObject().put("t", "error").put("code", "refused").put("msg", text), false) }
      log("Refused ${service.peerName(slot)}: $text")
    }

    /** BridgeServiceClientMessage's refusal of a peer's request. */
    fun onClientMessageRefuse(service: BridgeService, peer: String, text: String) = refuseClientMessage(service, peer, text)

    /**
     * The answer of a USSD code to the peer that sent it (OnClientMessageAnswer):
     * {"t":"ussd","id","code","ok","text","status"}; status is null on success, else failed,
     * menu, unavailable or timeout.
     */
    fun onClientMessageAnswer(
      service: BridgeService, slot: String, code: String, message: JSONObject,
      ok: Boolean, text: String, status: String?, timedOut: Boolean,
    ) {
      log("USSD ${code.take(3)}…: " + if (ok) "answered" else status ?: "failed")
      runCatching {
        service.client.send(slot, JSONObject().put("t", "ussd").put("id", message.opt("id")).put("code", code)
          .put("ok", ok).put("text", text).put("status", status ?: JSONObject.NULL).put("timeout", timedOut), false)
      }
    }

    /** Delivers a USSD result once: the first of the answer, a failure and the timeout wins. */
    fun runUssdFinish(
      finished: AtomicBoolean, service: BridgeService, done: (Boolean, String?, String?, Boolean) -> Unit,
      ok: Boolean, text: String?, status: String?, timedOut: Boolean,
    ) {
      if (!finished.compareAndSet(false, true)) return
      service.bridge.execute { done(ok, text, status, timedOut) }
    }
    // endregion static peers

    // region static proxy
    // endregion static proxy

    // region static performance
    /** The activity kinds of a customer's history (surveys are read apart, sms_read is left out). */
    val CUSTOMER_KINDS: Set<String> = ActivityEvent.KINDS - setOf("sms_read", "survey")

    /**
     * The Performance screen's rows for the days from..to, where to is the local midnight of the
     * last day (0: up to now). Empty while the service is not running. Runs on the caller's thread.
     */
    fun performance(from: Long, to: Long): List<PerfRow> {
      val service = instance ?: return emptyList()
      val events = runCatching {
        service.activityDb.query(null, null, from, dayAfter(to), app.zenvavan.android.KINDS, 0L, 200_000)
      }.getOrDefault(emptyList())
      return app.zenvavan.android.of(events) { service.devices[it]?.displayName }
    }

    /** The local midnight after the day that starts at day; 0 stays 0 (no end). */
    fun dayAfter(day: Long): Long {
      if (day <= 0L) return 0L
      val c = Calendar.getInstance()
      c.timeInMillis = day
      c.add(Calendar.DAY_OF_MONTH, 1)
      return c.timeInMillis
    }

    // endregion static performance

    // region static ai
    /** Refuses a device's AI request with a code and a reason. */
    fun aiAskRefuse(service: BridgeService, peerId: String, id: String, code: String, reason: String) {
      runCatching {
        service.client.send(peerId, JSONObject().put("t", "ai_answer").put("id", id).put("ok", false)
          .put("error", code).put("reason", reason), false)
      }
    }

    /** Sends the reply by itself to [slot] (the number) on [sim], tagged so its copy is known. */
    fun `aiAutoReply$lambda$0$send`(service: BridgeService, slot: String?, time: Long, sim: Int?, body: String, source: String) {
      if (slot.isNullOrEmpty() || body.isBlank()) return
      val sent = runCatching { service.sms.send(sim, slot, body, "ai-auto-$time") }
      log(if (sent.getOrNull() == true) "Reply by itself to ${masked(slot)} ($source)" else "Reply by itself to ${masked(slot)} failed: ${sent.exceptionOrNull()?.message ?: "not handed over"}")
    }

    fun sendRecordingRefuse(service: BridgeService, peer: String, id: String, reason: String) {
      runCatching { service.client.send(peer, JSONObject().put("t", "rec_data").put("id", id).put("error", reason), false) }
    }

    fun sendRecordingReportAnswer(service: BridgeService, peer: String, id: String, text: String?, note: String?, error: String?) {
      runCatching {
        service.client.send(peer, JSONObject().put("t", "rec_report").put("id", id).put("ok", error == null)
          .put("text", text).put("note", note).put("error", error), false)
      }
    }

    /** A report made for a device: answered to it, and logged when there is one. */
    fun answerRecordingReport(service: BridgeService?, peer: String?, id: String?, text: String?, note: String?, error: String?) {
      if (service == null || peer == null || id == null) return
      sendRecordingReportAnswer(service, peer, id, text, note, error)
    }
    // endregion static ai

    // region static voicemail
    // endregion static voicemail

    // region static devices
    // endregion static devices

    // region static calls
    /** Pauses before each renewed answer of a call that keeps ringing; the last one sends the call key. */
    val ANSWER_RETRY_MS = listOf(1_500L, 3_500L, 6_000L)

    /** How long a ringing call rings only on the device that last took that number. */
    const val RING_FIRST_MS = 15_000L

    /** How long a call rings before voicemail or the secretary may answer it. */
    const val AUTO_ANSWER_MS = 20_000L

    /** When, after the ring starts, its effect on this phone's internet is checked. */
    const val RING_CHECK_MS = 4_000L

    /** How long a peer's dial may take to start a call before it counts as failed. */
    const val DIAL_CHECK_MS = 10_000L

    /** How long after a call its call-log entry is looked up. */
    const val CALL_LOG_MS = 5_000L

    /** How long each stage of a transfer rings. */
    const val RING_TRANSFER_MS = 20_000L

    /** How long an internal call rings on a device (checked after 30 s, unanswered after 29). */
    const val RING_INTERCOM_MS = 30_000L
    // endregion static calls

    // region static sms
    /** Bumped on every change of the do-not-send list, so screens showing it refresh. */
    val dndChanges = MutableStateFlow(0)

    /** Notification ids of reminders start here. */
    const val REMINDER_NOTIFICATION = 40
    // endregion static sms

    // region static wake
    /** Sends one push through the g1 service: POST push; the answer, or ApiException. */
    fun wakeIPhoneSend(
      service: BridgeService,
      kind: String,
      id: String,
      to: String,
      hi: Boolean,
      cause: String,
      images: List<String?>,
      mode: String,
      limitMs: Int?,
      now: () -> Long,
      cancel: PushCancel?,
    ): JSONObject {
      val sandbox = synchronized(service.iphones) {
        service.iphones.byKey.values.firstOrNull { it.voip == to || it.alert == to }?.sandbox ?: false
      }
      val body = JSONObject().put("kind", kind).put("id", id).put("to", to).put("mode", mode)
        .put("hi", hi).put("cause", cause).put("images", JSONArray(images)).put("sandbox", sandbox)
        .put("at", now())
      return service.global.call("POST", "push", body, timeoutMs = limitMs, cancel = cancel)
    }

    /** A push went out: it waits for the iPhone's answer for a minute, then counts as unanswered. */
    fun wakeIPhoneSent(
      service: BridgeService,
      label: String,
      id: String,
      who: String,
      reason: String,
      started: Long,
      kind: String,
      phone: IPhones.Phone,
      resp: JSONObject,
    ) {
      val pending = PendingWake(resp.optInt("apns_ms", -1), started, kind, id, reason, phone.key)
      service.pendingWakes[pending.key] = pending
      service.wakeStats.count("pushed")
      log("$label ${id.takeLast(5)}: pushed to $who $reason" +
        if (pending.apnsMs >= 0) ", with Apple in ${pending.apnsMs} ms" else "")
      runCatching {
        service.ticker.schedule({
          if (service.pendingWakes.remove(pending.key, pending)) {
            service.wakeStats.count("unanswered")
            log("$label ${id.takeLast(5)}: $who didn't answer the push")
          }
        }, 60, TimeUnit.SECONDS)
      }
    }

    /** The g1 service refused a push. */
    fun wakeIPhoneRefused(
      service: BridgeService,
      phone: IPhones.Phone,
      kind: String,
      label: String,
      id: String,
      who: String,
      reason: String,
      e: ApiException,
    ) {
      val code = e.code ?: "no answer"
      log("$label ${id.takeLast(5)}: the push to $who $reason was refused ($code)")
      if (service.wakeTests.remove(id) != null) {
        service.wakeTestResult = service.getString(R.string.wake_test_refused, code)
      }
    }

    /**
     * Whether wake [id] still needs [phone]: it has not acked it, and the call still rings for it,
     * the test is still under way, or (a text) the iPhone is not in front on the LAN.
     */
    fun wakeIfUnheardStillRelevant(kind: String, service: BridgeService, id: String, phone: IPhones.Phone): Boolean =
      !service.iphones.acked(id, phone.key) && when (kind) {
        "call" -> WakeIPhoneCheck(service, id, phone).invoke() == true
        "test" -> service.wakeTests.containsKey(id)
        else -> service.peers[Trace.mainSlot(phone.key)]?.let { !it.background } != true
      }
    // endregion static wake

    // region static engine
    private val HOTSPOT_INTERFACE = Regex("^(ap|swlan|softap)\\d+$")

    /** Whether a hotspot network interface is up; null when the interfaces can't be read. */
    fun hotspotInterfaceUp(): Boolean? = runCatching {
      NetworkInterface.getNetworkInterfaces()?.toList().orEmpty().any { it.isUp && HOTSPOT_INTERFACE.matches(it.name) }
    }.getOrNull()
    // endregion static engine

    // region static export
    /** Tells peer that its export request id failed: export_data with the error code. */
    fun exportGetRefuse(service: BridgeService, peer: String, id: String, code: String) {
      runCatching {
        service.client.send(peer, JSONObject().put("t", "export_data").put("id", id).put("error", code), false)
      }
    }

    /** The name a device goes by in a sheet: the registry's name, else a word for system ids. */
    fun exportSheetDevice(w: Exports.Words, names: Map<String, String>, device: String, system: String): String =
      names[device] ?: Exports.deviceName(w, device, system)

    /**
     * Exports from this phone's screens: kind is an Exports kind (perf, activity, recordings,
     * audio). Without a search the range is the Performance screen's: to is the local midnight of
     * the last day. done runs on the main thread with (path, null) or (null, error).
     */
    fun exportHere(kind: String, from: Long, to: Long, search: RecSearch?, language: String?, done: (String?, String?) -> Unit) {
      val service = instance
      if (service == null) {
        done(null, "failed")
        return
      }
      val until = if (search == null) dayAfter(to) else to
      val main = Handler(Looper.getMainLooper())
      service.bridge.execute(exportTask(service, kind, from, until, search, language, main) { result, error -> done(result as String?, error) })
    }
    // endregion static export

    fun researchTask(future: CompletableFuture<Any?>, service: BridgeService) = Runnable {
      future.complete(service.startResearch(true))
    }

    fun deviceRowsTask(future: CompletableFuture<List<DeviceRow>>, service: BridgeService) = Runnable {
      // The pairing key is read once, so every row is checked against the same key.
      val pairingKey = service.prefs.pairingKey
      val rows = service.devices.all().map { device ->
        val id = device.id
        val connected = service.client.isConnected(id)
        val inCall = service.inCall(device)
        val perms = Devices.PERMISSIONS.filter { service.devices.allowed(id, it, Devices.Plan(1)) }.toSet()
        val backByPairing = service.devices.comesBackByPairing(id, pairingKey)
        val aiPerHour = service.devices.aiPerHour(id)
        // name takes the display name and ownName the device's own name. online comes from
        // client.isConnected.
        DeviceRow(
          id,
          device.kind,
          device.displayName,
          device.name,
          device.alias,
          device.status,
          connected,
          inCall,
          device.lastSeen,
          perms,
          aiPerHour,
          backByPairing,
          device.manager
        )
      }
      future.complete(rows)
    }

    fun backupOptionsTask(future: CompletableFuture<Any?>, service: BridgeService) = Runnable {
      future.complete(service.aiBackupOptions())
    }

    fun dndPhoneTask(service: BridgeService, id: String, on: Boolean) = Runnable {
      service.dndSet(id, "phone", on)
    }

    fun exportTask(
      service: BridgeService,
      kind: String,
      from: Long,
      to: Long,
      search: RecSearch?,
      wordsText: String?,
      handler: Handler,
      callback: (Any?, String?) -> Unit
    ) = Runnable {
      // Without a search, a RecSearch over the same from..to range is used, and the other filters
      // stay null.
      val query = ExportQuery(from, to, search ?: RecSearch(from = from, to = to), null, null, null, null, null)
      // Every result passes through handler.post, so callback always runs on the handler's thread,
      // whichever path produced it.
      val reply: (Any?, String?) -> Unit = { result, error -> handler.post { callback(result, error) } }
      // Non-enterprise callers get "permission" before any export work starts.
      if (!service.plan.enterprise) {
        reply(null, "permission")
        return@Runnable
      }
      if (kind == "audio") {
        // Audio export runs on exportRuns. Other kinds go through exportSheet and then
        // exportReply.
        service.exportRuns.execute { service.exportAudio(query, reply) }
        return@Runnable
      }
      val words = Exports.words(wordsText)
      service.exportSheet(kind, query, words, null) { result ->
        service.exportReply(result, kind, query, words, reply)
      }
    }
  }
}
