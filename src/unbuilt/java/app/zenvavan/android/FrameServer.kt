package app.zenvavan.android

import android.util.Log
import app.zenvavan.protocol.FrameReader
import app.zenvavan.protocol.FrameWriter
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import org.json.JSONException
import org.json.JSONObject
import rikka.sui.Sui

/**
 * TCP frame server: accepts peers, runs their handshake, and keeps one [Connection] per slot,
 * each with its own queued writer thread.
 */

abstract class FrameServer(private val name: String, private val port: Int, private val bindAddress: InetAddress) {
    protected abstract fun authenticate(hello: JSONObject): String?
    @Throws(IOException::class, InvalidAlgorithmParameterException::class, InvalidKeyException::class,
        NoSuchAlgorithmException::class, BadPaddingException::class, IllegalBlockSizeException::class,
        NoSuchPaddingException::class, JSONException::class)
    protected abstract fun secure(hello: JSONObject, reader: FrameReader, writer: FrameWriter, peer: InetAddress): String?
    protected abstract fun onConnected(slot: String, hello: JSONObject, writer: FrameWriter)
    protected abstract fun onReplaced(writer: FrameWriter)

    protected abstract fun onJson(slot: String, message: JSONObject)

    protected abstract fun onAudio(pcm: ShortArray)

    protected abstract fun onDisconnected(slot: String)

    /** Subclass hook that can take a hello away from slot registration. */
    protected open fun admit(hello: JSONObject): Pair<String, (() -> Unit)?>? = null

    /** Which slot a hello belongs to. */
    protected open fun slotOf(msg: JSONObject): String = "main"

    /** SO_TIMEOUT on each connection; 0 = block forever. */
    protected open val readTimeoutMs: Int get() = 0

    /** Whether to accept a connection that arrived on this local address. */
    open fun acceptsOn(local: InetAddress): Boolean = true

    /** Live connections by slot. */
    private val slots = LinkedHashMap<String, Connection>()

    @Volatile private var server: ServerSocket? = null

    @Volatile
    private var closed = false

    fun start() { Sui.thread("$name-accept") {
        while (!closed) {
            try {
                ServerSocket().use { s ->
                    s.reuseAddress = true; s.bind(InetSocketAddress(bindAddress, port), 4)
                    server = s
                    // Runs until accept throws; unless the server was closed, the outer loop binds
                    // again after 1 s.
                    while (true) take(s.accept())
                }
            } catch (e: Throwable) { if (closed) break else { Log.w("Zenvavan", "$name server failed, starting it again: $e"); Thread.sleep(1000) } }
        }
        Log.i("Zenvavan", "$name server closed")
    } }

    fun isConnected(slot: String) = synchronized(slots) { slot in slots }

    fun send(type: String, vararg pairs: Pair<String, Any?>) {
        // Null values become JSONObject.NULL so the key stays in the message; a put that throws
        // drops the whole message.
        runCatching { JSONObject().put("t", type).apply { for ((k, v) in pairs) put(k, v ?: JSONObject.NULL) } }
            .onSuccess { send(it) }
    }

    fun send(slot: String, message: JSONObject) = sendText(slot, message.toString(), false)

    fun send(message: JSONObject) = send("main", message)

    fun broadcast(message: JSONObject) {
        val text = message.toString()
        // The connections are copied under the lock and written to outside it.
        synchronized(slots) { slots.values.toList() }.forEach { c -> c.enqueue(Connection.Kind.MESSAGE) { writer -> writer.sendJson(text) } }
    }

    /** Bulk writes wait for room in the writer, so a dead peer could otherwise hold this caller forever. */
    fun sendText(slot: String, text: String, bulk: Boolean) {
        val c = synchronized(slots) { slots[slot] } ?: return
        if (!bulk) { c.enqueue(Connection.Kind.MESSAGE) { writer -> writer.sendJson(text) }; return }
        if (c.socket.isClosed) return
        // Wait up to 5 s for bulk room; a peer that is not draining its frames loses the socket.
        val made = runCatching { c.bulkRoom.tryAcquire(5000, TimeUnit.MILLISECONDS) }.getOrDefault(false)
        if (made) c.enqueue(Connection.Kind.BULK) { writer -> writer.sendJson(text) } else c.close()
    }

    fun disconnect(slot: String) {
        synchronized(slots) { slots[slot] }?.finish()
    }

    fun disconnectAll(bye: JSONObject? = null) {
        val text = bye?.toString()
        synchronized(slots) { slots.values.toList() }.forEach { c ->
            if (text != null)
                c.enqueue(Connection.Kind.MESSAGE) { writer -> writer.sendJson(text) }
            c.finish()
        }
    }

    /** Sends audio to the main slot; when five audio frames are already queued the oldest is dropped. */
    fun sendAudio(pcm: ShortArray) {
        val c = synchronized(slots) { slots["main"] } ?: return
        // The write runs later on the writer thread, so it works on a copy the caller cannot
        // change.
        val p = pcm.copyOf()
        val write: (FrameWriter) -> Unit = { writer -> writer.sendAudio(p) }
        if (c.socket.isClosed) return
        // Audio skips the 64-frame room limit; instead, with five audio frames already waiting,
        // the oldest is dropped before the new one is added.
        if (c.queue.count { it.kind == Connection.Kind.AUDIO } >= 5) {
            c.queue.firstOrNull { it.kind == Connection.Kind.AUDIO }?.let { c.queue.remove(it) }
        }
        c.queue.put(Connection.Entry(Connection.Kind.AUDIO, write))
    }

    private class Connection(val socket: Socket, val writer: FrameWriter, name: String) {
        enum class Kind { AUDIO, MESSAGE, BULK }
        class Entry(val kind: Kind, val write: (FrameWriter) -> Unit)
        val queue = LinkedBlockingDeque<Entry>()
        /** Queued non-audio frames. */
        val room = Semaphore(64)
        /** Bulk frames in flight; senders wait for room instead of dropping. */
        val bulkRoom = Semaphore(8)
        val opened = CountDownLatch(1)

        val worker = Sui.thread("$name-write") { try { opened.await(); while (true) {
            val entry = queue.take(); val w = entry.write; val kind = entry.kind
            w(writer)
            // Only enqueue takes a room permit; audio entries are put straight on the queue and
            // must not give one back.
            if (kind != Kind.AUDIO) room.release()
            if (kind == Kind.BULK) bulkRoom.release()
        } } catch (_: Throwable) { close() } }

        fun close() { runCatching { socket.close() } }
        fun enqueue(kind: Kind, write: (FrameWriter) -> Unit) {
            if (socket.isClosed) return
            // Non-blocking: with 64 non-audio frames waiting, the connection is closed instead of
            // stalling the sender.
            if (!room.tryAcquire()) {
                // The queue is full, so the peer has stopped reading: drop the connection.
                close(); return
            }
            queue.put(Entry(kind, write))
        }
        fun finish() {
            // Close once the queued frames are written, or after 2 s if the peer stopped reading.
            enqueue(Kind.MESSAGE) { close() }
            closer.schedule(Runnable { close() }, 2000, TimeUnit.MILLISECONDS)
        }
    }

    private val handshaking = HashMap<InetAddress, Int>()

    private fun take(socket: Socket) { val peer = socket.inetAddress
        // At most eight handshakes in flight overall, and four from any one source.
        val admitted = acceptsOn(socket.localAddress) && synchronized(handshaking) {
            if (handshaking.values.sum() >= 8 || (handshaking[peer] ?: 0) >= 4) false
            else { handshaking[peer] = (handshaking[peer] ?: 0) + 1; true }
        }
        if (!admitted) { runCatching { socket.close() }; return }
        try { Sui.thread("$name-conn") { run(socket, peer) } }
        // A spawn that throws must give its claim back: there is no thread to release it.
        catch (e: Throwable) { Log.w("Zenvavan", "$name connection dropped: $e"); endHandshake(peer); runCatching { socket.close() } }
    }

    /** Releases one hello claim held by this source. */
    private fun endHandshake(peer: InetAddress) {
        synchronized(handshaking) {
            val n = handshaking[peer] ?: return
            if (n > 1) handshaking[peer] = n - 1 else handshaking.remove(peer)
        }
    }

    /** Runs one accepted socket: hello, handshake, slot registration, then the read loop. */
    private fun run(socket: Socket, peer: InetAddress) {
        var slot: String? = null
        try {
            val reader = FrameReader(socket.getInputStream()); val writer = FrameWriter(socket.getOutputStream())
            socket.soTimeout = readTimeoutMs
            // The first frame must be JSON; audio or end of stream ends the connection.
            val hello = reader.read { data -> (data as? FrameReader.Data.Json)?.message } ?: return
            if (authenticate(hello) == null) return
            if (secure(hello, reader, writer, peer) == null) return
            // An admitted hello is forwarded to the named slot and never registered itself; this
            // socket is closed in finally and its claim released there.
            admit(hello)?.let { val (secondary, cb) = it; send(secondary, hello); cb?.invoke(); return }
            val driver = slotOf(hello)
            val connection = Connection(socket, writer, "$name-$driver")
            // put returns the earlier connection for this slot; it is closed after the swap, so
            // its own cleanup sees the newer socket and skips onDisconnected.
            val previous = synchronized(slots) { slots.put(driver, connection) }
            // Promoted: the hello claim is released here rather than in finally.
            endHandshake(peer); slot = driver
            if (previous != null) { previous.close(); onReplaced(writer) }
            onConnected(driver, hello, writer)
            // The writer thread waits on this latch, so frames queued during onConnected are
            // written only after it returns.
            connection.opened.countDown()
            while (true) reader.read { data -> when (data) {
                is FrameReader.Data.Json -> onJson(driver, data.message)
                is FrameReader.Data.Audio -> onAudio(data.pcm)
                null -> return
            } }
        } catch (_: Throwable) {}
        finally {
            // A socket that never reached a slot still holds its hello claim, so the claim is
            // returned here.
            if (slot == null) endHandshake(peer)
            else if (synchronized(slots) { if (slots[slot]?.socket === socket) slots.remove(slot) != null else false }) onDisconnected(slot)
            runCatching { socket.close() }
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
