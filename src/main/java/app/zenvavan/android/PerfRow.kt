/*
 * Carries one employee's counters for a window, keyed by device id, and renders them as JSON; the
 * averages stay nullable because a window may hold nothing to average.
 */
package app.zenvavan.android

import org.json.JSONObject

/** Один сотрудник в окне. Ключ — стабильный `device_id`, не живой ник; ник — только показ. */
public data class PerfRow(
    val device: String,
    val name: String?,
    // голос
    val answered: Int,
    val dialed: Int,
    val talkSeconds: Long,
    val missedRang: Int,
    val pickAvg: Double?,
    // чат
    val smsSent: Int,
    val replyAvg: Double?,
    // передачи: отдал / взял
    val transfersOut: Int,
    val transfersIn: Int,
    // CSAT: средняя оценка и её объём
    val surveyAvg: Double?,
    val surveyN: Int,
) {
    /**
     * Keys are snake_case, and talkSeconds goes out as talk_s.
     */
    public fun toJson(): JSONObject = JSONObject().apply {
        put("device", device); put("name", name)
        put("answered", answered); put("dialed", dialed)
        put("talk_s", talkSeconds); put("missed_rang", missedRang)
        put("sms_sent", smsSent)
        put("transfers_out", transfersOut); put("transfers_in", transfersIn)
        put("survey_n", surveyN)
        // A null average leaves its key absent instead of writing 0, so readers must treat a
        // missing key as no data.
        pickAvg?.let { put("pick_avg_s", it) }
        replyAvg?.let { put("reply_avg_s", it) }
        surveyAvg?.let { put("survey_avg", it) }
    }
}
