/*
 * AiChange carries a partial update to the assistant settings, where a null field means the
 * setting is left as it is. A caller checks it with problem against the switches the owner has
 * already agreed to. The bounds checks all run first and the consent checks second, so one result
 * code comes back. names turns the set fields into short summary entries, versioned and
 * touchesOrgBeyondHours report which groups of settings are touched, and fromAnotherDevice strips
 * the accept flags. equals, hashCode and toString are written by hand over every constructor
 * field, so any new field has to be added to each of them, to fromAnotherDevice and to names.
 */
package app.zenvavan.android.ai

// A settings change. A null field is not part of it; each accept flag carries the owner's agreement to the wording
// for turning the matching switch on.
class AiChange(
    val enabled: Boolean? = null,
    val accept: Boolean = false,
    val service: String? = null,
    val model: String? = null,
    // Empty removes the key.
    val key: String? = null,
    val classify: Boolean? = null,
    val relay: Boolean? = null,
    val acceptRelay: Boolean = false,
    // Empty turns the backup off.
    val backup: String? = null,
    val acceptClassify: Boolean = false,
    val notesOn: Boolean? = null,
    val notes: List<AiNote>? = null,
    val auto: Boolean? = null,
    val acceptAuto: Boolean = false,
    val autoText: String? = null,
    val autoNotes: Boolean? = null,
    val hours: AiHours? = null,
    val nightly: Boolean? = null,
    val acceptNightly: Boolean = false,
    val routing: Boolean? = null,
    val alerts: Boolean? = null,
    val secretary: Boolean? = null,
    val acceptSecretary: Boolean = false,
    val autoMax: Int? = null,
    val autoPerDay: Int? = null,
    val labels: List<AiLabel>? = null,
    val tags: List<AiTag>? = null,
    val recordMb: Int? = null,
    val recordAll: Boolean? = null,
    val acceptRecordAll: Boolean = false,
    val activityDays: Int? = null,
    val dndWords: List<String>? = null,
    val survey: Boolean? = null,
    val surveyText: String? = null,
    // Between -1 and 1.
    val surveySim: Int? = null,
    val surveyMin: Int? = null,
    val perfSelf: Boolean? = null,
    val statuses: List<CustomerStatus>? = null,
    val wallet: Boolean? = null,
    val acceptWallet: Boolean = false
) {

    // Switches the owner has already agreed to.
    data class Agreed(
        val ai: Boolean,
        val relay: Boolean,
        val classify: Boolean,
        val auto: Boolean,
        val nightly: Boolean,
        val secretary: Boolean,
        val recordAll: Boolean,
        val wallet: Boolean
    )

    /**
     * True when any setting field is set other than key, backup, wallet and the accept flags. For
     * example, AiChange(key = "abcdefgh") gives false, while AiChange(model = "m") gives true.
     */
    val versioned: Boolean
        get() = enabled != null || service != null || model != null || classify != null || relay != null ||
            notesOn != null || notes != null || auto != null || autoText != null || autoNotes != null || hours != null ||
            nightly != null || routing != null || alerts != null || secretary != null || autoMax != null ||
            autoPerDay != null || labels != null || tags != null || recordMb != null || recordAll != null ||
            activityDays != null || dndWords != null || survey != null || surveyText != null || surveySim != null ||
            surveyMin != null || perfSelf != null || statuses != null

    // What the change touches, one entry for each field that is set.
    fun names(): List<String> = listOfNotNull(
        enabled?.let { if (it) "on" else "off" },
        service?.let { "service" },
        model?.let { "model" },
        key?.let { if (it.isEmpty()) "key removed" else "key replaced" },
        classify?.let { if (it) "labels on" else "labels off" },
        relay?.let { if (it) "through our server" else "direct" },
        backup?.let { if (it.isEmpty()) "backup off" else "backup device" },
        notesOn?.let { if (it) "notes on" else "notes off" },
        notes?.let { "${it.size} notes" },
        auto?.let { if (it) "replies by themselves on" else "replies by themselves off" },
        autoText?.let { "reply text" },
        autoNotes?.let { "reply from notes" },
        hours?.let { "hours" },
        nightly?.let { if (it) "nightly on" else "nightly off" },
        routing?.let { if (it) "routing on" else "routing off" },
        alerts?.let { if (it) "alerts on" else "alerts off" },
        secretary?.let { if (it) "secretary on" else "secretary off" },
        autoMax?.let { "replies per number" },
        autoPerDay?.let { "replies a day" },
        labels?.let { "${it.size} text labels" },
        tags?.let { "${it.size} contact labels" },
        recordMb?.let { "recordings room" },
        recordAll?.let { if (it) "record every call on" else "record every call off" },
        activityDays?.let { "history days" },
        dndWords?.let { "do-not-send words" },
        survey?.let { if (it) "survey on" else "survey off" },
        surveyText?.let { "survey text" },
        surveySim?.let { "survey SIM" },
        surveyMin?.let { "survey shortest call" },
        perfSelf?.let { if (it) "own performance on" else "own performance off" },
        statuses?.let { "customer statuses" },
        wallet?.let { if (it) "Zenvavan credit" else "own key" }
    )

    // "bad" for a value out of bounds, a "consent" code for a switch turned on without its agreement, else null.
    fun problem(agreed: Agreed): String? {
        // The property is copied to a local so the null check and the comparison inside the lambda
        // both read this one value.
        val service = this.service
        // The service must equal the id of some entry in AiService.ALL. If ALL is empty, every
        // non-null service is rejected.
        if (service != null && AiService.ALL.none { it.id == service }) return "bad"
        val model = this.model
        // The model must be 1 to 100 characters, and each character must be a letter, a digit or
        // one of . _ : / -. For example, "small-2:latest" passes and "my model" fails on the
        // space. isLetterOrDigit also accepts letters outside ASCII.
        if (model != null && (model.isEmpty() || model.length > 100 || !model.all { it.isLetterOrDigit() || it in "._:/-" })) return "bad"

        val key = this.key
        // An empty key skips these bounds because empty means removal. Otherwise the key must be 8
        // to 500 characters with no whitespace, so "abcdefg" (7) returns "bad".
        if (key != null && key.isNotEmpty() && (key.length < 8 || key.length > 500 || key.any { it.isWhitespace() })) return "bad"

        // At most 20 notes, each with a non-blank body, bounded in total size, with distinct ids.
        notes?.let { notes ->
            val blank = notes.any { it.body.isBlank() || it.body.length > 600 || it.title.length > 80 }
            // This counts characters, meaning UTF-16 units from String.length and not encoded
            // bytes. Titles and bodies are summed across all notes against the 6000 limit.
            val bytes = notes.sumOf { it.title.length + it.body.length }
            // Duplicate ids collapse in the set, so its size drops below the list size. For
            // example, ids [a, b, a] give a set of 2 against a list of 3, which marks them as
            // taken.
            val taken = notes.map { it.id }.toMutableSet().size != notes.size
            // All four results are computed before this one return, and any one of them fails the
            // whole list. An empty list passes, with size 0, no bad note and 0 characters.
            if (notes.size > 20 || blank || bytes > 6000 || taken) return "bad"
        }

        // The limit is 320 characters. An empty reply text is allowed.
        autoText?.let { if (it.length > 320) return "bad" }

        // Membership uses Kotlin `in` on ranges defined elsewhere, so both ends count as allowed
        // values.
        autoMax?.let { if (it !in AutoReply.MAX_RANGE) return "bad" }
        autoPerDay?.let { if (it !in AutoReply.PER_DAY_RANGE) return "bad" }
        // Labels and tags are each checked against their own fixed catalogue. Any non-null message
        // from AiLabelSet.problem is reduced to "bad".
        labels?.let { if (AiLabelSet.problem(it, AiLabels.LABELS) != null) return "bad" }
        tags?.let { if (AiLabelSet.problem(it, AiTags.TAGS) != null) return "bad" }
        recordMb?.let { if (it !in AiCalls.RECORD_MB_RANGE) return "bad" }
        // The detailed message from OrgRules is discarded in these checks as well; the caller only
        // ever sees "bad".
        activityDays?.let { if (it !in OrgRules.DAYS_RANGE) return "bad" }
        dndWords?.let { if (OrgRules.wordsProblem(it) != null) return "bad" }
        // A blank survey text is refused even though an empty autoText above is accepted.
        surveyText?.let { if (it.isBlank() || it.length > 160) return "bad" }
        // Only -1, 0 or 1 are accepted. For example, 2 returns "bad".
        surveySim?.let { if (it !in -1..1) return "bad" }
        surveyMin?.let { if (it !in OrgRules.SURVEY_MIN_RANGE) return "bad" }
        statuses?.let { if (OrgRules.statusesProblem(it) != null) return "bad" }

        // The consent checks run only after every bounds check, so a change with both a bad value
        // and a missing agreement returns "bad". Consent is needed only for turning a switch on.
        // Setting it to false or leaving it null never asks for it.
        if (enabled == true && !agreed.ai && !accept) return "consent"
        // Each switch passes when it was agreed before or when its own accept flag is set in this
        // change. The first failing switch in this fixed order decides the code. For example,
        // relay = true and auto = true, with neither agreed nor accepted, return "consent_relay".
        if (relay == true && !agreed.relay && !acceptRelay) return "consent_relay"
        if (classify == true && !agreed.classify && !acceptClassify) return "consent_classify"
        if (auto == true && !agreed.auto && !acceptAuto) return "consent_auto"
        if (nightly == true && !agreed.nightly && !acceptNightly) return "consent_nightly"
        if (secretary == true && !agreed.secretary && !acceptSecretary) return "consent_secretary"
        if (recordAll == true && !agreed.recordAll && !acceptRecordAll) return "consent_record_all"
        if (wallet == true && !agreed.wallet && !acceptWallet) return "consent_wallet"

        // Null means every set value is within bounds and every switch turned on has agreement.
        return null
    }

    // The same change with every accept flag left false.
    fun fromAnotherDevice() = AiChange(
        enabled = enabled, service = service, model = model, key = key, classify = classify, relay = relay,
        backup = backup, notesOn = notesOn, notes = notes, auto = auto, autoText = autoText, autoNotes = autoNotes,
        hours = hours, nightly = nightly, routing = routing, alerts = alerts, secretary = secretary,
        autoMax = autoMax, autoPerDay = autoPerDay, labels = labels, tags = tags, recordMb = recordMb,
        recordAll = recordAll, activityDays = activityDays, dndWords = dndWords, survey = survey,
        surveyText = surveyText, surveySim = surveySim, surveyMin = surveyMin, perfSelf = perfSelf,
        statuses = statuses, wallet = wallet
    )

    /**
     * Hours alone, or any AI-only field such as model or notes, gives false. Setting any one of
     * the listed fields, even to false or to an empty list, gives true.
     */
    fun touchesOrgBeyondHours(): Boolean =
        routing != null || recordAll != null || activityDays != null || dndWords != null ||
            survey != null || surveyText != null || surveySim != null || surveyMin != null ||
            perfSelf != null || statuses != null

    /**
     * Every constructor field takes part, the accept flags included. A change that had any accept
     * flag true is therefore not equal to its fromAnotherDevice copy.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AiChange) return false

        if (enabled != other.enabled) return false
        if (accept != other.accept) return false
        if (service != other.service) return false
        if (model != other.model) return false
        if (key != other.key) return false
        if (classify != other.classify) return false
        if (relay != other.relay) return false
        if (acceptRelay != other.acceptRelay) return false
        if (backup != other.backup) return false
        if (acceptClassify != other.acceptClassify) return false
        if (notesOn != other.notesOn) return false
        // The list fields compare with List equality, element by element in order, so the same
        // notes in another order count as a different change.
        if (notes != other.notes) return false
        if (auto != other.auto) return false
        if (acceptAuto != other.acceptAuto) return false
        if (autoText != other.autoText) return false
        if (autoNotes != other.autoNotes) return false
        if (hours != other.hours) return false
        if (nightly != other.nightly) return false
        if (acceptNightly != other.acceptNightly) return false
        if (routing != other.routing) return false
        if (alerts != other.alerts) return false
        if (secretary != other.secretary) return false
        if (acceptSecretary != other.acceptSecretary) return false
        if (autoMax != other.autoMax) return false
        if (autoPerDay != other.autoPerDay) return false
        if (labels != other.labels) return false
        if (tags != other.tags) return false
        if (recordMb != other.recordMb) return false
        if (recordAll != other.recordAll) return false
        if (acceptRecordAll != other.acceptRecordAll) return false
        if (activityDays != other.activityDays) return false
        if (dndWords != other.dndWords) return false
        if (survey != other.survey) return false
        if (surveyText != other.surveyText) return false
        if (surveySim != other.surveySim) return false
        if (surveyMin != other.surveyMin) return false
        if (perfSelf != other.perfSelf) return false
        if (statuses != other.statuses) return false
        if (wallet != other.wallet) return false
        if (acceptWallet != other.acceptWallet) return false

        return true
    }

    /**
     * Uses the same fields in the same order as equals, so equal changes always hash alike. Each
     * step multiplies the running total by 31 and adds the next field's hash, with 0 for a null
     * field.
     */
    override fun hashCode(): Int {
        var result = enabled?.hashCode() ?: 0
        result = 31 * result + accept.hashCode()
        result = 31 * result + (service?.hashCode() ?: 0)
        result = 31 * result + (model?.hashCode() ?: 0)
        result = 31 * result + (key?.hashCode() ?: 0)
        result = 31 * result + (classify?.hashCode() ?: 0)
        result = 31 * result + (relay?.hashCode() ?: 0)
        result = 31 * result + acceptRelay.hashCode()
        result = 31 * result + (backup?.hashCode() ?: 0)
        result = 31 * result + acceptClassify.hashCode()
        result = 31 * result + (notesOn?.hashCode() ?: 0)
        result = 31 * result + (notes?.hashCode() ?: 0)
        result = 31 * result + (auto?.hashCode() ?: 0)
        result = 31 * result + acceptAuto.hashCode()
        result = 31 * result + (autoText?.hashCode() ?: 0)
        result = 31 * result + (autoNotes?.hashCode() ?: 0)
        result = 31 * result + (hours?.hashCode() ?: 0)
        result = 31 * result + (nightly?.hashCode() ?: 0)
        result = 31 * result + acceptNightly.hashCode()
        result = 31 * result + (routing?.hashCode() ?: 0)
        result = 31 * result + (alerts?.hashCode() ?: 0)
        result = 31 * result + (secretary?.hashCode() ?: 0)
        result = 31 * result + acceptSecretary.hashCode()
        result = 31 * result + (autoMax?.hashCode() ?: 0)
        result = 31 * result + (autoPerDay?.hashCode() ?: 0)
        result = 31 * result + (labels?.hashCode() ?: 0)
        result = 31 * result + (tags?.hashCode() ?: 0)
        result = 31 * result + (recordMb?.hashCode() ?: 0)
        result = 31 * result + (recordAll?.hashCode() ?: 0)
        result = 31 * result + acceptRecordAll.hashCode()
        result = 31 * result + (activityDays?.hashCode() ?: 0)
        result = 31 * result + (dndWords?.hashCode() ?: 0)
        result = 31 * result + (survey?.hashCode() ?: 0)
        result = 31 * result + (surveyText?.hashCode() ?: 0)
        result = 31 * result + (surveySim?.hashCode() ?: 0)
        result = 31 * result + (surveyMin?.hashCode() ?: 0)
        result = 31 * result + (perfSelf?.hashCode() ?: 0)
        result = 31 * result + (statuses?.hashCode() ?: 0)
        result = 31 * result + (wallet?.hashCode() ?: 0)
        result = 31 * result + acceptWallet.hashCode()
        return result
    }

    /**
     * Prints every constructor field by name, the same set that equals compares, with the string
     * values shown as they are.
     */
    override fun toString(): String = "AiChange(enabled=$enabled, accept=$accept, service=$service, model=$model, " +
        "key=$key, classify=$classify, relay=$relay, acceptRelay=$acceptRelay, backup=$backup, " +
        "acceptClassify=$acceptClassify, notesOn=$notesOn, notes=$notes, auto=$auto, acceptAuto=$acceptAuto, " +
        "autoText=$autoText, autoNotes=$autoNotes, hours=$hours, nightly=$nightly, acceptNightly=$acceptNightly, routing=$routing, " +
        "alerts=$alerts, secretary=$secretary, acceptSecretary=$acceptSecretary, autoMax=$autoMax, " +
        "autoPerDay=$autoPerDay, labels=$labels, tags=$tags, recordMb=$recordMb, recordAll=$recordAll, " +
        "acceptRecordAll=$acceptRecordAll, activityDays=$activityDays, dndWords=$dndWords, survey=$survey, " +
        "surveyText=$surveyText, surveySim=$surveySim, surveyMin=$surveyMin, perfSelf=$perfSelf, " +
        "statuses=$statuses, wallet=$wallet, acceptWallet=$acceptWallet)"
}
