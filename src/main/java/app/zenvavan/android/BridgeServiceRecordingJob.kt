/*
 * Writes a group recording's audio to the AI store on whatever thread runs the job, then records
 * its details there.
 */
package app.zenvavan.android

/** Saves a finished group recording and describes it in the AI store. */
class BridgeServiceRecordingJob(
    private val service: BridgeService,
    private val rec: BridgeService.GroupRec,
    private val contact: String,
    private val seconds: Int,
    private val startLabel: String?,
    private val endLabel: String?,
    private val members: ArrayList<String>,
) : Runnable {
    override fun run() {
        val path = service.aiStore.saveRecording(rec.startedAt, (rec.recorder ?: return).wav())
        // A group call without a recorder keeps nothing. When saveRecording returns null, nothing is
        // described. Otherwise the members are joined
        // with ", " into one string and the audio level is left null.
        if (path != null) {
            service.aiStore.describeRecording(
                path = path,
                label = contact,
                kind = "group",
                seconds = seconds,
                startLabel = startLabel,
                endLabel = endLabel,
                audioLevel = null,
                members = members.joinToString(", "),
            )
        }
    }
}
