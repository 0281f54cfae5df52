package app.zenvavan.android.dashboard

/**
 * Ítem de llamada del dashboard.
 * [missed] = no atendida. [declined] = rechazada.
 */
data class Call(
    val id: Long,
    val time: Long,
    val number: String,
    val dir: String,
    val missed: Boolean,
    val talk: Int,
    val holder: String,
    val sim: Int?,
    val pick: Int?,
    val declined: Boolean,
    val devices: Set<String>,
)
