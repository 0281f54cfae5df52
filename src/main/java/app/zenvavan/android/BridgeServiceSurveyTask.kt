/*
 * Sends a survey in two steps: classId 0 requeues a copy as classId 1 on the io executor. That
 * step sends the SMS, marks the number as pending and asked in the surveys repository, and then
 * logs an activity event.
 */
package app.zenvavan.android

import app.zenvavan.android.data.Filters

internal class BridgeServiceSurveyTask(
    private val service: BridgeService,
    private val event: ActivityEvent,
    private val text: String,
    private val slot: Int?,
    val classId: Int,
) : Runnable {
    // Sends a survey SMS after a call when the number may be asked, then records it as pending.
    override fun run() {
        when (classId) {
            0 -> service.io.execute(BridgeServiceSurveyTask(service, event, text, slot, 1))
            else -> {
                // now is read once, so the SMS tag, the pending entry and the asked time all share
                // one value.
                val now = System.currentTimeMillis()
                if (!service.surveys.mayAsk(event.number)) {
                    return
                }
                // A send that throws or returns false leaves the repository untouched, so the
                // number may be asked again later.
                val sent = try {
                    service.sms.send(slot, event.number, text, "survey-$now")
                } catch (ignored: Throwable) {
                    return
                }
                if (!sent) return
                val repository = service.surveys
                val token = event.number
                val detail = Surveys.Pending(token, event.call, event.device, event.deviceName, now)
                // Locking the repository keeps the pending and asked writes, the pruning and the
                // persisting together against other code that holds the same lock.
                synchronized(repository) {
                    val number = Filters.key(token)
                    repository.pending[number] = detail
                    repository.asked[number] = now
                    repository.prune()
                    repository.persist()
                }
                service.keepActivity(listOf(ActivityEvent(now, "survey_sent", event.number, event.device, event.deviceName, event.call)))
                BridgeService.log("Survey sent after a call with ${BridgeService.masked(event.number)}")
                return
            }
        }
    }
}
