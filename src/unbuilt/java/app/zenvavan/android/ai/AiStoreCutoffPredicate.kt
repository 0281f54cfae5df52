/*
 * Each classId picks a test or an action that uses value. Most cases compare value, as a reference
 * time, against a time taken from the input and return a Boolean. Cases 1 and 2 instead use value
 * as packed bits: a colour for a drawn handle, or an offset stored in semantics.
 */
package app.zenvavan.android.ai

import androidx.compose.foundation.text.Handle
import androidx.compose.foundation.text.selection.SelectionHandleAnchor
import androidx.compose.foundation.text.selection.SelectionHandleInfo
import androidx.compose.foundation.text.selection.SelectionHandleInfoKey
import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.BlendModeColorFilter
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsConfiguration

import app.zenvavan.android.BridgeService
import app.zenvavan.android.ScheduledTexts
import app.zenvavan.android.dashboard.DashAuth

import kotlin.math.createHandleImage

class AiStoreCutoffPredicate(private val classId: Int, private val value: Long) : (Any?) -> Any? {

    override fun invoke(obj: Any?): Any? {
        return when (classId) {
            0 -> {
                // True while the summary is less than 7776000000 older than value; a gap of
                // exactly that much gives false.
                value - (obj as app.zenvavan.android.ai.AiKeptSummary).time < 7776000000L
            }
            1 -> {
                val cd = obj as CacheDrawScope
                // r is half the width, so the handle image's top sits 2r above the bottom edge.
                val r = cd.size.width / 2f
                val images = cd.createHandleImage(r)
                // value is read as the packed bits of a Color, and SrcIn tints the image with it.
                val blendModeColorFilter = BlendModeColorFilter(Color(value.toULong()), BlendMode.SrcIn)
                cd.onDrawWithContent {
                    drawContent()
                    drawImage(images, topLeft = Offset(0f, size.height - 2 * r), colorFilter = blendModeColorFilter)
                }
            }
            2 -> {
                val it = obj as SemanticsConfiguration
                it[SelectionHandleInfoKey] =
                    SelectionHandleInfo(Handle.Cursor, Offset(value), SelectionHandleAnchor.Middle, true)
                // Returns Unit so invoke still yields a value after the assignment.
                Unit
            }
            3 -> {
                // The comparison is strict: a gap of exactly 600000 gives false.
                value - obj as Long > 600000L
            }
            4 -> {
                val e = obj as Map.Entry<*, *>
                // Needs map entries whose values are Long times.
                value - e.value as Long > 120000L
            }
            5 -> {
                ((obj as Map.Entry<*, *>).value as BridgeService.NotifyCode).expires < value
            }
            6 -> {
                value - obj as Long > 86400000L
            }
            7 -> {
                (obj as Long) < value - 60000
            }
            8 -> {
                val t = obj as ScheduledTexts.Text
                // A waiting text never matches, whatever its age; any other text matches once the
                // gap reaches 259200000, inclusive.
                t.state != ScheduledTexts.State.WAITING && value - t.doneAt >= 259200000L
            }
            9 -> {
                (obj as DashAuth.Pending).until < value
            }
            else -> {
                (obj as DashAuth.Session).until < value
            }
        }
    }
}
