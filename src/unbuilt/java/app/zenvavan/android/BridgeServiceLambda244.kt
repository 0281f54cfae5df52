/*
 * Runs one of seven small tasks chosen by classId, casting its four captured values to the types
 * that task needs: testing an AI provider, retargeting an infinite animation, deleting a note,
 * paging recordings, pairing a computer, saving a dashboard setting, or waking a device. Several
 * tasks block on the network or on sleeps and pass their outcome to another callable, either
 * through the service's bridge executor or the main looper. The invoke result is always Unit.
 */
package app.zenvavan.android

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.compose.animation.core.AnimationVector
import androidx.compose.animation.core.InfiniteRepeatableSpec
import androidx.compose.animation.core.InfiniteTransition
import androidx.compose.animation.core.TargetBasedAnimation
import androidx.compose.runtime.MutableState
import app.zenvavan.android.ai.AiBiz
import app.zenvavan.android.ai.AiChange
import app.zenvavan.android.ai.AiNote
import app.zenvavan.android.ai.AiProvider
import app.zenvavan.android.ai.AiStore
import app.zenvavan.android.ai.RecSearch
import app.zenvavan.android.ui.DashActions
import app.zenvavan.android.ui.DashSettingsLambda17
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
            1 -> {
                val value = first as Number
                val oldValue = second as InfiniteTransition.TransitionAnimationState<Number, AnimationVector>
                val endValue = third as Number
                val animationSpec = fourth as InfiniteRepeatableSpec<Number>
                // Only changed bounds reset the animation, so asking again for the same start and
                // end values leaves a running animation untouched.
                if (value != oldValue.initialValue || endValue != oldValue.targetValue) {
                    oldValue.initialValue = value
                    oldValue.targetValue = endValue
                    oldValue.animation = TargetBasedAnimation(animationSpec, oldValue.typeConverter, value, endValue, null)
                    // Marks the parent transition for refresh and defers the start time to the
                    // next frame, so playback restarts from the new initial value.
                    oldValue.outer.refreshChildNeeded = true
                    oldValue.isFinished = false
                    oldValue.startOnTheNextFrame = true
                }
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
            5 -> {
                val emit = first as DashActions
                val draft = third as String
                val status = fourth as MutableState<*>
                // Hands the draft, the captured map and the status state to a settings callable
                // with code 0.
                emit.set(null, "", DashSettingsLambda17(draft, second as Map<*, *>, status, 0))
            }
            else -> {
                val row = first as BridgeService.DeviceRow
                val emit = second as Function1<*, *>
                val reply = third as String
                val id = fourth as String
                val addr = row.id
                val push = BridgeServiceLambda83(emit, reply, id, 19)
                // The device row's id serves as the address, and nothing runs when no service
                // instance exists.
                BridgeService.instance?.let { it.bridge.execute(BleWakeServerLambda7(it, addr, push, 14)) }
            }
        }
        return Unit
    }
}
