/*
 * What the business told the assistant about itself and how it wants the automatic jobs run:
 * notes, the reply by itself outside hours, the nightly summaries, alerts and secretary, label
 * lists, recordings, and the organisation settings (routing, history, do-not-send words, survey,
 * performance, customer statuses). Stored as JSON; a change is folded in with [with].
 */
package app.zenvavan.android.ai

import org.json.JSONArray
import org.json.JSONObject

/**
 * Every field has a default, so AiBiz() is the state of a business that has set nothing, and
 * fromJson falls back to those same defaults field by field. A change never edits this in place:
 * with() copies it, taking each field that the AiChange sets (non-null) and keeping the rest. On
 * the way it runs the do-not-send words through OrgRules.cleanWords and trims the survey text and
 * each customer status. For example, a change that carries only auto = true and autoText = "Back
 * at 9" leaves every other field as it was.
 */
data class AiBiz(
    val notesOn: Boolean = false,
    val notes: List<AiNote> = emptyList(),
    val auto: Boolean = false,
    val autoText: String = "",
    val autoNotes: Boolean = false,
    val hours: AiHours = AiHours.DEFAULT,
    val nightly: Boolean = false,
    val routing: Boolean = false,
    val alerts: Boolean = false,
    val secretary: Boolean = false,
    val autoMax: Int = 2,
    val autoPerDay: Int = 50,
    val labels: List<AiLabel> = AiLabelSet.MESSAGES,
    val tags: List<AiTag> = AiLabelSet.CONTACTS,
    val recordMb: Int = AiCalls.RECORD_MB_RANGE.first,
    val recordAll: Boolean = false,
    val activityDays: Int = 365,
    val dndWords: List<String> = OrgRules.DND_WORDS,
    val survey: Boolean = false,
    val surveyText: String = "How was your call with us? Please answer with a number from 1 (bad) to 5 (very good).",
    val surveySim: Int = -1,
    val surveyMin: Int = 30,
    val perfSelf: Boolean = false,
    val statuses: List<CustomerStatus> = OrgRules.STATUSES,
) {
    /**
     * Writes every field under the snake_case key that fromJson reads back. Notes, hours, labels
     * and tags go out through their own toJson, while the do-not-send words and the statuses go
     * out as plain string arrays.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("notes_on", notesOn).put("notes", JSONArray(notes.map { it.toJson() }))
        .put("auto", auto).put("auto_text", autoText).put("auto_notes", autoNotes)
        .put("hours", hours.toJson()).put("nightly", nightly).put("routing", routing)
        .put("alerts", alerts).put("secretary", secretary).put("auto_max", autoMax)
        .put("auto_per_day", autoPerDay).put("labels", JSONArray(labels.map { it.toJson() }))
        .put("tags", JSONArray(tags.map { it.toJson() })).put("record_mb", recordMb)
        .put("record_all", recordAll).put("activity_days", activityDays)
        .put("dnd_words", JSONArray(dndWords)).put("survey", survey).put("survey_text", surveyText)
        .put("survey_sim", surveySim).put("survey_min", surveyMin).put("perf_self", perfSelf)
        .put("statuses", JSONArray(statuses))

    /** This with every business field that [c] sets taken from it. */
    fun with(c: AiChange): AiBiz = copy(
        notesOn = c.notesOn ?: notesOn, notes = c.notes ?: notes, auto = c.auto ?: auto,
        autoText = c.autoText ?: autoText, autoNotes = c.autoNotes ?: autoNotes, hours = c.hours ?: hours,
        nightly = c.nightly ?: nightly, routing = c.routing ?: routing, alerts = c.alerts ?: alerts,
        secretary = c.secretary ?: secretary, autoMax = c.autoMax ?: autoMax, autoPerDay = c.autoPerDay ?: autoPerDay,
        labels = c.labels ?: labels, tags = c.tags ?: tags, recordMb = c.recordMb ?: recordMb,
        recordAll = c.recordAll ?: recordAll, activityDays = c.activityDays ?: activityDays,
        dndWords = c.dndWords?.let { OrgRules.cleanWords(it) } ?: dndWords, survey = c.survey ?: survey,
        surveyText = c.surveyText?.trim() ?: surveyText, surveySim = c.surveySim ?: surveySim,
        surveyMin = c.surveyMin ?: surveyMin, perfSelf = c.perfSelf ?: perfSelf,
        statuses = c.statuses?.map { it.trim() } ?: statuses,
    )

    companion object {
        // A null object gives AiBiz() unchanged. Otherwise each absent key keeps the value of the
        // default instance d, so {"auto": true} reads as the defaults with auto switched on.
        fun fromJson(o: JSONObject?): AiBiz {
            val d = AiBiz()
            if (o == null) return d
            // Reads a label list for either labels or tags. Array items that are not objects are
            // skipped, and an array that is missing or ends up empty yields [fallback], so a
            // stored empty list reads back as the default labels.
            fun labels(key: String, fallback: List<AiLabel>): List<AiLabel> = o.optJSONArray(key)?.let { a ->
                (0 until a.length()).mapNotNull { a.optJSONObject(it) }
                    .map { AiLabel(it.optString("id"), it.optString("name"), it.optString("hint")) }
            }?.takeIf { it.isNotEmpty() } ?: fallback
            // Notes are read differently from labels: a stored empty notes array stays empty. Hour
            // days are read as strings and kept only when they parse as integers, and start or end
            // falls back to the default hours when missing. Statuses are taken only when the
            // stored list has exactly as many entries as OrgRules.STATUSES, so a list one entry
            // shorter falls back to the defaults. The do-not-send words are taken as stored,
            // without the cleaning that with() applies.
            return AiBiz(
                notesOn = o.optBoolean("notes_on", d.notesOn),
                notes = o.optJSONArray("notes")?.let { a ->
                    (0 until a.length()).mapNotNull { a.optJSONObject(it) }
                        .map { AiNote(it.optString("id"), it.optString("title"), it.optString("body")) }
                } ?: d.notes,
                auto = o.optBoolean("auto", d.auto),
                autoText = o.optString("auto_text", d.autoText),
                autoNotes = o.optBoolean("auto_notes", d.autoNotes),
                hours = o.optJSONObject("hours")?.let { h ->
                    AiHours(OrgRules.strings(h.optJSONArray("days")).mapNotNull { it.toIntOrNull() }.toSet(),
                        h.optInt("start", d.hours.startMinute), h.optInt("end", d.hours.endMinute))
                } ?: d.hours,
                nightly = o.optBoolean("nightly", d.nightly),
                routing = o.optBoolean("routing", d.routing),
                alerts = o.optBoolean("alerts", d.alerts),
                secretary = o.optBoolean("secretary", d.secretary),
                autoMax = o.optInt("auto_max", d.autoMax),
                autoPerDay = o.optInt("auto_per_day", d.autoPerDay),
                labels = labels("labels", d.labels),
                tags = labels("tags", d.tags),
                recordMb = o.optInt("record_mb", d.recordMb),
                recordAll = o.optBoolean("record_all", d.recordAll),
                activityDays = o.optInt("activity_days", d.activityDays),
                dndWords = o.optJSONArray("dnd_words")?.let { OrgRules.strings(it) } ?: d.dndWords,
                survey = o.optBoolean("survey", d.survey),
                surveyText = o.optString("survey_text", d.surveyText),
                surveySim = o.optInt("survey_sim", d.surveySim),
                surveyMin = o.optInt("survey_min", d.surveyMin),
                perfSelf = o.optBoolean("perf_self", d.perfSelf),
                statuses = o.optJSONArray("statuses")?.let { OrgRules.strings(it) }?.takeIf { it.size == OrgRules.STATUSES.size } ?: d.statuses,
            )
        }
    }
}
