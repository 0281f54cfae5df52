/*
 * One class serves two unrelated functions, chosen by the classId each constructor sets: 0 checks
 * whether a call is still ringing for an iPhone, and 1 forwards to a Compose bring-into-view
 * helper. Fields are typed Any and cast back in invoke, so each branch only works with the
 * arguments of its own constructor.
 */
package app.zenvavan.android

import androidx.compose.foundation.relocation.BringIntoViewResponderNode
import androidx.compose.ui.focus.`FocusTargetNode$invalidateFocus$1`
import androidx.compose.ui.node.NodeCoordinator

class WakeIPhoneCheck private constructor(
    private val classId: Int,
    private val owner: Any,
    private val id: Any,
    private val phone: Any,
) : () -> Any? {
    constructor(service: BridgeService, id: String, phone: IPhones.Phone) :
        this(0, service, id, phone)

    constructor(
        node: BringIntoViewResponderNode,
        coordinator: NodeCoordinator,
        invalidateFocus: `FocusTargetNode$invalidateFocus$1`,
    ) : this(1, node, coordinator, invalidateFocus)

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
            else ->
                BringIntoViewResponderNode.`bringIntoView$localRect`(
                    owner as BringIntoViewResponderNode,
                    id as NodeCoordinator,
                    phone as `FocusTargetNode$invalidateFocus$1`,
                )
        }
}
