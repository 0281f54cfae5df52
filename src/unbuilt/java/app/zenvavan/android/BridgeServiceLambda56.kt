/*
 * Bundles several unrelated one-argument callbacks into one class, each chosen by an integer id
 * and fed by up to five captured values. The captured values are fixed at construction, and the
 * runtime argument `p1` arrives on each call. Depending on the id, the branch does one of these
 * jobs: finishes a spreadsheet export, folds pending mouse-wheel scroll deltas, draws a text-field
 * cursor, fills an input-method request, adds lazy-list items, handles a barcode scan result, or
 * applies an organisation-settings toggle. No state is shared between branches beyond the captured
 * objects each one mutates.
 */
package app.zenvavan.android

import android.graphics.Paint
import androidx.compose.foundation.gestures.MouseWheelScrollingLogic.MouseWheelScrollDelta
import androidx.compose.foundation.gestures.ScrollingLogic
import androidx.compose.foundation.gestures.isLowScrollingDelta
import androidx.compose.foundation.lazy.LazyListIntervalContent
import androidx.compose.foundation.text.DefaultCursorThickness
import androidx.compose.foundation.text.LegacyTextFieldState
import androidx.compose.foundation.text.TextLayoutResultProxy
import androidx.compose.foundation.text.input.internal.AndroidLegacyPlatformTextInputServiceAdapter
import androidx.compose.foundation.text.input.internal.CursorAnimationState
import androidx.compose.foundation.text.input.internal.LegacyTextInputMethodRequest
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.AndroidPaint
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.PaintingStyle
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.node.LayoutNodeDrawScope
import androidx.compose.ui.node.currentValueOf
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.ImeOptions
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TextFieldValue
import androidx.profileinstaller.DeviceProfileWriter
import app.zenvavan.android.ai.AiChange
import app.zenvavan.android.ai.AiSettings
import app.zenvavan.android.ai.OrgSettings
import app.zenvavan.android.client.IosColors
import app.zenvavan.android.ui.AiScreenLambda57
import app.zenvavan.android.ui.AiScreenLambda58
import app.zenvavan.android.ui.AiScreenLambda7
import app.zenvavan.android.ui.AiScreenLocalAiSettingsTarget11
import app.zenvavan.android.ui.DashActions
import app.zenvavan.android.ui.ExportUiLambda0
import app.zenvavan.android.ui.ExportUiLambda2
import app.zenvavan.android.ui.OrgSettingsScreenKt
import app.zenvavan.android.ui.ThemeLambda0
import com.journeyapps.barcodescanner.ScanIntentResult
import kotlinx.coroutines.channels.BufferedChannel
import kotlin.jvm.internal.Ref
import kotlin.math.floor

/**
 * The meaning and type of `arg0` to `arg4` depend entirely on `id`. Each branch casts them to what
 * it expects, so a mismatched combination fails with a `ClassCastException` at call time.
 */
class BridgeServiceLambda56(
    val arg0: Any?,
    val arg1: Any?,
    val arg2: Any?,
    val arg3: Any?,
    val arg4: Any?,
    val id: Int
) : Function1<Any?, Any?> {

    /**
     * Returns `Unit` from every branch except id 1, which returns a `Boolean` telling the caller
     * whether a scroll delta was consumed.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?): Any? {
        // Any id outside 0 to 6 falls through to the organisation-settings branch.
        when (id) {
            // Export completion: `p1` is the built sheet or null. The callback is always invoked
            // exactly once, as (result, null) on success or (null, reason) otherwise.
            0 -> {
                val callback = arg0 as ThemeLambda0
                val bridgeService = arg1 as BridgeService
                val str = arg2 as String
                val exportQuery = arg3 as BridgeService.ExportQuery
                val words = arg4 as Exports.Words
                val sheet = p1 as Xlsx.Sheet?
                if (sheet == null) {
                    callback.invoke(null, "failed")
                } else if (sheet.rows.isEmpty()) {
                    callback.invoke(null, "empty")
                } else {
                    try {
                        // The file name comes from the export name and the query's from/to range.
                        val fileName = Exports.fileName(str, exportQuery.from, exportQuery.to)
                        val lambda12 = FrameServerLambda12(4, sheet, words)
                        // The helper wrapping the sheet and word table is handed to `saveDownload`
                        // together with the standard spreadsheet MIME type, and its return value
                        // is passed straight to the callback.
                        val saveDownload = bridgeService.saveDownload(fileName, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", lambda12)
                        callback.invoke(saveDownload, null)
                    } catch (e: Exception) {
                        // Only the exception class name is logged, never its message.
                        val str2 = "Excel export failed: " + e.javaClass.simpleName
                        BridgeService.log(str2)
                        callback.invoke(null, "failed")
                    }
                }
                return Unit
            }
            // Called repeatedly while draining mouse-wheel input. `p1` is the scroll amount
            // already accounted for.
            1 -> {
                val deviceProfileWriter = arg0 as DeviceProfileWriter
                val objectRef = arg1 as Ref.ObjectRef<MouseWheelScrollDelta>
                val floatRef = arg2 as Ref.FloatRef
                val scrollingLogic = arg3 as ScrollingLogic
                val booleanRef = arg4 as Ref.BooleanRef
                val floatValue = p1 as Float
                // A null sum means nothing is pending. In that case no captured ref changes and
                // the branch returns false.
                val lastVector = DeviceProfileWriter.sumOrNull(deviceProfileWriter.mCurProfile as BufferedChannel<*>)
                if (lastVector != null) {
                    deviceProfileWriter.trackVelocity(lastVector)
                    // Deltas accumulate in the shared ref, so each call adds to the running total
                    // rather than replacing it.
                    val plus = objectRef.element.plus(lastVector)
                    objectRef.element = plus
                    floatRef.element = scrollingLogic.toFloat(scrollingLogic.reverseIfNeeded(plus.value))
                    // The flag is set when the newly computed total differs from `p1` by more than
                    // a low-delta threshold. For example, a total of 40 against 39.9 would
                    // normally count as low and clear the flag.
                    booleanRef.element = !isLowScrollingDelta(floatRef.element - floatValue)
                }
                return lastVector != null
            }
            // Draws the text content first and then the cursor on top, so the cursor is never
            // hidden by the text.
            2 -> {
                val cursorAnimationState = arg0 as CursorAnimationState
                val offsetMapping = arg1 as OffsetMapping
                val textFieldValue = arg2 as TextFieldValue
                val legacyTextFieldState = arg3 as LegacyTextFieldState
                val cursorBrush = arg4 as SolidColor
                val drawScope = p1 as LayoutNodeDrawScope
                drawScope.drawContent()
                val canvasDrawScope = drawScope.canvasDrawScope
                val cursorAlpha = cursorAnimationState.cursorAlpha
                // A zero alpha means the blink is in its hidden phase, and nothing is drawn.
                if (cursorAlpha != 0f) {
                    // The selection start is in the original text, so it is mapped through the
                    // offset mapping before asking the layout for a cursor rectangle.
                    val transformed = offsetMapping.originalToTransformed(textFieldValue.selection.start)
                    val layoutResult: TextLayoutResultProxy? = legacyTextFieldState.layoutResult
                    // Without a layout result the cursor collapses to a zero rectangle at the
                    // origin.
                    val cursorRect = if (layoutResult != null) {
                        layoutResult.value.getCursorRect(transformed)
                    } else {
                        Rect(0f, 0f, 0f, 0f)
                    }
                    // The thickness is converted to pixels and floored, with a minimum of 1, so
                    // very low densities still show a line.
                    var cursorWidth = floor(drawScope.toPx(DefaultCursorThickness))
                    if (cursorWidth < 1f) {
                        cursorWidth = 1f
                    }
                    // Keep the cursor line inside the field bounds
                    val halfWidth = cursorWidth / 2
                    // Example: with width 2, half is 1. A left edge of 99.3 in a 100-wide field
                    // gives 100.3, which is clamped to 99.
                    var cursorX = cursorRect.left + halfWidth
                    val maxX = canvasDrawScope.size.width - halfWidth
                    if (cursorX > maxX) {
                        cursorX = maxX
                    }
                    val clampedX = if (cursorX < halfWidth) halfWidth else cursorX
                    // Odd widths are centred on a half pixel so the line stays sharp
                    val lineX = if (cursorWidth.toInt() % 2 == 1) {
                        // Example: with width 3, a clamped x of 11.7 becomes 11.5, so the 3-pixel
                        // stroke covers whole pixels 10 to 13.
                        floor(clampedX) + 0.5f
                    } else {
                        // Even widths snap to the nearest whole pixel, so the stroke edges fall on
                        // pixel boundaries.
                        Math.rint(clampedX.toDouble()).toFloat()
                    }
                    val start = Offset(lineX, cursorRect.top)
                    val end = Offset(lineX, cursorRect.bottom)
                    val canvas = canvasDrawScope.drawParams.canvas
                    // The stroke paint is cached on the draw scope and reused by other draws. Each
                    // property below is therefore reset only if it differs, undoing whatever a
                    // previous draw left behind.
                    var strokePaint: AndroidPaint? = canvasDrawScope.strokePaint
                    if (strokePaint == null) {
                        strokePaint = androidx.compose.ui.graphics.Paint() as AndroidPaint
                        strokePaint.style = PaintingStyle.Stroke
                        canvasDrawScope.strokePaint = strokePaint
                    }
                    val internalPaint = strokePaint.internalPaint as Paint
                    // The brush colour and the blink alpha are applied before the remaining stroke
                    // settings are normalised.
                    cursorBrush.applyTo(canvasDrawScope.size, strokePaint, cursorAlpha)
                    if (strokePaint.colorFilter != null) {
                        strokePaint.colorFilter = null
                    }
                    if (strokePaint.blendMode != BlendMode.SrcOver) {
                        strokePaint.blendMode = BlendMode.SrcOver
                    }
                    if (internalPaint.strokeWidth != cursorWidth) {
                        strokePaint.strokeWidth = cursorWidth
                    }
                    if (internalPaint.strokeMiter != 4f) {
                        internalPaint.strokeMiter = 4f
                    }
                    if (strokePaint.strokeCap != StrokeCap.Butt) {
                        strokePaint.strokeCap = StrokeCap.Butt
                    }
                    if (strokePaint.strokeJoin != StrokeJoin.Miter) {
                        strokePaint.strokeJoin = StrokeJoin.Miter
                    }
                    if (!internalPaint.isFilterBitmap) {
                        strokePaint.filterQuality = FilterQuality.Low
                    }
                    canvas.drawLine(start, end, strokePaint)
                }
                return Unit
            }
            // Fills an input-method request from the current field value, the IME options and the
            // edit and action callbacks.
            3 -> {
                val textFieldValue = arg0 as TextFieldValue
                val adapter = arg1 as AndroidLegacyPlatformTextInputServiceAdapter
                val imeOptions = arg2 as ImeOptions
                val onEditCommand = arg3 as BridgeServiceLambda83
                val onImeActionPerformed = arg4 as (ImeAction) -> Unit
                val request = p1 as LegacyTextInputMethodRequest
                val textInputModifierNode = adapter.textInputModifierNode
                request.state = textFieldValue
                request.imeOptions = imeOptions
                request.onEditCommand = onEditCommand
                request.onImeActionPerformed = onImeActionPerformed
                // If the adapter has no text-input node, the request's field state, selection
                // manager and view configuration are all left null.
                request.legacyTextFieldState = textInputModifierNode?.legacyTextFieldState
                request.textFieldSelectionManager = textInputModifierNode?.textFieldSelectionManager
                request.viewConfiguration = textInputModifierNode?.currentValueOf(LocalViewConfiguration)
                return Unit
            }
            // Adds lazy-list items in display order. For each of two lists, tagged false then
            // true, it adds a header item, the list's content item and a trailing item.
            4 -> {
                val iosColors = arg2 as IosColors
                val mutableState = arg3 as MutableState<*>
                val errorState = arg4 as State<*>
                val content = p1 as LazyListIntervalContent
                val listOf = listOf(Pair(false, arg0 as List<*>), Pair(true, arg1 as List<*>))
                for (element in listOf) {
                    val booleanValue = element.first
                    val list = element.second
                    val composableLambda = ComposableLambdaImpl(934286466, true, AppActivityLambda36(booleanValue, iosColors, 2))
                    content.item(content = composableLambda)
                    val composableLambda2 = ComposableLambdaImpl(934286466, true, ExportUiLambda2(list, booleanValue, mutableState, 1))
                    content.item(content = composableLambda2)
                    val composableLambda3 = ComposableLambdaImpl(934286466, true, AppActivityLambda36(booleanValue, iosColors, 3))
                    content.item(content = composableLambda3)
                }
                // One closing item always follows both sections.
                val composableLambda4 = ComposableLambdaImpl(-943031648, true, AiScreenLambda57(iosColors, 2))
                content.item(content = composableLambda4)
                // The error item is added only while the error state holds a non-null string.
                val str8 = errorState.value as String?
                if (str8 != null) {
                    val composableLambda5 = ComposableLambdaImpl(-1976316544, true, ExportUiLambda0(iosColors, str8))
                    content.item(content = composableLambda5)
                }
                return Unit
            }
            // Adds a single lazy-list item built from the captured settings, target, map, state
            // and colours.
            5 -> {
                val content = p1 as LazyListIntervalContent
                val lambda = ComposableLambdaImpl(
                    -459461660,
                    true,
                    AiScreenLambda58(arg0 as AiSettings, arg1 as AiScreenLocalAiSettingsTarget11, arg2 as Map<*, *>, arg3 as MutableState<*>, arg4 as IosColors, 1)
                )
                content.item(content = lambda)
                return Unit
            }
            6 -> {
                // Handles a barcode scan result. Only a scan that produced contents triggers
                // anything.
                val busyState = arg1 as MutableState<Boolean>
                val str = (p1 as ScanIntentResult).contents
                if (str != null) {
                    // The busy flag is raised before the approval call starts. The completion
                    // callback passed to `approve` receives the same busy state.
                    busyState.value = true
                    (arg0 as DashActions).approve.invoke(str, AiScreenLambda7(arg2 as Function1<*, *>, arg3 as Map<*, *>, busyState, arg4 as MutableState<*>))
                }
                return Unit
            }
            else -> {
                // Handles a toggle in the organisation settings form; `p1` is the new switch
                // value.
                val orgSettings = arg0 as OrgSettings
                val enabled = p1 as Boolean
                // Turning the option on before `recordAllAccepted` is set does not send anything;
                // it only sets the state in `arg4` to true. Turning it off, or turning it on once
                // accepted, always sends.
                if (enabled && !orgSettings.recordAllAccepted) {
                    (arg4 as MutableState<Boolean>).value = true
                } else {
                    // Sends the change under the "calls" key, with the new value placed in an
                    // otherwise empty `AiChange`.
                    OrgSettingsScreenKt.`OrgSettingsForm$send`(
                        arg2 as Function2<*, *, *>,
                        arg3 as MutableState<*>,
                        arg1 as Map<*, *>,
                        "calls",
                        AiChange(
                            null, null, null, null, null, null, null, null, null, null, null, null,
                            null, null, null, null, null, null, null, null, null, null, enabled, false, null, null, null,
                            null, null, null, null, null, null, -268435457, 255
                        )
                    )
                }
                return Unit
            }
        }
    }
}
