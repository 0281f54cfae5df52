/*
 * Holds at most one EngineClient behind the IEngineService binder: start builds it with the
 * optional base context and runs it on its own thread, repeat starts are ignored, and destroy
 * shuts it down and ends the process.
 */
package app.zenvavan.android.engine

import android.content.Context
import kotlin.system.exitProcess

/**
 * Runs inside the shell process and drives an [EngineClient] once started.
 */
class EngineUserService : IEngineService.Stub {

    private val base: Context?

    constructor() : super() {
        base = null
    }

    constructor(context: Context) : super() {
        base = context
    }

    private var client: EngineClient? = null

    @Synchronized
    override fun start(token: String) {
        if (client != null) return
        val c = EngineClient(base, token)
        client = c
        Thread({ c.runForever() }, "engine-link").start()
    }

    override fun destroy() {
        client?.shutdown()
        // Runs whether or not start was called, because shutdown is skipped when client is null.
        exitProcess(0)
    }

    override fun isStarted() = client != null
}
