/*
 * Holds one worksheet's name, header row, body rows and optional column widths.
 */
package app.zenvavan.android

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter

object Xlsx {
    /** A QR code of [text], [width] by [height] modules scaled to pixels. */
    fun encode(text: String, width: Int, height: Int, hints: Map<EncodeHintType, Any>): BitMatrix =
        QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height, hints)

    /** One worksheet. */
    internal class Sheet(val name: String, val header: List<String>, val rows: ArrayList<List<String>>, val widths: List<Int?>)
}
