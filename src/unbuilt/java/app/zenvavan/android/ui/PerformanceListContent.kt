/*
 * Builds the lazy list for the performance screen in a fixed order: a header block, then at most
 * one status item, then one item per row.
 */
package app.zenvavan.android.ui

import androidx.compose.foundation.lazy.LazyListIntervalContent
import androidx.compose.runtime.`Latch$await$2$2`
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.ComposableLambdaImpl

import app.zenvavan.android.PerfRow
import app.zenvavan.android.client.IosColors
import app.zenvavan.protocol.SecureKeyLambda

// LazyColumn content for PerformanceView.
class PerformanceListContent(
    private val rows: List<PerfRow>?,
    private val colors: IosColors,
    private val truncated: Boolean,
    private val extra: List<Any>,
    private val range: PerfRange,
    private val onRangeChange: Function1<PerfRange, Unit>,
    private val state: MutableState<Boolean>,
    private val enabled: Boolean,
) : Function1<LazyListIntervalContent, Unit> {
    override fun invoke(content: LazyListIntervalContent) {
        // The header is always emitted first and receives the range, its change callback, the
        // shared boolean state and the enabled flag, so it shows even while rows is null.
        content.item(content = ComposableLambdaImpl(928412941, AiScreenBlockLambda(colors, truncated, extra, range, onRangeChange, state, enabled), true))
        val list = rows
        // A null list adds the shared placeholder item and an empty list adds the empty-state
        // item; a non-empty list adds neither.
        if (list == null) {
            content.item(content = GuideKt.nullListItem)
        } else if (list.isEmpty()) {
            content.item(content = ComposableLambdaImpl(1986714893, AiScreenEmptyLambda(colors, 15), true))
        }
        // Falling back to an empty list lets items() run in every case. When rows is null the
        // count is 0, so no row items follow the placeholder.
        val list2 = list ?: emptyList()
        content.items(list2.size, `Latch$await$2$2`(8, SecureKeyLambda(13), list2), ItemTypeLambda(list2, 2), ComposableLambdaImpl(802480018, PerformanceItemContent(list2, colors), true))
    }
}
