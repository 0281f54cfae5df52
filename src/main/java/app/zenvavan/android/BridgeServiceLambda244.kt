/*
 * Runs one of four small tasks chosen by classId, casting its four captured values to the types
 * that task needs: testing an AI provider, deleting a note, paging recordings, or pairing a
 * computer. (Left out: task 1, which retargeted one of Compose's infinite animations through that
 * library's internals, and tasks 5 and the rest, which saved a dashboard setting and woke a
 * device through holders that exist nowhere, one of them a Compose text field's; no caller builds
 * them.) Several
 * tasks block on the network or on sleeps and pass their outcome to another callable, either
 * through the service's bridge executor or the main looper. The invoke result is always Unit.
 */
package app.zenvavan.android

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.MutableState
import app.zenvavan.android.ai.AiBiz
import app.zenvavan.android.ai.AiChange
import app.zenvavan.android.ai.AiNote
import app.zenvavan.android.ai.AiProvider
import app.zenvavan.android.ai.AiStore
import app.zenvavan.android.ai.RecSearch
import app.zenvavan.protocol.ComputerPairing
import app.zenvavan.protocol.Frame
import app.zenvavan.protocol.FrameReader
import app.zenvavan.protocol.FrameWriter
import app.zenvavan.protocol.Secure
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.Socket
import kotlin.jvm.internal.Ref

/** Runs one of several small tasks over its captured values; [classId] picks the task. */
class BridgeServiceLambda244(
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    private val fourth: Any?,
    private val classId: Int
) : Function0<Any?> {

    /**
     * Takes third before second and reorders them into the primary constructor's slots.
     */
    constructor(first: Any?, third: String, second: Any?, fourth: MutableState<*>, classId: Int) :
        this(first, second, third, fourth, classId)

    override fun invoke(): Any? {
        when (classId) {
            0 -> {
                val service = first as BridgeService
                val provider = second as AiProvider
                val chatName = third as String
                val sub = fourth as String
                // Probe the provider with a trivial prompt; failures are kept as the result
                val result = runCatching { provider.chat("Answer with the single word OK.", "Test") }
                // The Result from the probe, whether a success or a caught failure, is handed on
                // through the bridge executor together with the chat name and sub.
                service.bridge.execute(BridgeServiceLambda110(service, chatName, result, sub))
            }
            2 -> {
                val emit = first as (String, AiChange) -> Unit
                val biz = second as AiBiz
                val openNote = third as MutableState<AiNote?>
                val note = fourth as AiNote
                // The open note is cleared before the change is emitted, and every note whose id
                // matches is dropped from the emitted list.
                openNote.value = null; emit("notes", AiChange(notes = biz.notes.filterNot { it.id == note.id }))
            }
            3 -> {
                val key = first as AiStore
                val records = second as MutableState<List<JSONObject>?>
                val filter = third as MutableState<RecSearch>
                val more = fourth as MutableState<Boolean?>
                // Load the next page of recordings older than the last one shown
                val loaded = records.value?.lastOrNull()?.let {
                    // Pages backwards from the last shown record's time, which optLong reads as 0
                    // when the field is missing; a null or empty list yields nothing to load.
                    key.recordings(it.optLong("time"), filter.value)
                }
                // The loaded page is appended to what is shown, and the second value of the pair
                // replaces the more flag.
                if (loaded != null) { records.value = records.value.orEmpty() + loaded.first; more.value = loaded.second }
            }
            4 -> {
                val offer = first as ComputerPairing.Offer
                val qr = second as Context
                val code = third as String
                val err = fourth as MutableState<*>
                val instance = BridgeService.instance
                // The link offer expires 120,000 ms, two minutes, after creation; with no running
                // service the gate stays null and the later wait is skipped.
                val gate = if (instance == null) null else {
                    val linkOffer = ClientServer.LinkOffer(
                        offer.secret, code, System.currentTimeMillis() + 120_000)
                    instance.client.linkOffer = linkOffer
                    BridgeService.log("Connecting a computer")
                    // A removed computer that is scanned again may be added again.
                    val id = ClientServer.mainSlotOf(JSONObject().put("device", offer.device).put("platform", "windows"))
                    if (offer.device.isNotEmpty() && instance.devices.computerScanned(id))
                        instance.bridge.execute(BridgeServiceRunnable(instance, offer.name.ifEmpty { id }, 17))
                    linkOffer
                }
                var ok = false
                val me = Build.MODEL
                // Try each advertised host until one confirms the pairing
                for (host in offer.hosts) {
                    val s = Socket()
                    val paired = try {
                        // Connection attempts give up after 2.5 s and reads after 5 s; any
                        // exception, including a failed handshake, counts as not paired, and the
                        // socket is closed either way.
                        s.connect(InetSocketAddress(host, offer.port), 2500); s.tcpNoDelay = true; s.soTimeout = 5000
                        val rd = FrameReader(s.getInputStream()); val wr = FrameWriter(s.getOutputStream())
                        Secure.clientHandshake(rd, wr, offer.secret, "link", JSONObject().put("name", me))
                        wr.send("pair", "link" to code, "name" to me)
                        // Pairing counts only when the reply is a JSON frame whose t field is
                        // "paired".
                        val r = rd.read()
                        (r as? Frame.Json)?.message?.optString("t") == "paired"
                    } catch (_: Exception) {
                        false
                    } finally {
                        runCatching { s.close() }
                    }
                    if (paired) { ok = true; break }
                }
                val upgraded = Ref.BooleanRef()
                upgraded.element = ok
                // Otherwise wait a while for the computer to take the offer itself
                val until = System.currentTimeMillis() + 25_000
                // Polls the gate every 250 ms for up to 25 s, about 100 checks, and stops early
                // once the offer is taken.
                while (!upgraded.element && gate != null && System.currentTimeMillis() < until)
                { Thread.sleep(250); upgraded.element = gate.taken }
                // The outcome is posted to the main thread with the context, offer and error
                // state, using code 7.
                Handler(Looper.getMainLooper()).post(BridgeServiceLambda110(upgraded, qr, offer, err, 7))
            }
        }
        return Unit
    }
}
