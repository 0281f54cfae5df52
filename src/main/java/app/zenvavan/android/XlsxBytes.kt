/*
 * Formats a byte count for people: B, KB, MB or GB with one decimal above bytes.
 */
package app.zenvavan.android

import java.util.Locale

/** [bytes] as "512 B", "1.5 KB", "12.3 MB" or "2.0 GB" (1 KB = 1024 B). */
fun Xlsx.formatBytes(bytes: Long): String {
    if (bytes < 1024) return "$bytes B"
    val units = listOf("KB", "MB", "GB", "TB")
    var value = bytes / 1024.0
    var unit = 0
    while (value >= 1024 && unit < units.size - 1) {
        value /= 1024
        unit++
    }
    return String.format(Locale.US, "%.1f %s", value, units[unit])
}
