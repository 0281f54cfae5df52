package app.zenvavan.android.ai

/** Admin settings for the organisation. */
data class OrgSettings(
    val hours: AiHours,
    val routing: Boolean,
    /** Record all calls. */
    val recordAll: Boolean,
    /** The "record all" consent was given. */
    val recordAllAccepted: Boolean,
    /** Always on. */
    val record: Boolean = true,
    val activityDays: Int,
    val dndWords: List<String>,
    // Survey.
    val survey: Boolean,
    val surveyText: String,
    val surveySim: Int,
    val surveyMin: Int,
    // Personal performance score — one switch.
    val perfSelf: Boolean,
    // Status definitions — names only.
    val statuses: List<String>,
    val dash: Any? = null,
)
