/*
 * Stores every argument of a PerformanceView call and, when invoked with a composer, calls
 * PerformanceView again with exactly those values. PerformanceView receives the stored changed
 * value with its lowest bit forced on through updateChangedFlags, e.g. 6 becomes 7.
 */
package app.zenvavan.android.ui

import androidx.compose.foundation.layout.PaddingValuesImpl
import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl

import app.zenvavan.android.PerfRow

class PerformanceViewContent(
    private val rows: List<PerfRow>?,
    private val range: PerfRange,
    private val onRangeChange: Function1<PerfRange, Unit>,
    private val contentPadding: PaddingValuesImpl,
    private val truncated: Boolean,
    private val extra: List<Any>,
    private val enabled: Boolean,
    private val changed: Int,
) : Function2<ComposerImpl, Int, Unit> {
    override fun invoke(composer: ComposerImpl, flags: Int) {
        ProxyChartKt.PerformanceView(
            rows,
            range,
            onRangeChange,
            contentPadding,
            truncated,
            extra,
            enabled,
            composer,
            AnchoredGroupPath.updateChangedFlags(changed or 1)
        )
    }
}
