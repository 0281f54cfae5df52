/*
 * Holds one worksheet's name, header row, body rows and optional column widths.
 */
package app.zenvavan.android

object Xlsx {
    /** One worksheet. */
    internal class Sheet(val name: String, val header: List<String>, val rows: ArrayList<List<String>>, val widths: List<Int?>)
}
