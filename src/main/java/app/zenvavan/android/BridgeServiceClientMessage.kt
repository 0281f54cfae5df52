/*
 * Adapts a four-argument message callback into a refusal sent to one peer, optionally putting the
 * prefix in front of the text.
 */
package app.zenvavan.android

/** Refuses a client message to [peer]; the text is prefixed with [prefix]
 *  when the first argument asks for it. */
class BridgeServiceClientMessage(
    private val service: BridgeService,
    private val prefix: String,
    private val peer: String,
) : (Boolean, String, String?, Boolean?) -> Unit {

    override fun invoke(prefixed: Boolean, text: String, detail: String?, option: Boolean?) {
        // With prefix "Room" and text "busy", a prefixed call gives "Room:\nbusy"; the detail and
        // option arguments do not change the result.
        val message = if (prefixed) "$prefix:\n$text" else text
        BridgeService.onClientMessageRefuse(service, peer, message)
    }
}
