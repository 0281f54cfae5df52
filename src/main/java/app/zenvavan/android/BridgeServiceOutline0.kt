/*
 * Static helpers shared by other code. One returns a trimmed optional JSON string after a not-null
 * check. Others log a warning with the error appended, or evaluate a mask predicate from a pattern
 * index and a column and row. Each helper works only on its arguments and keeps no state. (The
 * string-resource helper read through the composer's internals and the DataLength helper used
 * zxing's package-private FieldParser; neither can be called from here, so both are gone.)
 */
package app.zenvavan.android

import android.util.Log
import kotlin.jvm.internal.Intrinsics
import org.json.JSONObject

object BridgeServiceOutline0 {
    @JvmStatic
    fun optTrimmedString(json: JSONObject, field: String, expression: String): String {
        val value = json.optString(field)
        // A null value fails with the given expression text in the message.
        Intrinsics.checkNotNullExpressionValue(value, expression)
        return value.trim()
    }

    @JvmStatic
    fun logWarning(message: String, error: Throwable, tag: String) {
        // The error is appended straight after the message with no separator.
        Log.w(tag, StringBuilder(message).append(error).toString())
    }

    // Mask predicate for the given pattern index; any index outside 1..7 uses the last pattern.
    @JvmStatic
    fun _dispatch_isMasked(index: Int, tile_col: Int, tile_row: Int): Boolean {
        when (index) {
            1 -> return ((tile_col + tile_row) and 1) == 0
            2 -> return (tile_col and 1) == 0
            3 -> return tile_row % 3 == 0
            4 -> return (tile_col + tile_row) % 3 == 0
            // Example: column 4, row 5 gives 5/3 + 4/2 = 3, which is odd, so the result is false.
            5 -> return ((tile_row / 3 + tile_col / 2) and 1) == 0
            6 -> return tile_col * tile_row % 6 == 0
            // Example: column 2, row 2 gives 4 % 6 = 4, which is not below 3, so the result is
            // false.
            7 -> return tile_col * tile_row % 6 < 3
            else -> return ((tile_col * tile_row % 3 + (tile_col + tile_row)) and 1) == 0
        }
    }
}
