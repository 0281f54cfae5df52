/*
 * Runs one job chosen by id, casting first and second to the types that job needs. The jobs
 * include guarding a serial worker's task and dropping BLE connections when the pairing changes.
 * Others summarise recent SMS threads with an AI provider, feed hold-tone audio, answer one
 * dashboard HTTP request and copy microphone audio. Several jobs hand follow-up work to the
 * bridge executor or a callback instead of returning anything. The caller must pair each id with
 * arguments of the right types.
 */
package app.zenvavan.android

import android.media.AudioRecord
import android.util.Log

import androidx.tracing.Trace

import app.zenvavan.android.ai.AiError
import app.zenvavan.android.ai.AiKeptSummary
import app.zenvavan.android.ai.AiProvider
import app.zenvavan.android.ai.AiText
import app.zenvavan.android.ai.AiUsage
import app.zenvavan.android.dashboard.DashServer
import app.zenvavan.android.dashboard.DashServer.Response
import app.zenvavan.android.ui.GreetingRecorder
import app.zenvavan.protocol.BleWake

import java.io.BufferedInputStream
import java.net.Socket

import org.json.JSONObject

// Runnable carrying up to two arguments; id picks the work it does.
class SerialRunnable(private val id: Int, private val first: Any?, private val second: Any?) : Runnable {

  /**
   * Shortcut for id 8, which logs a recording report's name and its length.
   */
  constructor(service: BridgeService, name: String, report: String) : this(8, name, report)

  /**
   * A wrong pairing of id and arguments fails with ClassCastException only when run is called, not
   * at construction.
   */
  @Suppress("UNCHECKED_CAST")
  override fun run() {
    when (id) {
      // Interruption ends the task silently; any other throwable goes to serial.onError with the
      // serial's name, so it does not escape the worker thread.
      0 -> { val runnable = first as Runnable; val serial = second as Serial; try { runnable.run() } catch (_: InterruptedException) {} catch (t: Throwable) { serial.onError(serial.name, t) } }
      3 -> { // new pairing key: drop every connection proven under the old one
        val s = first as BleWakeServer
        // A null key sets keys to null rather than building a BleWake.
        s.keys = (second as ByteArray?)?.let { BleWake(it) }
        val cut = ArrayList<BleWakeServerConn>()
        // Only connections marked proven are collected here, under s.lock; drop is called after
        // the lock is released.
        synchronized(s.lock) { for (c in s.conns.values) if (c.proven) cut += c }
        for (c in cut) s.drop(c, "the pairing key changed")
      }
      4 -> (first as BleWakeServer).drop(second as BleWakeServerConn, "it didn't prove the pairing")
      5 -> { // keep a summary of each recent SMS thread, then report back on the bridge thread
        val s = first as BridgeService
        val provider = second as AiProvider
        val from = BridgeService.daysAgo(1)
        val threads = LinkedHashMap<String, String>() // person-key -> thread key
        // Messages come from one day back, and empty numbers are skipped. putIfAbsent keeps the
        // first thread key seen for each person, and the map keeps first-seen order.
        s.sms.stream(from, false, { 25 }, { p -> if (p.number.isNotEmpty()) threads.putIfAbsent(ContactsHelper.personKey(p.number), ContactsHelper.smsThreadKey(p.number)) })
        var notes = 0
        // At most 30 people are summarised, taken in that first-seen order.
        for ((pk, tk) in threads.entries.take(30)) {
          s.aiStore.takeToday()
          // Takes the thread's last 50 messages; a message whose box is out is flagged true.
          val convo = s.sms.conversation(50, tk).map { AiText(it.optString("body"), it.optString("box") == "out") }
          // A failed ask yields null and is skipped, so one bad thread doesn't stop the rest, and
          // notes counts only stored summaries.
          runCatching { Xlsx.ask(provider, convo) }.getOrNull()?.let { s.aiStore.keepSummary(pk, AiKeptSummary(System.currentTimeMillis(), tk, it)); notes++ }
        }
        // threads.size counts every person found, so it can exceed 30 and differ from notes.
        s.bridge.execute { s.catchupNotice(threads.size, notes) }
      }
      // The finally clears the tag even when block throws, so later work on the same thread isn't
      // credited to who.
      6 -> { val who = first as String; val block = second as () -> Any?; AiUsage.who.set(who); try { block() } finally { AiUsage.who.remove() } } // tag the AI calls made on this thread with their caller
      7 -> { // send 320 samples of the hold tone, looping over it
        val s = first as BridgeService
        val hold = second as HoldTone
        // position wraps at the loop's end: with a 1000-sample loop and position 900, it ends at
        // 220. When audio is off, nothing is sent and position stays put.
        if (s.audioOn) s.engine.sendAudio(ShortArray(320) { hold.loop[hold.position].also { hold.position = (hold.position + 1) % hold.loop.size } })
      }
      8 -> {
        val name = first as String
        val report = second as String
        // Only the report's length is logged, never its text.
        BridgeService.log("A recording's report made for $name (${report.length} characters)")
      }
      9 -> { val s = first as BridgeService; val nc = second as BridgeService.NotifyCode; s.wakeAnswered(nc.textId, nc.iphone) }
      10 -> { // hand the reply's notes to the callback, or null and an error code on failure
        val result = first as Result<JSONObject>
        val onResult = second as (Any?, String?) -> Unit
        // Exactly one of these branches runs, so onResult is called once.
        result.onSuccess { onResult(Xlsx.notesFromJson(it.optJSONArray("notes")), null) }
        // An AiError supplies its own code, and any other failure is reported as provider.
        result.onFailure { val reason = (it as? AiError)?.code ?: "provider"; onResult(null, reason) }
      }
      11 -> { // tell each device pushed out by the device limit why
        val admission = first as Devices.Admission.In; val s = second as BridgeService
        // Each evicted device is told device_limit with a message picked by its kind.
        for (loser in admission.evicted) { val message = Trace.msgTaken(loser.kind); s.evict(loser, "device_limit", message) }
      }
      12 -> { // answer one dashboard request on the socket, then close it
        val server = first as DashServer
        val socket = second as Socket
        // All failures, I/O included, are swallowed, and use closes the socket either way.
        runCatching {
          socket.use {
            // A 15-second read timeout stops a stalled client from holding this thread
            // indefinitely.
            socket.soTimeout = 15000
            socket.tcpNoDelay = true
            val stream = BufferedInputStream(socket.getInputStream())
            val request = server.read(stream, socket.inetAddress, socket.localAddress)
            // An unreadable request gets a 400 reply.
            val response = if (request == null) {
              Response.error(400, "bad_request")
            } else {
              // An exception from the handler is logged with its path and answered with 500.
              runCatching { server.handle(request) }.getOrElse { e ->
                Log.w("Zenvavan", "dashboard: ${request.path} failed: $e")
                Response.error(500, "failed")
              }
            }
            // Gzip is used only when accept-encoding mentions it, and a null request gives false.
            val gzip = request?.header("accept-encoding")?.contains("gzip") == true
            // A 400 reply has no request method, so it is written as if for GET.
            server.write(socket.getOutputStream(), response, request?.method ?: "GET", request?.header("range"), gzip)
          }
        }
      }
      13 -> { // copy microphone audio into the recording buffer until stopped
        val g = first as GreetingRecorder; val ar = second as AudioRecord
        // Audio is read in 640-byte chunks.
        val buf = ByteArray(640)
        // A read returning zero or an error code writes nothing and the loop reads again. Writes
        // lock on g.out so other code holding that lock sees whole chunks.
        while (g.running) { val n = ar.read(buf, 0, buf.size); if (n > 0) synchronized(g.out!!) { g.out!!.write(buf, 0, n) } }
      }
    }
  }
}
