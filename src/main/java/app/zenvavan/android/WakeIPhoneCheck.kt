/*
 * Checks whether a call is still ringing for an iPhone (classId 0, the only one its constructor
 * sets). Fields are typed Any and cast back in invoke.
 */
package app.zenvavan.android

class WakeIPhoneCheck private constructor(
    private val classId: Int,
    private val owner: Any,
    private val id: Any,
    private val phone: Any,
) : () -> Any? {
    constructor(service: BridgeService, id: String, phone: IPhones.Phone) :
        this(0, service, id, phone)

    override fun invoke(): Any? =
        when (classId) {
            0 -> {
            val service = owner as BridgeService
            val id = this.id as String
            val phone = this.phone as IPhones.Phone
            // True if the service call with this id is ringing, a transfer is ringing this id, or
            // the intercom rings it on main, or main#key for a keyed phone; false in every case
            // once this iPhone has acknowledged it.
            val ringing = (
                (service.callState == "ringing" && service.callId == id) ||
                    service.transfer?.ringId == id ||
                    service.intercom.ringingOn(
                        id,
                        if (phone.key.isEmpty()) "main" else "main#${phone.key}",
                    )
                ) &&
                !service.iphones.acked(id, phone.key)
            ringing
            }
            else -> null
        }
}
