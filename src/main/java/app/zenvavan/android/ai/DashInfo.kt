package app.zenvavan.android.ai

data class DashInfo(
    val on: Boolean,
    val password: Boolean,
    val running: Boolean,
    val urls: ArrayList<String>,
    val error: String?,
)
