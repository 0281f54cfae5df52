package app.zenvavan.android.ai

// One kept summary: the address it is about, when it was made and the
// summary itself.
data class AiKeptSummary(
    val address: String,
    val time: Long,
    val text: String
)
