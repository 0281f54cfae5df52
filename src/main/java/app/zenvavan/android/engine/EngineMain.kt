package app.zenvavan.android.engine

import android.os.Process
import java.io.File
import kotlin.system.exitProcess
import kotlin.text.Charsets

/**
 * Command-line entry point of the engine. The token comes from the first
 * argument or, failing that, from the token file the app writes.
 */
object EngineMain {

    private const val TOKEN_FILE =
        "/storage/emulated/0/Android/data/app.zenvavan.android.global/files/engine.token"

    const val NO_TOKEN = "No engine token"

    @JvmStatic
    fun main(args: Array<String>) {
        // An empty first argument does not fall back to the token file, and is then rejected as no
        // token.
        val token = args.getOrNull(0) ?: readToken()
        if (token.isNullOrEmpty()) {
            System.err.println("No engine token: open the Zenvavan app once, or pass the token as an argument.")
            // Exit code 1 means no token. Exit code 2, below, means the client threw.
            exitProcess(1)
        }
        System.err.println("Zenvavan engine starting (uid ${Process.myUid()})")
        try {
            EngineClient(null, token).runForever()
        } catch (e: Throwable) {
            System.err.println("Zenvavan engine stopped: $e")
            e.printStackTrace()
            exitProcess(2)
        }
    }

    /** The trimmed contents of [TOKEN_FILE], or null if it is missing or unreadable. */
    private fun readToken(): String? =
        runCatching {
            // Returns null when the file is absent. Read errors are caught by runCatching, so a
            // missing or unreadable file never crashes startup.
            File(TOKEN_FILE).takeIf { it.exists() }?.reader(Charsets.UTF_8)?.use { it.readText() }?.trim()
        }.getOrNull()
}
