/*
 * Runnable that does one of three jobs chosen by classId: it re-checks a requested call answer, or
 * it stores a device's hourly AI limit and broadcasts it. Case 0 only moves the answer check onto
 * the bridge executor.
 */
package app.zenvavan.android

import android.util.Log

class BridgeServiceExternalSyntheticLambda195(private val service: BridgeService, private val id: String, private val n: Int, private val classId: Int) : Runnable{
    override fun run(){
        when (classId) {
            0 -> {
                service.bridge.execute(BridgeServiceExternalSyntheticLambda195(service, id, n, 1))
            }
            1 -> {
                // This acts only while the call still rings and this id asked for the answer.
                // Otherwise the retry is stale and does nothing.
                if (service.callState == "ringing" &&
                    service.answerRequested && service.answerBy == id
                ) {
                    BridgeService.log("Call still ringing after the answer; asking again")
                    // Before the last retry, ask telecom to answer again; on the
                    // last one, or when that fails, send the call key instead.
                    if (n != BridgeService.ANSWER_RETRY_MS.lastIndex) {
                        try {
                            service.calls.telecom.acceptRingingCall()
                            return
                        } catch (t: Throwable) {
                            Log.w("Zenvavan", "answer failed: $t")
                        }
                    }
                    service.engine.send("key", "code" to 5)
                }
            }
            else -> {
                val devices = service.devices
                synchronized(devices) {
                    devices.byId[id]?.apply {
                        // n is clamped into 0..1000, so 1500 stores 1000, and it is persisted
                        // while the devices lock is held. An unknown id skips both steps.
                        aiPerHour = n.coerceIn(0, 1000); devices.persist()
                    }
                }
                // Every slot of the device gets the new AI state, even when the id was unknown.
                service.client.slotsOfDevice(id).forEach { service.sendAiState(it) }
            }
        }
    }
}
