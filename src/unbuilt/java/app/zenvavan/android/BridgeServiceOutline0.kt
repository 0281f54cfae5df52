/*
 * Static helpers shared by other code. One reads a string resource inside its own replace group,
 * and one returns a trimmed optional JSON string after a not-null check. Others store two
 * variable-length DataLength entries in a map, log a warning with the error appended, or evaluate
 * a mask predicate from a pattern index and a column and row. Each helper works only on its
 * arguments and keeps no state.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.zenvavan.android

import android.util.Log
import androidx.compose.runtime.ComposerImpl
import androidx.core.os.stringResource
import com.google.zxing.oned.rss.expanded.decoders.FieldParser
import kotlin.jvm.internal.Intrinsics
import org.json.JSONObject
import java.util.HashMap

object BridgeServiceOutline0 {
    @JvmStatic
    fun getStringResource(
        composer: ComposerImpl,
        key: Int,
        id: Int,
        resourceComposer: ComposerImpl,
        isNode: Boolean,
    ): String {
        // startReplaceGroup and end must pair around the lookup to keep the composer's groups
        // balanced.
        composer.startReplaceGroup(key)
        val string = stringResource(id, resourceComposer)
        composer.end(isNode)
        return string
    }

    @JvmStatic
    fun optTrimmedString(json: JSONObject, field: String, expression: String): String {
        val value = json.optString(field)
        // A null value fails with the given expression text in the message.
        Intrinsics.checkNotNullExpressionValue(value, expression)
        return value.trim()
    }

    @JvmStatic
    fun putVariableLengths(
        characterLoss: Int,
        map: HashMap<String, Any?>,
        characterKey: String,
        outputValue: Int,
        outputKey: String,
    ) {
        // Both values are wrapped as variable lengths under their own keys, and a key already in
        // the map is overwritten.
        map[characterKey] = FieldParser.DataLength.variable(characterLoss)
        map[outputKey] = FieldParser.DataLength.variable(outputValue)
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
