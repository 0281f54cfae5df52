/*
 * One function object does two jobs, chosen by classId. In one job, id and any are read as a Sheet
 * and a right-to-left flag, and p1 is the Appendable that receives XML. In the other, they are
 * read as a BridgeService and an ai flag, and p1 is the incoming number.
 */
package app.zenvavan.android

import app.zenvavan.protocol.BleWake
import kotlin.jvm.internal.Ref

/** Shared lambda body: class id 0 writes a worksheet's XML, any other id picks the caller to announce. */
class AiChangeJsonLambda(val classId: Int, val id: Any, val any: Boolean) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        return when (classId) {
        0 -> {
            id as Xlsx.Sheet
            p1 as Appendable
            val sheet = id
            val rtl = any
            val out = p1
            // The column count is the larger of the header width and the longest row, and at least
            // 1: a header of 3 and rows of 2 and 5 give 5.
            val cols = maxOf(sheet.header.size, sheet.rows.maxOfOrNull { row -> row.size } ?: 0).coerceAtLeast(1)
            out.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n")
            out.append("<worksheet xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\"><sheetViews><sheetView")
            if (rtl) out.append(" rightToLeft=\"1\"")
            out.append(" workbookViewId=\"0\">")
            if (sheet.header.isNotEmpty()) out.append("<pane ySplit=\"1\" topLeftCell=\"A2\" activePane=\"bottomLeft\" state=\"frozen\"/>")
            out.append("</sheetView></sheetViews><cols>")
            // Each width is clamped to 4..120, so 200 becomes 120; missing or null widths fall
            // back to 14.
            repeat(cols) { col -> out.append("<col min=\"${col + 1}\" max=\"${col + 1}\" width=\"${sheet.widths.getOrNull(col)?.coerceIn(4, 120) ?: 14}\" customWidth=\"1\"/>") }
            out.append("</cols><sheetData>")
            val ref = Ref.IntRef()
            // The header is written first so it sits in the frozen row above A2, and one IntRef is
            // passed to every row call.
            if (sheet.header.isNotEmpty()) { Xlsx.sheetRow(ref, out, sheet.header, 1) }
            for (row in sheet.rows) Xlsx.sheetRow(ref, out, row, 0)
            out.append("</sheetData></worksheet>")
            Unit
        }
        else -> {
            id as BridgeService
            p1 as String?
            val service = id
            val ai = any
            val incoming = p1
        // An empty number maps to the key main, and any other number to main#number; a null number
        // leaves state null.
        val state = incoming?.let { number -> service.devices[if (number.isEmpty()) "main" else "main#$incoming"] }
        val shortcut = state?.status == Devices.Status.REPLACED || state?.status == Devices.Status.REMOVED
        // A replaced or removed device is always refused. With no number, permission depends only
        // on the plan not being enterprise and ai being false.
        val allowed = !shortcut && if (incoming != null) service.devices.allowed(
            if (incoming.isEmpty()) "main" else "main#$incoming",
            "number",
            service.plan,
        ) else !service.plan.enterprise && !ai
        // Returns a Caller only when allowed is true and service.number is set; otherwise it
        // returns null.
        allowed.takeIf { it }?.let { service.number?.let { number -> BleWake.Caller(number, service.name, service.callSim) } }
            }
        }
    }
}
