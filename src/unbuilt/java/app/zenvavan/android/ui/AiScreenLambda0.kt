/*
 * Runs one of two zero-argument actions chosen by classId: it either writes colorValue into a
 * MutableState or asks a shader brush to build a shader for colorValue as a size. The constructor
 * used fixes classId and what holder holds.
 */
package app.zenvavan.android.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.`BrushKt$ShaderBrush$1`

class AiScreenLambda0 : Function0<Any?> {
    /**
     * holder is the MutableState when classId is 0 and the brush when it is 1, and invoke casts it
     * to match.
     */
    val holder: Any
    val colorValue: Long
    val classId: Int

    constructor(colorValue: Long, state: MutableState<Long>) {
        classId = 0
        this.colorValue = colorValue
        holder = state
    }

    constructor(brush: Brush, colorValue: Long) {
        classId = 1
        holder = brush
        this.colorValue = colorValue
    }

    // classId 0 stores the value in the state, otherwise the brush builds a shader for that size
    override fun invoke(): Any? = when (classId) {
        0 -> {
            (holder as MutableState<Long>).value = colorValue
            Unit
        }
        else -> (holder as `BrushKt$ShaderBrush$1`).createShader_uvyYCjk(colorValue)
    }
}
