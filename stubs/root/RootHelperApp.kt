/*
 * Stand-in for the "Zenvavan Root" helper app (package app.zenvavan.root), a host program that runs
 * the engine as root: its content provider `content://app.zenvavan.root.engine`, with the two calls
 * the app makes.
 *   call("status")  {"allowed": whether root was granted to the helper}
 *   call("start", {token, classpath, main})  starts the engine the way the helper runs
 *       `CLASSPATH=<classpath> app_process / <main> <token>` as root: here <main>'s main(token) on a
 *       thread of this process; {"ok": true}, or {"ok": false, "error"} when it can't be started.
 * Register it as the provider of that authority, with the package installed, on the host (a test).
 */
package stubs.root

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Bundle

class RootHelperApp : ContentProvider() {
    /** Whether the user granted root to the helper. */
    @Volatile var allowed = true

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle = when (method) {
        "status" -> Bundle().apply { putBoolean("allowed", allowed) }
        "start" -> Bundle().apply {
            val started = if (!allowed) Result.failure(SecurityException("root not granted")) else runCatching {
                val main = Class.forName(extras!!.getString("main")!!).getMethod("main", Array<String>::class.java)
                Thread({ main.invoke(null, arrayOf(extras.getString("token")!!)) }, "root-engine").apply { isDaemon = true }.start()
            }
            putBoolean("ok", started.isSuccess)
            started.exceptionOrNull()?.let { putString("error", it.toString()) }
        }
        else -> Bundle().apply { putBoolean("ok", false); putString("error", "unknown call $method") }
    }

    override fun onCreate() = true
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
}
