/*
 * Runs one of sixteen activity actions, chosen by the classId fixed at construction, each time
 * the object is invoked as a no-argument function. The branches act on the activity or on the
 * BridgeService singleton and then return Unit. Branches that use BridgeService first check
 * BridgeService.instance and skip that work when it is null, so they still finish when the
 * service is not running. Several branches just open a system settings screen by its intent
 * action string.
 */
package app.zenvavan.android

import android.app.NotificationManager
import android.content.Intent
import android.net.Uri

import app.zenvavan.android.adb.PairingNotifier
import app.zenvavan.android.engine.AudioMethods
import app.zenvavan.android.global.R
import app.zenvavan.protocol.Secure

import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

class AppActivityAction(
    private val activity: AppActivity,
    private val classId: Int
) : Function0<Any?> {
    override fun invoke(): Any? {
        when(classId) {
            0 -> {
                // Posts branch 0 of AppActivityRunnable, so the update check and state refresh run
                // on the UI thread whichever thread calls invoke.
                activity.runOnUiThread(AppActivityRunnable(activity, 0))
            }
            2 -> {
                activity.chooseRole("bridge")
            }
            3 -> {
                activity.chooseRole("client")
            }
            4 -> {
                val state = activity.state
                // Removes the pairing key and both push tokens, and resets iphones and devices to
                // empty JSON objects. apply() writes to disk in the background, but reads in this
                // process see the new values at once.
                val edit = state.prefs.prefs.edit()
                edit.remove("pairing_key")
                edit.remove("voip_token")
                edit.remove("alert_token")
                edit.putString("iphones", "{}")
                edit.putString("devices", "{}")
                edit.apply()
                val instance = BridgeService.instance
                if (instance != null) {
                    // With the service running, its live connections, BLE wake keys and in-memory
                    // registries are reset too, so they match the cleared preferences.
                    instance.client.disconnectAll(null)
                    val bleWake = instance.bleWake
                    if (bleWake != null) {
                        val prefs = instance.prefs
                        val pairingKeyBytes = Secure.pairingKeyBytes(prefs.pairingKey)
                        bleWake.handler.post(SerialRunnable(3, bleWake, pairingKeyBytes))
                    }
                    val iphones = instance.iphones
                    // Each registry is cleared and persisted while holding its own monitor, so
                    // other code that locks the same object never sees a half-cleared map.
                    // nextPeer restarts at 1, so devices added later are numbered from 1 again.
                    synchronized(iphones) {
                        iphones.byKey.clear()
                        iphones.acked.clear()
                        iphones.persist()
                    }
                    val devices = instance.devices
                    synchronized(devices) {
                        devices.byId.clear()
                        devices.nextPeer = 1
                        devices.persist()
                    }
                    val bleWake1 = instance.bleWake
                    if (bleWake1 != null) {
                        bleWake1.ownKeysChanged(emptyMap(), emptyList())
                    }
                }
                val state1 = activity.state
                // The refresh comes after every reset, so the UI reads the cleared state.
                state1.refresh()
            }
            5 -> {
                val instance = BridgeService.instance
                var textResId: Int? = null
                if (instance == null) {
                    textResId = R.string.toast_turn_on_bridge
                } else {
                    // The id is "t" followed by the current millisecond time, for example t12345.
                    // It keys both the wakeTests entry and the follow-up timer.
                    val `val` = "t" + System.currentTimeMillis()
                    val single = instance.bleWakeOnce("test", `val`, "iPhone", "test", false)
                    val ended = instance.global.ended
                    // Only phones that have a VoIP token can be woken by push
                    val hasTokens = instance.iphones.targets(instance.connectedIPhones())
                        .filter { it.voip != null }
                    // The checks run in order. With no BLE wake and no phone holding a VoIP token,
                    // the toast reports no token. Otherwise, with no BLE wake and the global ended
                    // flag set, it reports no subscription. Otherwise the test starts. When
                    // bleWakeOnce returns true, both checks are skipped.
                    if (!single && hasTokens.isEmpty()) {
                        textResId = R.string.wake_test_no_token
                    } else {
                        if (!single && ended) {
                            textResId = R.string.wake_test_no_subscription
                        } else {
                            instance.wakeTests.put(`val`, java.lang.Long.valueOf(System.currentTimeMillis()))
                            instance.wakeTestResult = instance.getString(R.string.wake_test_running)
                            // Push delivery on the bridge executor runs only while ended is false.
                            // The 30 second follow-up is scheduled for every started test,
                            // whichever wake path ran.
                            if (!ended) {
                                instance.bridge.execute(BleWakeServerRunnable(hasTokens, instance, `val`, 6))
                            }
                            instance.ticker.schedule(BridgeServiceRunnable(instance, `val`, 10), 30L, TimeUnit.SECONDS)
                        }
                    }
                }
                // A started test sets no toast. Only the bridge-off hint and the two failure
                // messages are shown here.
                if (textResId != null) activity.toast(textResId.toInt())
            }
            6 -> {
                activity.test(
                    "test_capture",
                    AudioMethods.CAPTURE.indices.toList(),
                    3000
                )
            }
            7 -> {
                activity.test(
                    "test_inject",
                    AudioMethods.INJECT.indices.toList(),
                    9000
                )
            }
            8 -> {
                val instance = BridgeService.instance
                val boolPerform = false
                // Blocks the calling thread for up to two seconds while the bridge executor
                // completes the future. A timeout, an interruption or a failed completion all
                // become a failure, which is read as false, the same as a missing service.
                val returnVal = if (instance != null) {
                    val future = CompletableFuture<Any?>()
                    instance.bridge.execute(BridgeService.researchTask(future, instance))

                    val returnVal2: Result<Boolean> = try {
                        val r = future.get(2, TimeUnit.SECONDS) as Boolean
                        Result.success(r)
                    } catch (t: Throwable) {
                        Result.failure<Boolean>(t)
                    }

                    val res = returnVal2.getOrDefault(false)
                    res
                } else boolPerform
                activity.toast(if (returnVal) R.string.toast_research_started else R.string.toast_research_unavailable)
            }
            9 -> {
                // Branches 9 and 14 build the same intent: development settings, with a fragment
                // args key that names the wireless debugging toggle.
                val setComponent =
                    Intent("android.settings.APPLICATION_DEVELOPMENT_SETTINGS")
                val wirelessDebugging =
                    setComponent.putExtra(":settings:fragment_args_key", "toggle_adb_wireless")
                val flags = wirelessDebugging.addFlags(268435456)
                activity.startActivity(flags)
            }
            10 -> {
                val state = activity.state
                val edit = state.prefs.prefs.edit()
                // Stores the user's confirmation so it persists even though the system reports
                // developer options as off. The log line is written only while the service exists.
                edit.putBoolean("dev_options_confirmed", true)
                edit.apply()
                val instance = BridgeService.instance
                if (instance != null) BridgeService.log("Developer options: the user says they are on; the phone reads them as off")
                val state1 = activity.state
                state1.refresh()
            }
            11 -> {
                val buildNumberTaps =
                    Intent("android.settings.DEVICE_INFO_SETTINGS")
                val flags = buildNumberTaps.addFlags(268435456)
                activity.startActivity(flags)
            }
            12 -> {
                val settings = Intent("android.settings.WIFI_SETTINGS")
                val flags = settings.addFlags(268435456)
                activity.startActivity(flags)
            }
            13 -> {
                val systemService =
                    activity.getSystemService(NotificationManager::class.java)
                // The pairing code entry goes to a notification only when app notifications are
                // enabled and the pairing channel exists with a nonzero importance. channel() runs
                // before the lookup so the channel can be found. In both failing cases the same
                // line is logged and settings open beside the app.
                val bool = systemService.areNotificationsEnabled()
                if (bool) {
                    PairingNotifier.channel(activity)
                    val notificationChannel =
                        systemService.getNotificationChannel("pairing")
                    if ((notificationChannel != null) && notificationChannel.importance != 0) {
                        PairingNotifier.showCodeEntry(activity)
                        val intent = PairingNotifier.developerSettings()
                        activity.startActivity(intent)
                    } else {
                        val instance = BridgeService.instance
                        if (instance != null) BridgeService.log("Pairing: Zenvavan's notifications can't be seen; code entry in the app, Settings beside it")
                        activity.openSettingsBeside()
                    }
                } else {
                    val instance = BridgeService.instance
                    if (instance != null) BridgeService.log("Pairing: Zenvavan's notifications can't be seen; code entry in the app, Settings beside it")
                    activity.openSettingsBeside()
                }
            }
            14 -> {
                val setComponent =
                    Intent("android.settings.APPLICATION_DEVELOPMENT_SETTINGS")
                val wirelessDebugging =
                    setComponent.putExtra(":settings:fragment_args_key", "toggle_adb_wireless")
                val flags = wirelessDebugging.addFlags(268435456)
                activity.startActivity(flags)
            }
            15 -> {
                // Both remaining branches open a settings screen for this app only, by passing a
                // package: URI built from its package name. Any classId above 15 reaches the
                // battery optimization request.
                activity.startActivity(
                    Intent(
                        "android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION",
                        Uri.parse("package:".plus(activity.packageName))
                    )
                )
            }
            else -> {
                activity.startActivity(
                    Intent(
                        "android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS",
                        Uri.parse("package:".plus(activity.packageName))
                    )
                )
            }
        }
        // Every branch ends here and returns Unit.
        return Unit
    }
}
