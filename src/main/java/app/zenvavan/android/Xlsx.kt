/*
 * Holds one worksheet's name, header row, body rows and optional column widths, and writes sheets
 * as an .xlsx workbook (a ZIP of the SpreadsheetML parts).
 */
package app.zenvavan.android

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.jvm.internal.Ref

object Xlsx {
    /** A QR code of [text], [width] by [height] modules scaled to pixels. */
    fun encode(text: String, width: Int, height: Int, hints: Map<EncodeHintType, Any>): BitMatrix =
        QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height, hints)

    /** One worksheet. Cells are text, numbers or null (left empty). */
    class Sheet(val name: String, val header: List<String>, val rows: List<List<Any?>>, val widths: List<Int?>)

    /**
     * Writes a workbook of [sheets] as an .xlsx file: a ZIP of the SpreadsheetML parts, with every
     * text as an inline string, so no shared-strings part is needed. [rtl] shows the sheets right
     * to left. The stream is finished but not closed.
     */
    fun write(out: OutputStream, sheets: List<Sheet>, rtl: Boolean) {
        val zip = ZipOutputStream(out)
        val w = OutputStreamWriter(zip, Charsets.UTF_8)
        fun part(name: String, body: (Appendable) -> Unit) {
            zip.putNextEntry(ZipEntry(name))
            body(w)
            w.flush()
            zip.closeEntry()
        }
        // Sheet names: at most 31 characters, none of []:*?/\, and no two alike.
        val names = ArrayList<String>()
        for (sheet in sheets) {
            val base = sheet.name.replace(Regex("[\\[\\]:*?/\\\\]"), " ").trim().take(31).ifEmpty { "Sheet" }
            var name = base
            var n = 2
            while (names.any { it.equals(name, ignoreCase = true) }) name = base.take(28) + " " + n++
            names += name
        }
        part("[Content_Types].xml") {
            it.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n")
            it.append("<Types xmlns=\"http://schemas.openxmlformats.org/package/2006/content-types\">")
            it.append("<Default Extension=\"rels\" ContentType=\"application/vnd.openxmlformats-package.relationships+xml\"/>")
            it.append("<Default Extension=\"xml\" ContentType=\"application/xml\"/>")
            it.append("<Override PartName=\"/xl/workbook.xml\" ContentType=\"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet.main+xml\"/>")
            it.append("<Override PartName=\"/xl/styles.xml\" ContentType=\"application/vnd.openxmlformats-officedocument.spreadsheetml.styles+xml\"/>")
            for (i in sheets.indices) it.append("<Override PartName=\"/xl/worksheets/sheet${i + 1}.xml\" ContentType=\"application/vnd.openxmlformats-officedocument.spreadsheetml.worksheet+xml\"/>")
            it.append("</Types>")
        }
        part("_rels/.rels") {
            it.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n")
            it.append("<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">")
            it.append("<Relationship Id=\"rId1\" Type=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships/officeDocument\" Target=\"xl/workbook.xml\"/>")
            it.append("</Relationships>")
        }
        part("xl/workbook.xml") {
            it.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n")
            it.append("<workbook xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\" xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\"><sheets>")
            names.forEachIndexed { i, name -> it.append("<sheet name=\"${escape(name)}\" sheetId=\"${i + 1}\" r:id=\"rId${i + 1}\"/>") }
            it.append("</sheets></workbook>")
        }
        part("xl/_rels/workbook.xml.rels") {
            it.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n")
            it.append("<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">")
            for (i in sheets.indices) it.append("<Relationship Id=\"rId${i + 1}\" Type=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships/worksheet\" Target=\"worksheets/sheet${i + 1}.xml\"/>")
            it.append("<Relationship Id=\"rId${sheets.size + 1}\" Type=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships/styles\" Target=\"styles.xml\"/>")
            it.append("</Relationships>")
        }
        // Style 0 is plain text wrapped at the column edge; style 1 is the bold header.
        part("xl/styles.xml") {
            it.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n")
            it.append("<styleSheet xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\">")
            it.append("<fonts count=\"2\"><font><sz val=\"11\"/><name val=\"Calibri\"/></font><font><b/><sz val=\"11\"/><name val=\"Calibri\"/></font></fonts>")
            it.append("<fills count=\"2\"><fill><patternFill patternType=\"none\"/></fill><fill><patternFill patternType=\"gray125\"/></fill></fills>")
            it.append("<borders count=\"1\"><border><left/><right/><top/><bottom/><diagonal/></border></borders>")
            it.append("<cellStyleXfs count=\"1\"><xf numFmtId=\"0\" fontId=\"0\" fillId=\"0\" borderId=\"0\"/></cellStyleXfs>")
            it.append("<cellXfs count=\"2\"><xf numFmtId=\"0\" fontId=\"0\" fillId=\"0\" borderId=\"0\" xfId=\"0\" applyAlignment=\"1\"><alignment vertical=\"top\" wrapText=\"1\"/></xf>")
            it.append("<xf numFmtId=\"0\" fontId=\"1\" fillId=\"0\" borderId=\"0\" xfId=\"0\" applyFont=\"1\"/></cellXfs>")
            it.append("<cellStyles count=\"1\"><cellStyle name=\"Normal\" xfId=\"0\" builtinId=\"0\"/></cellStyles>")
            it.append("</styleSheet>")
        }
        sheets.forEachIndexed { i, sheet ->
            part("xl/worksheets/sheet${i + 1}.xml") { AiChangeJsonLambda(0, sheet, rtl).invoke(it) }
        }
        zip.finish()
        out.flush()
    }

    /**
     * Appends one <row> of [cells] to a worksheet's sheetData; [ref] counts the rows written so
     * far and gives this row its number. Numbers go in as numbers, null cells are left out and
     * everything else is an inline string. [style] 1 is the header style.
     */
    fun sheetRow(ref: Ref.IntRef, out: Appendable, cells: List<Any?>, style: Int) {
        val r = ++ref.element
        out.append("<row r=\"").append(r.toString()).append("\">")
        cells.forEachIndexed { col, cell ->
            if (cell == null) return@forEachIndexed
            val at = column(col) + r
            val s = if (style != 0) " s=\"$style\"" else ""
            if (cell is Number && (cell !is Double || cell.isFinite()) && (cell !is Float || cell.isFinite())) {
                out.append("<c r=\"").append(at).append("\"").append(s).append("><v>").append(cell.toString()).append("</v></c>")
            } else {
                // Excel holds at most 32767 characters in a cell.
                val text = cell.toString().take(32767)
                out.append("<c r=\"").append(at).append("\"").append(s).append(" t=\"inlineStr\"><is><t xml:space=\"preserve\">")
                    .append(escape(text)).append("</t></is></c>")
            }
        }
        out.append("</row>")
    }

    /** The letters of a zero-based column: 0 is A, 25 is Z, 26 is AA. */
    private fun column(index: Int): String {
        var n = index + 1
        val sb = StringBuilder()
        while (n > 0) { val m = (n - 1) % 26; sb.insert(0, ('A' + m)); n = (n - 1) / 26 }
        return sb.toString()
    }

    /** Escapes XML markup and drops the control characters XML 1.0 does not allow. */
    private fun escape(text: String): String {
        val sb = StringBuilder(text.length + 16)
        for (c in text) when {
            c == '&' -> sb.append("&amp;")
            c == '<' -> sb.append("&lt;")
            c == '>' -> sb.append("&gt;")
            c == '"' -> sb.append("&quot;")
            c < ' ' && c != '\n' && c != '\t' && c != '\r' -> {}
            c == '\uFFFE' || c == '\uFFFF' -> {}
            else -> sb.append(c)
        }
        return sb.toString()
    }
}
