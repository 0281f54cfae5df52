/*
 * The Context the engine works through inside a shell-uid process: the system context it wraps
 * belongs to no app, so this one names the shell package (and, from Android 12, the matching
 * attribution source), which is what the audio, telephony and clipboard services check callers
 * against.
 */
package app.zenvavan.android.engine

import android.annotation.SuppressLint
import android.content.AttributionSource
import android.content.Context
import android.content.ContextWrapper
import android.os.Build
import android.os.Process

/** A [Context] over [base] that presents itself as the shell package. */
class ShellContext(base: Context) : ContextWrapper(base) {

    override fun getPackageName(): String = ShellEnv.SHELL_PACKAGE

    override fun getOpPackageName(): String = ShellEnv.SHELL_PACKAGE

    override fun getApplicationContext(): Context = this

    @SuppressLint("NewApi")
    override fun getAttributionSource(): AttributionSource =
        if (Build.VERSION.SDK_INT >= 31) {
            AttributionSource.Builder(Process.myUid()).setPackageName(ShellEnv.SHELL_PACKAGE).build()
        } else {
            super.getAttributionSource()
        }
}
