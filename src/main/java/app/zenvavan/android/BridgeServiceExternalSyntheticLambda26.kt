/*
 * Runs one of many BridgeService tasks, chosen by classId. Several ids only queue another instance
 * on the bridge or sync executor, so their work runs on that executor's thread instead. Id 25 is a
 * multi-step tick. Its steps run in a fixed order, and any throw ends the tick and is logged as a
 * "ticker" failure.
 */
package app.zenvavan.android

import android.util.Log

import app.zenvavan.android.data.ApiException

class BridgeServiceExternalSyntheticLambda26(private val service: BridgeService, private val classId: Int) : Runnable {
  override fun run() {
    when(classId) {
      0 -> {
        service.autoStartEngine(true)
      }
      1 -> {
        service.applyPlan(false)
      }
      // The stored flag becomes true when status reports not active. It is also true when the call
      // fails with code "ended". Any other ApiException writes nothing.
      2 -> {
        runCatching {
          val global = service.global
          var ended = true
          try {
            ended = !global.call("GET", "status").optBoolean("active")
          } catch (e: ApiException) {
            // Only the "ended" answer counts as a known state.
            if (e.code != "ended") {
              // This return leaves run() itself, so the saved "ended" flag keeps its previous
              // value.
              return
            }
          }
          global.prefs.edit().putBoolean("ended", ended).apply()
        }
      }
      3 -> {
        runCatching {
          service.global.call("GET", "ping")
        }
      }
      4 -> {
        service.launchThroughRoot()
      }
      5 -> {
        service.launchThroughRoot()
      }
      6 -> {
        runCatching {
          service.pushContacts()
        }.onFailure { Log.w("Zenvavan", "contacts push failed: $it") }
      }
      7 -> {
        // This only acts while a call with an id is still ringing.
        val callId: String = service.callId ?: return
        if (service.callState != "ringing") {
          return
        }

        // These are the connected iPhone targets that have not acked this call. When every target
        // has acked, nothing is done.
        val listenersGone: List<IPhones.Phone> = service.iphones.targets(service.connectedIPhones()).filterNot { service.iphones.acked(callId, it.key) }
        if (listenersGone.isEmpty()) {
          return
        }

        // The call's bleWoken entry is removed just before bleWakeOnce is called for it.
        service.bleWoken.remove(callId)
        service.bleWakeOnce("call", callId, "iPhone", "began to listen while it rang", false)
      }
      8 -> {
        // Id 8 moves the engine version check (id 11) onto the bridge executor.
        service.bridge.execute(BridgeServiceExternalSyntheticLambda26(service, 11))
      }
      9 -> {
        service.sendScheduled(null)
      }
      10 -> {
        // Unlike id 0, this waits one second before starting the engine.
        Thread.sleep(1000L)
        service.autoStartEngine(true)
      }
      11 -> {
        if (service.engine.connected) {
          val engineVersion = service.engineVersion
          // A version of 0 or 170 is left alone. Any other version while the engine is connected
          // leads to replaceOutdatedEngine.
          if (engineVersion != 0 && engineVersion != 170) {
            BridgeService.log("This build's engine didn't come up by itself; trying Wireless debugging")
            service.replaceOutdatedEngine()
          }
        }
      }
      12 -> {
        service.bridge.execute(BridgeServiceExternalSyntheticLambda26(service, 13))
      }
      13 -> {
        service.bleWakeNamesCaller(false)
      }
      14 -> service.device?.publish()
      15 -> service.device?.publish()
      16 -> service.device?.publish()
      17 -> service.sendVoicemails()
      18 -> {
        service.bridge.execute(BridgeServiceAction(service, 5))
      }
      19 -> {
        service.aiStore.pruneRecordings(null)
      }
      20 -> {
        service.sendVoicemailState(null)
      }
      21 -> {
        service.sendAiTags(null)
      }
      22 -> {
        service.bridge.execute(BridgeServiceAction(service, 10))
      }
      23 -> {
        service.sendVoicemails()
      }
      24 -> {
        service.applyPlan(true)
      }
      25 -> {
        // A publish failure is ignored so the rest of the tick still runs.
        runCatching {
          service.device?.publish()
        }

        try {
          service.refreshNetworkNames(false)
          service.bridge.execute(BridgeServiceExternalSyntheticLambda26(service, 29))
          service.checkSubscription()
          // Calls are resubscribed only when no listener is registered.
          if (service.calls.listeners.isEmpty()) {
            service.calls.resubscribe()
          }

          if (service.granted("android.permission.READ_SMS")) {
            service.sms.start()
          }

          service.adb.execute(BridgeServiceAction(service, 0))
          service.bridge.execute(BridgeServiceAction(service, 1))
          if (service.engine.connected && service.wireless.paired && service.wireless.keepUsbDebuggingOn()) {
            BridgeService.log("USB debugging was switched off; on again, or call audio ends with the next Wi-Fi change")
          }

          if (service.engine.connected && !service.wireless.usbDebuggingOn) {
            // The report is passed 604800000 ms, which is seven days.
            service.reports.report("usb_debugging_off", service.switches(), "off", 604800000L)
          }

          service.checkUsbNotice()
          service.reports.flush()
          // Keep the connection warm unless an iOS peer is connected while the iPhone is in the foreground.
          if (service.iphoneInBackground || service.peers.values.none { it.ios }) {
            service.warmConnection()
          }

          service.lookForClients(false)
        } catch (e: Throwable) {
          BridgeService.taskFailed("ticker", e)
        }
      }
      26 -> {
        service.stopAudio()
      }
      27 -> {
        // Nothing happens until a feature set has been advertised once.
        val advertised = service.advertised ?: return
        val set = service.features().toSet()
        if (set == advertised) {
          return
        }

        service.advertised = set
        // If {a, b} was advertised and features are now {b, c}, this logs "c added, a removed". An
        // empty difference prints "-".
        val added = (set - advertised).joinToString(", ").ifEmpty { "-" }
        val removed = (advertised - set).joinToString(", ").ifEmpty { "-" }
        BridgeService.log("What this phone offers changed (" + added + " added, " + removed + " removed): the paired devices reconnect to see it")
        // Every client is disconnected even when only one feature changed.
        service.client.disconnectAll(null)
      }
      28 -> {
        // Id 28 moves the contacts push (id 6) onto the sync executor.
        service.sync.execute(BridgeServiceExternalSyntheticLambda26(service, 6))
      }
      else -> {
        // Any other id, including 29 queued by the tick, updates the wake lock.
        service.updateWakeLock()
      }
    }
  }

}
