/*
 * Carries a from/to pair plus nullable device, sim, label, status, type and dir values.
 */
package app.zenvavan.android.dashboard

data class Filter(
    val from: Long,
    val to: Long,
    val device: String?,
    val sim: Int?,
    val label: String?,
    val status: Int?,
    val type: String?,
    val dir: String?,
)
