/*
 * Binds a Shizuku user service and calls start(token) on it once Shizuku is installed, running and
 * permitted. startIfReady checks state() and binds with args, and the connection callback then
 * starts the engine. The bound flag is shared by these callbacks: it allows only one bind, and
 * clearing it lets a later startIfReady try again.
 */
package app.zenvavan.android

import android.content.ComponentName
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.IBinder

import app.zenvavan.android.engine.EngineUserService
import app.zenvavan.android.engine.IEngineService

import rikka.shizuku.Shizuku

class ShizukuEngine(private val context: BridgeService, private val token: String, private val log: (String) -> Unit) {
    private var bound = false

    private val args = Shizuku.UserServiceArgs(ComponentName(context.packageName, EngineUserService::class.java.name))
        .processNameSuffix("engine").version(170)

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, binder: IBinder?) {
            // A null or unresponsive binder ends here without logging, and bound stays true until
            // a disconnect or binder death clears it.
            val okBinder = binder?.takeIf { it.pingBinder() } ?: return
            val engine = IEngineService.Stub.asInterface(okBinder) ?: return
            // Whichever call bound it (a start, the binder coming, the permission answer), the engine comes through Shizuku.
            context.engineStart = EngineStart.SHIZUKU
            runCatching { engine.start(token) }
                .onSuccess { log("Engine started through Shizuku") }
                .onFailure { log("Shizuku engine start failed: $it") }
        }
        override fun onServiceDisconnected(name: ComponentName) {
            bound = false
        }
    }
    private val binderReceived = Shizuku.OnBinderReceivedListener { startIfReady() }
    private val binderDead = Shizuku.OnBinderDeadListener { bound = false }
    private val permissionResult = Shizuku.OnRequestPermissionResultListener { _, result ->
        if (result == PackageManager.PERMISSION_GRANTED) startIfReady() else log("Shizuku permission was denied")
    }

    /** Starts listening to Shizuku: its binder coming (the engine starts then), going, and the permission answer. */
    fun listen() {
        Shizuku.addBinderReceivedListenerSticky(binderReceived)
        Shizuku.addBinderDeadListener(binderDead)
        Shizuku.addRequestPermissionResultListener(permissionResult)
    }

    fun unlisten() {
        Shizuku.removeBinderReceivedListener(binderReceived)
        Shizuku.removeBinderDeadListener(binderDead)
        Shizuku.removeRequestPermissionResultListener(permissionResult)
    }

    @Synchronized fun startIfReady() {
        // Returning when bound is already set stops repeated calls from binding twice, and
        // @Synchronized keeps the check and the set together.
        if (bound || state() != State.READY) return
        bound = true
        runCatching { Shizuku.bindUserService(args, connection) }.onFailure { err ->
            bound = false
            log("Shizuku bind failed: $err")
        }
    }

    fun state(): State {
        // getPackageInfo throws when this package is absent, so any failure maps to NOT_INSTALLED.
        // Later checks run only after earlier ones pass.
        if (runCatching { context.packageManager.getPackageInfo("moe.shizuku.privileged.api", 0) }.isFailure)
            return State.NOT_INSTALLED
        val binder = Shizuku.getBinder()
        if (binder == null || !binder.pingBinder()) return State.NOT_RUNNING
        // Pre-v11 servers always report NO_PERMISSION, whatever their permission state.
        return if (!Shizuku.isPreV11() && Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED)
            State.READY else State.NO_PERMISSION
    }

    enum class State { NOT_INSTALLED, NOT_RUNNING, NO_PERMISSION, READY }
}
