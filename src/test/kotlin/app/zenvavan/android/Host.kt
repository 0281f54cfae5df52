package app.zenvavan.android

import android.app.Application
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.CallLog
import android.provider.ContactsContract
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowEnvironment
import stubs.providers.CallLogProvider
import stubs.providers.ContactsProvider
import stubs.providers.SmsProvider
import stubs.telecom.SmsService

/** The host's part that Robolectric leaves out, for the launcher and the tests. */
object Host {
    private val running = HashMap<String, ServiceController<out Service>>()

    /**
     * A phone has external storage; peers on this machine reach the app over loopback unless
     * -Dzenvavan.peers.loopback=false.
     */
    fun prepare() {
        ShadowEnvironment.addExternalDir("sdcard")
        System.setProperty("zenvavan.peers.loopback", System.getProperty("zenvavan.peers.loopback", "true"))
    }

    /** What Android itself gives a phone and Robolectric lacks: its SMS service and its SMS, contacts and call-log providers (stubs/). */
    fun phone(app: Application) {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true)
        SmsService.install()
        Robolectric.setupContentProvider(SmsProvider::class.java, "sms")
        Robolectric.setupContentProvider(ContactsProvider::class.java, ContactsContract.AUTHORITY)
        Robolectric.setupContentProvider(CallLogProvider::class.java, CallLog.AUTHORITY)
    }

    /** Services the app started are created and run, and those it stopped are destroyed. */
    fun startServices(app: Application) {
        val shadow = shadowOf(app)
        while (true) {
            val intent: Intent = shadow.nextStartedService ?: break
            val name = intent.component?.className ?: continue
            val controller = running[name]
            if (controller != null) {
                controller.withIntent(intent).startCommand(0, 1)
                continue
            }
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(name) as Class<Service>
            running[name] = Robolectric.buildService(type, intent).create().startCommand(0, 1)
        }
        while (true) {
            val intent: Intent = shadow.nextStoppedService ?: break
            running.remove(intent.component?.className)?.destroy()
        }
    }

    /** Destroys the services still running, as Android does when the app goes away. */
    fun stopServices() {
        running.values.forEach { it.destroy() }
        running.clear()
    }
}
