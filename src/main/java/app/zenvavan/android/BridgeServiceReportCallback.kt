/*
 * Carries a recording report made for a peer back to it: the report text, the transcript (note)
 * and the failure code, sent as the answer to the peer's request id.
 */
package app.zenvavan.android

class BridgeServiceReportCallback(
    private val service: BridgeService,
    private val peer: String,
    private val id: String,
) : (String?, String?, String?) -> Unit {
    override fun invoke(text: String?, note: String?, error: String?) {
        BridgeService.`sendRecordingReport$answer`(service, peer, id, text, note, error)
    }
}
