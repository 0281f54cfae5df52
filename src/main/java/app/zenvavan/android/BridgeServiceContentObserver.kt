/*
 * One observer class handles three kinds of change, chosen by classId: contacts, the wireless
 * debugging setting, and any other id, which is treated as USB debugging or Developer options. A
 * contacts change clears the cached names, then notifies the service. A wireless debugging change
 * is logged, checked for the setting turning itself off soon after coming on, and, when someone
 * else turned it on, passed to the ADB and bridge executors. The last case logs the state and
 * records who switched debugging off, reminding the user while paired. All timing state lives in
 * BridgeService fields, so it survives between callbacks.
 */
package app.zenvavan.android

import android.database.ContentObserver
import android.os.Handler
import android.os.SystemClock
import app.zenvavan.android.adb.PairingNotifier
import app.zenvavan.android.global.R

/** Reacts to changes of the contacts and of the debugging settings. */
class BridgeServiceContentObserver(
    handler: Handler?,
    private val service: BridgeService,
    private val classId: Int,
) : ContentObserver(handler) {
    companion object {
        const val CONTACTS = 0
        const val WIRELESS_DEBUGGING = 1
    }

    /**
     * Contacts observer with a null handler, so ContentObserver calls onChange directly instead of
     * posting it to a Handler.
     */
    constructor(service: BridgeService) : this(null, service, CONTACTS)

    override fun onChange(selfChange: Boolean) {
        when (classId) {
            CONTACTS -> {
                // The contacts changed: drop the cached names so they are looked up again.
                (service.names ?: throw UninitializedPropertyAccessException("names")).clear()
                // Runs only after the cache is cleared, so anything it triggers looks names up
                // again; a missing names source throws before this line.
                service.contactsChanged()
            }
            WIRELESS_DEBUGGING -> {
                val wd = service.wireless.wirelessDebuggingOn

                // Marks changes that Zenvavan made itself, which are also kept out of the flip
                // tracking below.
                val own = if (service.wireless.ownSwitch) " (by Zenvavan)" else ""
                val wifi = BridgeService.onOff(service.wireless.onWifi)
                // Falls back to the interface state while the hotspot state is unknown.
                val hotspot = (service.hotspotOn ?: BridgeService.hotspotInterfaceUp())
                    ?.let { BridgeService.onOff(it) } ?: "unknown"
                BridgeService.log("Wireless debugging ${BridgeService.onOff(wd)}$own: Wi-Fi $wifi, hotspot $hotspot")
                if (!service.wireless.ownSwitch) {
                    // Going off within 4 s of coming on counts as a flip.
                    val on = service.wireless.wirelessDebuggingOn
                    val now = SystemClock.elapsedRealtime()
                    if (on) {
                        // elapsedRealtime is monotonic, so the 4 s window is not affected by
                        // wall-clock changes.
                        service.wdOnAt = now
                    } else if (service.wdOnAt != 0L && now - service.wdOnAt <= 4_000) {
                        // Resetting means each switch-on can be matched by at most one quick
                        // switch-off.
                        service.wdOnAt = 0
                        // Pruning keeps only flips from the last hour, so the size check counts
                        // flips within that hour; flips at 0 and 30 min give 2 and can trigger a
                        // notice.
                        service.wdFlips.removeAll { now - it > 3_600_000 }
                        service.wdFlips.add(now)
                        // Repeated flips: the phone keeps switching it off itself. Tell the
                        // user at most once an hour.
                        if (service.wdFlips.size >= 2 &&
                            (service.lastWdFlipNotice == 0L || now - service.lastWdFlipNotice > 3_600_000)
                        ) {
                            // A notice at time t blocks further notices until more than 3,600,000
                            // ms later; a qualifying flip at t plus 40 min (2,400,000 ms) stays
                            // silent.
                            service.lastWdFlipNotice = now
                            BridgeService.log(
                                "Wireless debugging keeps switching itself off: telling the user how to keep it on",
                            )
                            PairingNotifier.notice(
                                service,
                                R.string.wd_keeps_off_title,
                                R.string.wd_keeps_off_text,
                                PairingNotifier.developerSettings(),
                                10,
                            )
                        }
                    }
                }
                // Switched on by someone other than Zenvavan: let the ADB and bridge threads react.
                if (service.wireless.wirelessDebuggingOn &&
                    !service.wireless.ownSwitch
                ) {
                    service.adb.execute { service.tryWaitedAuto() }
                    service.bridge.execute { service.bridgeDeadKnock() }
                }
            }
            else -> {
                // Reached for every classId other than CONTACTS and WIRELESS_DEBUGGING.
                val own = service.wireless.ownSwitch
                val usb = service.wireless.usbDebuggingOn
                val developerOptions = service.wireless.developerOptionsSource() != null
                BridgeService.log(
                    "USB debugging ${BridgeService.onOff(usb)}, Developer options ${BridgeService.onOff(developerOptions)}" +
                        (if (own) " (by Zenvavan)" else "") +
                        ": Wi-Fi ${BridgeService.onOff(service.wireless.onWifi)}, engine ${
                            if (service.engine.connected) "running" else "not running"
                        }",
                )
                // Switched off by someone other than Zenvavan: remember it, and while paired
                // remind the user at most once a day.
                if (!own && (!usb || !developerOptions)) {
                    // When both are off, developer_options is recorded because that test comes
                    // first.
                    service.switchedOff = if (!developerOptions) "developer_options" else "usb_debugging"
                    // The switch-off time uses elapsedRealtime, while the reminder throttle below
                    // uses wall-clock time.
                    service.switchedOffAt = SystemClock.elapsedRealtime()
                    val clock = System.currentTimeMillis()
                    // 86,400,000 ms is one day; a second switch-off 11 hours (39,600,000 ms) after
                    // a reminder gets none.
                    if (service.wireless.paired && clock - service.lastSwitchedOffNotice > 86_400_000) {
                        service.lastSwitchedOffNotice = clock
                        PairingNotifier.notice(
                            service,
                            R.string.debugging_off_title,
                            if (!developerOptions) {
                                R.string.debugging_off_developer_text
                            } else {
                                R.string.debugging_off_usb_text
                            },
                            PairingNotifier.developerSettings(),
                            14,
                        )
                    }
                }
            }
        }
    }
}
