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

class BridgeService : Service() {

  // region core
  // endregion core

  // region peers
  // endregion peers

  // region proxy
  // endregion proxy

  // region performance
  // endregion performance

  // region ai
  // endregion ai

  // region voicemail
  // endregion voicemail

  // region devices
  // endregion devices

  // region calls
  // endregion calls

  // region sms
  // endregion sms

  // region wake
  // endregion wake

  // region engine
  // endregion engine

  // region export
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
    // endregion static core

    // region static peers
    // endregion static peers

    // region static proxy
    // endregion static proxy

    // region static performance
    // endregion static performance

    // region static ai
    // endregion static ai

    // region static voicemail
    // endregion static voicemail

    // region static devices
    // endregion static devices

    // region static calls
    // endregion static calls

    // region static sms
    // endregion static sms

    // region static wake
    // endregion static wake

    // region static engine
    // endregion static engine

    // region static export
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
