/*
 * Stand-in for Shizuku (the app moe.shizuku.privileged.api and its server, which runs as the shell
 * user), a host program. Started, it is installed and hands its binder to the app's own
 * ShizukuProvider ("sendBinder"), as the server does when an app's process starts; through
 * Shizuku's API the app then calls:
 *   attachApplication    answered with bindApplication: the server's version and uid, and whether
 *                        the user allowed the app in Shizuku
 *   checkSelfPermission  whether the user allowed the app
 *   requestPermission    Shizuku's dialog, where the user allows the app; the answer goes back to it
 *   addUserService       the app's user service (the class its arguments name) made in this process
 *                        with the app's context, as Shizuku's app_process makes it, and its binder
 *                        handed to the app's connection
 * close() stops the server: the app hears its binder die.
 */
package stubs.shizuku

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import java.io.Closeable
import moe.shizuku.api.BinderContainer
import moe.shizuku.server.IRemoteProcess
import moe.shizuku.server.IShizukuApplication
import moe.shizuku.server.IShizukuService
import moe.shizuku.server.IShizukuServiceConnection
import org.robolectric.Shadows.shadowOf
import rikka.shizuku.Shizuku
import rikka.shizuku.ShizukuApiConstants

class ShizukuServer(private val app: Application, @Volatile var allowed: Boolean = false) : IShizukuService.Stub(), Closeable {
    @Volatile private var client: IShizukuApplication? = null
    private val services = HashMap<String, IBinder>()

    init {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "moe.shizuku.privileged.api" })
        app.contentResolver.call(Uri.parse("content://${app.packageName}.shizuku"), "sendBinder", null,
            Bundle().apply { putParcelable("moe.shizuku.privileged.api.intent.extra.BINDER", BinderContainer(this@ShizukuServer)) })
    }

    override fun attachApplication(application: IShizukuApplication, args: Bundle?) {
        client = application
        application.bindApplication(Bundle().apply {
            putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_VERSION, ShizukuApiConstants.SERVER_VERSION)
            putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_PATCH_VERSION, ShizukuApiConstants.SERVER_PATCH_VERSION)
            putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_UID, 2000)
            putBoolean(ShizukuApiConstants.BIND_APPLICATION_PERMISSION_GRANTED, allowed)
        })
    }

    override fun checkSelfPermission() = allowed

    override fun requestPermission(requestCode: Int) {
        allowed = true
        client?.dispatchRequestPermissionResult(requestCode, Bundle().apply { putBoolean(ShizukuApiConstants.REQUEST_PERMISSION_REPLY_ALLOWED, true) })
    }

    @Synchronized override fun addUserService(connection: IShizukuServiceConnection, options: Bundle): Int {
        if (!allowed) throw SecurityException("${app.packageName} isn't allowed in Shizuku")
        val component = options.getParcelable(ShizukuApiConstants.USER_SERVICE_ARG_COMPONENT, ComponentName::class.java)!!
        val service = services.getOrPut(component.className) {
            Class.forName(component.className).getConstructor(Context::class.java).newInstance(app) as IBinder
        }
        connection.connected(service)
        return 0
    }

    override fun close() = Shizuku.onBinderReceived(null, null)

    // Shizuku's other calls: the app makes none of them.
    override fun getVersion(): Int = throw UnsupportedOperationException()
    override fun getUid(): Int = throw UnsupportedOperationException()
    override fun checkPermission(permission: String?): Int = throw UnsupportedOperationException()
    override fun newProcess(cmd: Array<out String>?, env: Array<out String>?, dir: String?): IRemoteProcess = throw UnsupportedOperationException()
    override fun getSELinuxContext(): String = throw UnsupportedOperationException()
    override fun getSystemProperty(name: String?, defaultValue: String?): String = throw UnsupportedOperationException()
    override fun setSystemProperty(name: String?, value: String?) = throw UnsupportedOperationException()
    override fun removeUserService(connection: IShizukuServiceConnection?, options: Bundle?): Int = throw UnsupportedOperationException()
    override fun shouldShowRequestPermissionRationale(): Boolean = throw UnsupportedOperationException()
    override fun exit() = throw UnsupportedOperationException()
    override fun attachUserService(binder: IBinder?, options: Bundle?) = throw UnsupportedOperationException()
    override fun dispatchPackageChanged(intent: Intent?) = throw UnsupportedOperationException()
    override fun isHidden(uid: Int): Boolean = throw UnsupportedOperationException()
    override fun dispatchPermissionConfirmationResult(requestUid: Int, requestPid: Int, requestCode: Int, data: Bundle?) = throw UnsupportedOperationException()
    override fun getFlagsForUid(uid: Int, mask: Int): Int = throw UnsupportedOperationException()
    override fun updateFlagsForUid(uid: Int, mask: Int, value: Int) = throw UnsupportedOperationException()
}
