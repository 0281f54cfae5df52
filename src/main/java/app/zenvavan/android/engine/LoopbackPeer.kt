package app.zenvavan.android.engine

import java.io.File
import java.net.Socket

import kotlin.text.Regex

/**
 * Resolve the owner of one side of a loopback TCP connection from the
 * kernel's `/proc/net/tcp` tables.
 */
object LoopbackPeer {

    private val TABLES = listOf("/proc/net/tcp", "/proc/net/tcp6")

    /** `0100007F` is `127.0.0.1`; then its v4-mapped form and IPv6 loopback. */
    private val LOOPBACK = setOf(
        "0100007F",
        "0000000000000000FFFF00000100007F",
        "00000000000000000000000001000000",
    )

    /**
     * Missing means a table was readable but had no matching row. Unreadable means no table could
     * be read at all.
     */
    sealed interface Result {
        data class Uid(val uid: Int) : Result
        data object Missing : Result
        data object Unreadable : Result
    }

    /** Column index of the owning uid in a table row. */
    private const val UID = 7

    /** True if [endpoint] is a loopback address on [port]. */
    private fun isLoopback(endpoint: String, port: Int): Boolean {
        val address = endpoint.substringBefore(':')
        // Ports in the tables are hex, for example `1F90` is 8080.
        val portHex = endpoint.substringAfter(':').toIntOrNull(16) ?: return false
        return portHex == port && address in LOOPBACK
    }

    /** The `UID`th column of the row whose `local` side is [local]. */
    fun find(lines: List<String>, local: Int, peer: Int): Int? =
        lines.asSequence()
            .drop(1) // header
            .map { it.trim().split(WHITESPACE) }
            .filter { it.size > UID && it[3] == "01" } // ESTABLISHED
            .firstOrNull { isLoopback(it[1], local) && isLoopback(it[2], peer) }
            ?.get(UID)
            ?.toIntOrNull(10)

    /**
     * Passes the socket's remote port as the row's local side. The uid found is therefore the
     * owner of the other end of the connection. Both tables are tried, tcp first, and the first
     * match wins.
     */
    fun of(socket: Socket): Result {
        var readable = false
        for (table in TABLES) {
            // A table that cannot be read is skipped rather than failing the lookup.
            val lines = runCatching { File(table).readLines() }.getOrNull() ?: continue
            readable = true
            find(lines, socket.port, socket.localPort)?.let { return Result.Uid(it) }
        }
        return if (readable) Result.Missing else Result.Unreadable
    }

    private val WHITESPACE = Regex("\\s+")
}
