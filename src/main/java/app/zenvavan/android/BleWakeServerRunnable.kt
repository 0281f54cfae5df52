/*
 * The push half of the wake test (classId 6): pushes the test wake with id to each iPhone in
 * phones, the ones holding a VoIP token. The caller runs it on the bridge executor.
 */
package app.zenvavan.android

class BleWakeServerRunnable(
    private val phones: List<IPhones.Phone>,
    private val service: BridgeService,
    private val id: String,
    private val classId: Int,
) : Runnable {
    override fun run() {
        when (classId) {
            6 -> for (phone in phones) service.wakeIPhone("test", id, phone, true, "test")
        }
    }
}
