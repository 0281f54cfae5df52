package app.zenvavan.android.ai

// One kept summary: when it was made, the address it is about and the
// summary itself (every caller builds it in this order).
data class AiKeptSummary(
    val time: Long,
    val address: String,
    val text: String
)
