/*
 * Each classId picks a test that uses value. The cases compare value, as a reference time, against
 * a time taken from the input and return a Boolean. (Cases 1 and 2, a drawn text handle and a
 * semantics offset from Compose's own code, are not part of this class.)
 */
package app.zenvavan.android.ai


import app.zenvavan.android.BridgeService
import app.zenvavan.android.ScheduledTexts
import app.zenvavan.android.dashboard.DashAuth

class AiStoreCutoffPredicate(private val classId: Int, private val value: Long) : (Any?) -> Any? {

    override fun invoke(obj: Any?): Any? {
        return when (classId) {
            0 -> {
                // True while the summary is less than 7776000000 older than value; a gap of
                // exactly that much gives false.
                value - (obj as app.zenvavan.android.ai.AiKeptSummary).time < 7776000000L
            }
            3 -> {
                // The comparison is strict: a gap of exactly 600000 gives false.
                value - obj as Long > 600000L
            }
            4 -> {
                val e = obj as Map.Entry<*, *>
                // Needs map entries whose values are Long times.
                value - e.value as Long > 120000L
            }
            5 -> {
                ((obj as Map.Entry<*, *>).value as BridgeService.NotifyCode).expires < value
            }
            6 -> {
                value - obj as Long > 86400000L
            }
            7 -> {
                (obj as Long) < value - 60000
            }
            8 -> {
                val t = obj as ScheduledTexts.Text
                // A waiting text never matches, whatever its age; any other text matches once the
                // gap reaches 259200000, inclusive.
                t.state != ScheduledTexts.State.WAITING && value - t.doneAt >= 259200000L
            }
            9 -> {
                (obj as DashAuth.Pending).until < value
            }
            else -> {
                (obj as DashAuth.Session).until < value
            }
        }
    }
}
