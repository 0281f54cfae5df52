/*
 * One hand-over of the current call from the device that holds it to a colleague. It rings first
 * on the chosen device only (TARGET); when that goes unanswered it rings on every device that may
 * take calls (ALL). Each ring has its own id, so a timer of an earlier ring cannot move a later one.
 */
package app.zenvavan.android

/** A call transfer in progress: [from] is the slot handing the call over, [to] the chosen device (null: everyone). */
class Transfer(val from: String, val fromName: String, val to: String?, var ringId: String, var stage: Stage, val at: Long) {
    enum class Stage { TARGET, ALL }

    /** The slots this transfer rings on now, out of [takers] (every slot that may take calls). */
    fun ringsOn(takers: () -> List<String>): List<String> =
        if (stage == Stage.TARGET && to != null) listOf(to) else takers().filter { it != from }
}
