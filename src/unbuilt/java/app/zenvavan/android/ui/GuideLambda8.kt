/*
 * One three-argument function object runs one of nine bodies, chosen by classId. It applies each
 * body to the captured value it closed over. Several bodies are lazy-list or column item content:
 * a mock device-info panel, a wallet entry, a notifications-off notice, a call card and an update
 * card. Each of these draws only when the composer's shouldExecute check allows it. The other
 * bodies handle text-field details: a drag start, a minimum-size measure and a set-selection
 * handler. One more body forwards an int, a string and an optional int to BridgeService's bridge.
 */
package app.zenvavan.android.ui

import androidx.compose.foundation.layout.ColumnScopeInstance
import androidx.compose.foundation.layout.`FillNode$$ExternalSyntheticLambda0`
import androidx.compose.foundation.lazy.LazyItemScopeImpl
import androidx.compose.foundation.text.HandleState
import androidx.compose.foundation.text.`LongPressTextDragObserverKt$$ExternalSyntheticLambda0`
import androidx.compose.foundation.text.TextFieldSize
import androidx.compose.foundation.text.input.internal.CoreTextFieldSemanticsModifierNode
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Constraints
import androidx.core.os.stringResource
import app.zenvavan.android.AppUpdates
import app.zenvavan.android.BridgeService
import app.zenvavan.android.`BridgeService$$ExternalSyntheticLambda118`
import app.zenvavan.android.ai.AiSettings
import app.zenvavan.android.global.R
import kotlin.math.max
import kotlin.math.min
import rikka.sui.Sui

/** Shared three-argument lambda bodies for the guide screen; #classId selects
 *  which body runs and #captured holds the value the lambda closed over. */
class GuideLambda8(
    private val classId: Int,
    private val captured: Any?,
) : Function3<Any?, Any?, Any?, Any?> {
    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        when (classId) {
            0 -> {
                captured as GuideBrand
                p1 as ColumnScopeInstance
                val composer = p2 as ComposerImpl
                // Runs unless bits 0 and 4 of p3 together equal 16. For example, 16 can skip,
                // while 17 or 0 always runs.
                if (composer.shouldExecute(p3 as Int and 1, p3 and 0x11 != 16)) {
                    // The first three rows show fixed sample values for device name, model and
                    // Android version.
                    MockRow(
                        stringResource(R.string.guide_m_device_name, composer),
                        "Phone", null, false, null, composer, 48, 28,
                    )
                    MockRow(
                        stringResource(R.string.guide_m_model, composer), "A1234", null, false, null,
                        composer, 48, 28,
                    )
                    MockRow(
                        stringResource(R.string.guide_m_android, composer), "14", null, false, null,
                        composer, 48, 28,
                    )
                    // The fourth row depends on the captured brand. XIAOMI gets the MIUI label and
                    // version, and every other brand gets a build label and number. This row also
                    // carries the tap hint and passes different trailing flags.
                    MockRow(
                        stringResource(
                            if (captured == GuideBrand.XIAOMI)
                                R.string.guide_m_miui else R.string.guide_m_build,
                            composer,
                        ),
                        if (captured == GuideBrand.XIAOMI)
                            "14.0.3" else "UP1A.231005.007",
                        null,
                        false,
                        stringResource(R.string.guide_m_tap7, composer),
                        composer,
                        0, 12,
                    )
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            1 -> {
                captured as `LongPressTextDragObserverKt$$ExternalSyntheticLambda0`
                p1 as PointerInputChange
                p2 as PointerInputChange
                p3 as Offset
                // Only p2's position is used. p1 and p3 are only type-checked by the casts, which
                // throw if a caller passes the wrong type.
                captured.`f$0`.onStart(p2.position)
                return Unit
            }
            2 -> {
                captured as TextFieldSize
                p1 as MeasureScope
                p2 as Measurable
                val p3Value = p3 as Constraints
                // minSize packs the width into its high 32 bits and the height into its low 32
                // bits. For example, (100 shl 32) or 40 gives width 100 and height 40. Each value
                // is then coerced into the incoming range, so a maxWidth of 80 turns 100 into 80.
                val minSize = captured.minSize
                val placeable = p2.measure(
                    p3Value.copy(
                        minWidth = Sui.coerceIn(
                            (minSize shr 32).toInt(),
                            p3Value.minWidth,
                            p3Value.maxWidth,
                        ),
                        minHeight = Sui.coerceIn(
                            (minSize and 0xFFFFFFFFL).toInt(),
                            p3Value.minHeight,
                            p3Value.maxHeight,
                        ),
                    )
                )
                // The layout takes exactly the measured child's size, so the coerced minimums
                // carry through to the parent.
                return p1.layout(
                    placeable.width,
                    placeable.height,
                    emptyMap(),
                    `FillNode$$ExternalSyntheticLambda0`(placeable, 6),
                )
            }
            3 -> {
                captured as CoreTextFieldSemanticsModifierNode
                var p1Int = p1 as Int
                var p2Int = p2 as Int
                val reverse = p3 as Boolean
                // When p3 is false, both offsets are mapped from transformed text back to original
                // text before any check.
                if (!reverse) p1Int = captured.offsetMapping.transformedToOriginal(p1Int)
                if (!reverse) p2Int = captured.offsetMapping.transformedToOriginal(p2Int)

                // A disabled field refuses every selection change.
                if (!captured.enabled) return false
                val selection = captured.value.selection
                // Asking for the current selection again is reported as not handled, and no value
                // is pushed.
                if (p1Int == selection.start && p2Int == selection.end) return false

                // Any offset below 0 or past the text length is rejected. For example, (2, 7) on
                // five characters hides the toolbar, clears the handles and returns false.
                if (min(p1Int, p2Int) < 0 || max(p1Int, p2Int) > captured.value.annotatedString.text.length) {
                    captured.manager.updateFloatingToolbar(false)
                    captured.manager.setHandleState(HandleState.None)
                    return false
                }

                // A collapsed range, or one given with p3 true, hides the toolbar and handles. A
                // real range with p3 false enters selection mode instead.
                if (reverse || p1Int == p2Int) {
                    captured.manager.updateFloatingToolbar(false)
                    captured.manager.setHandleState(HandleState.None)
                } else {
                    captured.manager.enterSelectionMode(true)
                }

                // The new value keeps the same text and only moves the selection. Its composition
                // is null.
                captured.state.onValueChange.invoke(
                    TextFieldValue(
                        captured.value.annotatedString,
                        TextRange(p1Int, p2Int),
                        null,
                    )
                )

                // True tells the caller the selection request was applied.
                return true
            }
            4 -> {
                captured as BridgeService
                // The three arguments are passed unchanged, together with the service, to its
                // bridge's execute.
                captured.bridge.execute(
                    `BridgeService$$ExternalSyntheticLambda118`(captured, p1 as Int, p2 as String, p3 as Int?)
                )
                return Unit
            }
            5 -> {
                captured as AiSettings
                p1 as LazyItemScopeImpl
                val composer = p2 as ComposerImpl
                if (composer.shouldExecute(p3 as Int and 1, p3 and 0x11 != 16)) {
                    WalletInfo(captured.walletInfo, composer, 0)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            6 -> {
                captured as String
                p1 as LazyItemScopeImpl
                val composer = p2 as ComposerImpl
                if (composer.shouldExecute(p3 as Int and 1, p3 and 0x11 != 16)) {
                    NoticeCard(
                        stringResource(R.string.notif_off_title, composer),
                        stringResource(R.string.notif_off_text, arrayOf<Any?>(captured), composer),
                        composer,
                        0,
                    )
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            7 -> {
                captured as BridgeService.Status
                p1 as LazyItemScopeImpl
                val composer = p2 as ComposerImpl
                if (composer.shouldExecute(p3 as Int and 1, p3 and 0x11 != 16)) {
                    // The card receives the status's call, number, audio and clientAndroid fields
                    // as they are.
                    CallCard(
                        captured.call, captured.number, captured.audio, captured.clientAndroid,
                        composer, 0
                    )
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            else -> {
                captured as AppUpdates.Info
                p1 as LazyItemScopeImpl
                val composer = p2 as ComposerImpl
                if (composer.shouldExecute(p3 as Int and 1, p3 and 0x11 != 16)) {
                    UpdateCard(captured, composer, 0)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
        }
    }
}
