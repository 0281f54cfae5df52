package app.zenvavan.android

import android.util.Log
import app.zenvavan.protocol.Frame
import app.zenvavan.protocol.FrameReader
import app.zenvavan.protocol.FrameWriter
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import org.json.JSONException
import org.json.JSONObject

/**
 * TCP frame server: accepts peers, runs their handshake, and keeps one [Connection] per slot,
 * each with its own queued writer thread. Links that arrive another way (Bluetooth) are run
 * through [session] by their owner.
 */

abstract class FrameServer(val name: String, private val port: Int, private val host: InetAddress?) {
    protected abstract fun authenticate(hello: JSONObject): String?
    @Throws(IOException::class, InvalidAlgorithmParameterException::class, InvalidKeyException::class,
        NoSuchAlgorithmException::class, BadPaddingException::class, IllegalBlockSizeException::class,
        NoSuchPaddingException::class, JSONException::class)
    protected abstract fun secure(hello: JSONObject, reader: FrameReader, out: FrameWriter, from: Any): String?
    protected abstract fun onConnected(slot: String, hello: JSONObject, writer: FrameWriter)

    /** Told to the writer of the connection that a newer one displaced; it closes afterwards. */
    protected abstract fun onReplaced(old: FrameWriter)

    protected abstract fun onJson(slot: String, message: JSONObject)

    protected abstract fun onAudio(slot: String, pcm: ShortArray)

    protected abstract fun onDisconnected(slot: String)

    /** Null admits the hello; otherwise the refusal code and message sent to the peer. */
    protected open fun admit(hello: JSONObject, bluetooth: Boolean): Pair<String, String?>? = null

    /** The message as [sendFiltered] delivers it to this slot, or null to leave the slot out. */
    protected open fun filter(slot: String, message: JSONObject): JSONObject? = message

    /** Whether an admitted hello may take its slot; when not, the link closes unregistered. */
    protected open fun mayPromote(slot: String): Boolean = true

    /** Whether this hello's link uses Opus for its audio rather than pcm16. */
    protected open fun wantsOpus(hello: JSONObject): Boolean = false

    /** Raw data frames from a slot. */
    protected open fun onData(slot: String, bytes: ByteArray) {}

    /** The network address of a peer that took a slot over TCP. */
    protected open fun onPeerAddress(slot: String, address: InetAddress) {}

    /** Which slot a hello belongs to. */
    protected open fun slotOf(msg: JSONObject): String = "main"

    /** SO_TIMEOUT on each connection; 0 = block forever. */
    protected open val readTimeoutMs: Int get() = 0

    /** Time from the start of a link to its slot; a link still in its handshake then closes. 0 = no limit. */
    protected open val handshakeDeadlineMs: Long get() = 0L

    /** Whether to accept a connection that arrived on this local address. */
    open fun acceptsOn(local: InetAddress): Boolean = true

    /** Live connections by slot; read it under its own lock. */
    val slots = LinkedHashMap<String, Connection>()

    @Volatile private var server: ServerSocket? = null

    @Volatile
    var closed = false
        private set

    /** Why the last connection of each slot ended, for the disconnect log. */
    val endReasons = ConcurrentHashMap<String, String>()

    /** Bluetooth links in session; their owner adds and removes them, [stop] closes them. */
    val bluetoothLinks = HashSet<Link>()

    /** The slot [sendAudio] feeds: the last one whose peer sent audio. */
    @Volatile
    var audioSlot = "main"
        private set

    /** Whether any main slot is connected. */
    val connected: Boolean get() = mains().isNotEmpty()

    // Accept loops, sessions and writers each run on a pooled daemon thread.
    private val threads: ExecutorService = Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } }

    private fun spawn(what: String, block: () -> Unit) = threads.execute {
        Thread.currentThread().name = "$name-$what"; block()
    }

    fun start() { spawn("accept") {
        while (!closed) {
            try {
                ServerSocket().use { s ->
                    s.reuseAddress = true; s.bind(InetSocketAddress(host, port), 4)
                    server = s
                    // Runs until accept throws; unless the server was closed, the outer loop binds
                    // again after 1 s.
                    while (!closed) take(s.accept())
                }
            } catch (e: Throwable) { if (closed) break else { Log.w("Zenvavan", "$name server failed, starting it again: $e"); Thread.sleep(1000) } }
        }
        Log.i("Zenvavan", "$name server closed")
    } }

    /** Stops listening and closes every connection and Bluetooth link; the server does not start again. */
    fun stop() {
        closed = true
        runCatching { server?.close() }
        disconnectAll()
        synchronized(bluetoothLinks) { bluetoothLinks.toList() }.forEach { it.close() }
    }

    fun isConnected(slot: String) = synchronized(slots) { slot in slots }

    fun slotNames(): List<String> = synchronized(slots) { slots.keys.toList() }

    /** "main" and every "main#<device>" slot. */
    fun mains(): List<String> = slotNames().filter { it == "main" || it.startsWith("main#") }

    fun isBluetooth(slot: String) = synchronized(slots) { slots[slot]?.link?.bluetooth } == true

    fun send(type: String, vararg pairs: Pair<String, Any?>) {
        // Null values become JSONObject.NULL so the key stays in the message; a put that throws
        // drops the whole message.
        runCatching { JSONObject().put("t", type).apply { for ((k, v) in pairs) put(k, v ?: JSONObject.NULL) } }
            .onSuccess { send(it) }
    }

    fun send(slot: String, json: JSONObject, critical: Boolean = false) = sendText(slot, json.toString(), critical)

    /** Sends to every main slot. */
    fun send(message: JSONObject) {
        val text = message.toString()
        for (slot in mains()) sendText(slot, text, false)
    }

    fun broadcast(message: JSONObject) {
        val text = message.toString()
        // The connections are copied under the lock and written to outside it.
        synchronized(slots) { slots.values.toList() }.forEach { c -> c.enqueue(SendQueue.Kind.MESSAGE) { writer -> writer.sendJson(text) } }
    }

    /** Sends to each of these connections the message as [filter] passes it for that slot. */
    fun sendFiltered(targets: List<Pair<String, Connection>>, json: JSONObject) {
        for ((slot, c) in targets) filter(slot, json)?.toString()?.let { text ->
            c.enqueue(SendQueue.Kind.MESSAGE) { writer -> writer.sendJson(text) }
        }
    }

    /**
     * Critical writes wait for room in the writer, so a dead peer could otherwise hold this caller
     * forever; on slow links they also wait behind audio. [to], when given, is the [Connection] the
     * text is for: once the slot belongs to another connection, nothing is sent.
     */
    fun sendText(slot: String, text: String, critical: Boolean, to: Any? = null) {
        val c = synchronized(slots) { slots[slot] } ?: return
        if (to != null && to !== c) return
        if (!critical) { c.enqueue(SendQueue.Kind.MESSAGE) { writer -> writer.sendJson(text) }; return }
        if (c.link.closed) return
        // Wait up to 5 s for bulk room; a peer that is not draining its frames loses the link.
        val made = runCatching { c.bulkRoom.tryAcquire(5000, TimeUnit.MILLISECONDS) }.getOrDefault(false)
        if (made) c.enqueue(SendQueue.Kind.BULK) { writer -> writer.sendJson(text) } else c.close("the peer stopped reading")
    }

    fun disconnect(slot: String) {
        synchronized(slots) { slots[slot] }?.finish()
    }

    fun disconnectAll(bye: JSONObject? = null) {
        val text = bye?.toString()
        synchronized(slots) { slots.values.toList() }.forEach { c ->
            if (text != null)
                c.enqueue(SendQueue.Kind.MESSAGE) { writer -> writer.sendJson(text) }
            c.finish()
        }
    }

    /** Sends audio to [slot] ([audioSlot] unless told); when five audio frames are already queued the oldest is dropped. */
    fun sendAudio(pcm: ShortArray, slot: String = audioSlot) {
        val c = synchronized(slots) { slots[slot] } ?: return
        if (!c.bridge || c.link.closed) return
        // The write runs later on the writer thread, so it works on a copy the caller cannot
        // change.
        val p = pcm.copyOf()
        // Audio skips the 64-frame room limit; the queue drops its oldest audio instead.
        c.queue.put(SendQueue.Kind.AUDIO) { writer -> (writer as FrameWriter).sendAudio(p) }
    }

    /**
     * One registered link: its writer, its audio codec ([opus], null for pcm16) and its [queue],
     * which the writer thread ([work]) drains. [bridge] is false for links that carry no call audio.
     */
    class Connection(val link: Link, val writer: FrameWriter, val opus: OpusCodec?, val bridge: Boolean) {
        val queue = SendQueue(link.bluetooth)
        /** Queued non-audio frames. */
        private val room = Semaphore(64)
        /** Bulk frames in flight; senders wait for room instead of dropping. */
        val bulkRoom = Semaphore(8)
        val opened = CountDownLatch(1)
        /** Why this side closed the link, if it did. */
        @Volatile var why: String? = null

        /** Runs the queued writes, once opened, until the link closes or a write fails. */
        fun work() {
            try { opened.await(); while (!link.closed) queue.take().second(writer) }
            catch (_: Throwable) {}
            finally { close() }
        }

        fun close(reason: String? = null) {
            if (why == null) why = reason
            link.close()
            // Wakes the writer thread, which then finds the link closed.
            queue.put(SendQueue.Kind.MESSAGE) { }
        }

        fun enqueue(kind: SendQueue.Kind, write: (FrameWriter) -> Unit) {
            if (link.closed) return
            // Non-blocking: with 64 non-audio frames waiting, the connection is closed instead of
            // stalling the sender.
            if (!room.tryAcquire()) {
                // The queue is full, so the peer has stopped reading: drop the connection.
                close("the peer stopped reading"); return
            }
            // Audio entries take no room permit; each other entry gives its permits back once written.
            queue.put(kind) { w ->
                try { write(w as FrameWriter) } finally { room.release(); if (kind == SendQueue.Kind.BULK) bulkRoom.release() }
            }
        }

        fun finish() {
            // Close once the queued frames are written, or after 2 s if the peer stopped reading.
            enqueue(SendQueue.Kind.MESSAGE) { close("closed here") }
            closer.schedule(Runnable { close("closed here") }, 2000, TimeUnit.MILLISECONDS)
        }
    }

    private val handshaking = HashMap<Any, Int>()

    private fun take(socket: Socket) { val peer = socket.inetAddress
        if (!acceptsOn(socket.localAddress) || !startHandshake(peer)) { runCatching { socket.close() }; return }
        try {
            socket.tcpNoDelay = true
            val link = Link(socket.getInputStream(), socket.getOutputStream(), peer, false, socket::close) { socket.soTimeout = it }
            spawn("conn") { session(link) }
        }
        // A spawn that throws must give its claim back: there is no thread to release it.
        catch (e: Throwable) { Log.w("Zenvavan", "$name connection dropped: $e"); endHandshake(peer); runCatching { socket.close() } }
    }

    /** Claims a hello for this source: at most eight handshakes in flight overall, and four from any one source. */
    fun startHandshake(peer: Any): Boolean = synchronized(handshaking) {
        if (handshaking.values.sum() >= 8 || (handshaking[peer] ?: 0) >= 4) false
        else { handshaking[peer] = (handshaking[peer] ?: 0) + 1; true }
    }

    /** Releases one hello claim held by this source. */
    fun endHandshake(peer: Any) {
        synchronized(handshaking) {
            val n = handshaking[peer] ?: return
            if (n > 1) handshaking[peer] = n - 1 else handshaking.remove(peer)
        }
    }

    /**
     * Runs one link that holds a hello claim ([startHandshake]): hello, handshake, slot
     * registration, then the read loop. Refusals go to the peer as {"t":"error","code","msg"}
     * before the link closes. With [bridge] false the link carries no call audio.
     */
    fun session(link: Link, bridge: Boolean = true) {
        val peer = link.peer
        var slot: String? = null
        var connection: Connection? = null
        var why: String? = null
        val deadline = if (handshakeDeadlineMs <= 0) null else
            closer.schedule(Runnable { link.timedOut = true; link.close() }, handshakeDeadlineMs, TimeUnit.MILLISECONDS)
        try {
            val reader = FrameReader(link.input); val writer = FrameWriter(link.output)
            link.readTimeoutMs = readTimeoutMs; link.applyTimeout(readTimeoutMs)
            // The first frame must be JSON; audio, data or end of stream ends the link.
            val hello = (reader.read() as? Frame.Json)?.message ?: return
            fun refuse(code: String, message: String?) {
                runCatching { writer.send("error", "code" to code, "msg" to message) }
                Log.i("Zenvavan", "$name turned away $peer: $code, $message")
            }
            authenticate(hello)?.let { refuse("auth", it); return }
            secure(hello, reader, writer, peer)?.let { refuse("auth", it); return }
            admit(hello, link.bluetooth)?.let { (code, message) -> refuse(code, message); return }
            val driver = slotOf(hello)
            if (closed || !mayPromote(driver)) return
            val c = Connection(link, writer, if (bridge && wantsOpus(hello)) OpusCodec() else null, bridge)
            // put returns the earlier connection for this slot; it is closed after the swap, so
            // its own cleanup sees the newer link and skips onDisconnected.
            val previous = synchronized(slots) { slots.put(driver, c) }
            // Promoted: the hello claim is released here rather than in finally.
            deadline?.cancel(false); endHandshake(peer); slot = driver; connection = c
            spawn("$driver-write") { c.work() }
            if (previous != null) {
                previous.enqueue(SendQueue.Kind.MESSAGE) { old -> onReplaced(old) }
                previous.why = "replaced"; previous.finish()
            }
            if (peer is InetAddress) onPeerAddress(driver, peer)
            onConnected(driver, hello, writer)
            // The writer thread waits on this latch, so frames queued during onConnected are
            // written only after it returns.
            c.opened.countDown()
            while (true) when (val frame = reader.read() ?: break) {
                is Frame.Json -> onJson(driver, frame.message)
                is Frame.Audio -> if (bridge) { audioSlot = driver; onAudio(driver, c.opus?.decode(frame.raw) ?: frame.pcm) }
                is Frame.Data -> onData(driver, frame.bytes)
            }
            why = "the peer closed the link"
        } catch (e: Throwable) {
            if (e is SocketTimeoutException) link.timedOut = true
            why = e.toString()
        }
        finally {
            deadline?.cancel(false)
            val c = connection
            // A link that never reached a slot still holds its hello claim, so the claim is
            // returned here.
            if (slot == null || c == null) endHandshake(peer)
            else {
                val reason = c.why ?: if (link.timedOut) "timed out" else why ?: "closed"
                c.close(reason)
                c.opened.countDown()
                if (synchronized(slots) { if (slots[slot] === c) slots.remove(slot) != null else false }) {
                    endReasons[slot] = reason
                    onDisconnected(slot)
                }
            }
            link.close()
        }
    }

    companion object {
        /**
         * A single daemon thread shared by all servers, so pending closes never keep the process
         * alive.
         */
        private val closer: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "frame-close").apply { isDaemon = true } }
    }
}
