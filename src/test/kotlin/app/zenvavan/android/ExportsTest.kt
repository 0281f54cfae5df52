package app.zenvavan.android

import java.io.ByteArrayOutputStream
import java.util.zip.ZipInputStream
import javax.xml.parsers.DocumentBuilderFactory
import org.junit.Assert.assertEquals
import org.junit.Test
import org.w3c.dom.Element

/** The XLSX writer that every sheet export (to peers, from the screens, from the dashboard) rests on. */
class ExportsTest {
    @Test
    fun theWorkbookIsAZipOfWellFormedPartsHoldingTheCells() {
        val rows = listOf(listOf<Any?>("Sara & <Co> \"A\"\u0001", 3), listOf(null, 2.5, Double.NaN))
        val out = ByteArrayOutputStream()
        Xlsx.write(out, listOf(Xlsx.Sheet("Calls: [May]", listOf("Name", "Answered"), rows, listOf(30)),
            Xlsx.Sheet("calls: [may]", emptyList(), emptyList(), emptyList())), rtl = true)

        val parts = HashMap<String, ByteArray>()
        ZipInputStream(out.toByteArray().inputStream()).use { zip ->
            while (true) { val e = zip.nextEntry ?: break; parts[e.name] = zip.readBytes() }
        }
        assertEquals(setOf("[Content_Types].xml", "_rels/.rels", "xl/workbook.xml", "xl/_rels/workbook.xml.rels",
            "xl/styles.xml", "xl/worksheets/sheet1.xml", "xl/worksheets/sheet2.xml"), parts.keys)
        // Every part parses as XML; the sheet names lose what Excel forbids and stay unique.
        val xml = parts.mapValues { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it.value.inputStream()) }
        val sheets = xml.getValue("xl/workbook.xml").getElementsByTagName("sheet")
        assertEquals(listOf("Calls   May", "calls   may 2"), (0 until sheets.length).map { (sheets.item(it) as Element).getAttribute("name") })

        val sheet = xml.getValue("xl/worksheets/sheet1.xml")
        assertEquals("1", (sheet.getElementsByTagName("sheetView").item(0) as Element).getAttribute("rightToLeft"))
        val cells = sheet.getElementsByTagName("c")
        val byRef = (0 until cells.length).map { cells.item(it) as Element }.associate { c ->
            c.getAttribute("r") to (c.getAttribute("t") + ":" + c.textContent + ":" + c.getAttribute("s"))
        }
        assertEquals(mapOf(
            "A1" to "inlineStr:Name:1", "B1" to "inlineStr:Answered:1",
            "A2" to "inlineStr:Sara & <Co> \"A\":", "B2" to ":3:",
            // An empty cell is left out; a number that is not finite is written as text.
            "B3" to ":2.5:", "C3" to "inlineStr:NaN:",
        ), byRef)
    }
}
