package app.zenvavan.android.ui

// ────────────────────────────── Modelo de datos ──────────────────────────────

internal data class ShownReport(
    val id: String,
    val text: String?,
    val transcript: String?,
    val error: String?,
    val done: Boolean,
    val answered: Boolean,
)
