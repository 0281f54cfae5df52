/*
 * Fills the recordings LazyColumn in a fixed order: a header row, then the search row when
 * onSelect is given, then the pending section when pendingItems is not empty. After these come a
 * loading or empty-list item, one item per recording, and an optional footer. Each section wraps
 * one of the screen's content lambdas in a ComposableLambdaImpl. The search row reuses
 * AiRecordingsSearchLambda in its mode 1 form with the shared selection and selectedIndex states.
 */
package app.zenvavan.android.ui

import androidx.compose.foundation.lazy.LazyListIntervalContent
import androidx.compose.runtime.`Latch$await$2$2`
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ParcelableSnapshotMutableIntState
import androidx.compose.runtime.internal.ComposableLambdaImpl

import app.zenvavan.android.AppActivityContent
import app.zenvavan.android.ai.RecSearch
import app.zenvavan.android.client.IosColors
import app.zenvavan.protocol.SecureFunction

class RecordingsLazyContentLambda(
    val onSelect: ((String) -> Unit)?,
    val pendingItems: List<*>,
    val recordings: List<*>?,
    val showFooter: Boolean,
    val headerIndex: Int,
    val colors: IosColors,
    val onHeaderClick: (Int) -> Unit,
    val headerId: Long,
    val headerFlag: Boolean,
    val search: RecSearch,
    val searchItems: List<*>,
    val selection: MutableState<*>,
    val selectedIndex: ParcelableSnapshotMutableIntState,
    val showPending: Boolean,
    val itemContent: Function3<*, *, *, *>,
    val itemState: MutableState<*>,
    val itemSlot: ComposableLambdaImpl,
    val expanded: Boolean,
    val itemActions: Function3<*, *, *, *>,
    val itemLabels: Map<*, *>,
    val rowState: MutableState<*>,
    val footerAction: () -> Unit
) : (LazyListIntervalContent) -> Unit {
    override fun invoke(LazyColumn: LazyListIntervalContent) {
        val colors = this.colors
        LazyColumn.item(content = ComposableLambdaImpl(-1785136884, RecordingsScreenLambda(headerIndex, colors, onHeaderClick, headerId, headerFlag), true))
        val onSelect = onSelect
        val search = this.search
        // A null onSelect drops the search row entirely, since that row needs a non-null callback.
        if (onSelect != null) {
            LazyColumn.item(content = ComposableLambdaImpl(-671553881, AiRecordingsSearchLambda(search, onSelect, searchItems, selection, selectedIndex), true))
        }
        if (!pendingItems.isEmpty()) {
            LazyColumn.item(content = ComposableLambdaImpl(98493534, AppActivityContent(5, pendingItems, showPending), true))
        }
        val list = this.recordings
        // A null list shows guideLoadingItem, an empty list shows the ExportUiContent item, and a
        // non-empty list shows neither.
        if (list == null) {
            LazyColumn.item(content = guideLoadingItem)
        } else if (list.isEmpty()) {
            LazyColumn.item(content = ComposableLambdaImpl(556424008, ExportUiContent(5, search, colors), true))
        }
        // Treating null as empty lets the items call below add nothing without its own null check;
        // for example, size 0 yields zero rows.
        val listEmptyList = list ?: emptyList<Any?>()
        val keyFunction = SecureFunction(8)
        // The key, content-type and content lambdas all index into listEmptyList, so they must
        // receive this same list whose size is passed.
        val size = listEmptyList.size
        // One lazy item per recording, keyed and typed by the given functions.
        LazyColumn.items(
            size,
            `Latch$await$2$2`(4, keyFunction, listEmptyList),
            DndDialogItemsContentType(listEmptyList, 1),
            ComposableLambdaImpl(
                802480018,
                RecordingsViewItemsContent(listEmptyList, colors, itemContent, itemState, itemSlot, expanded, itemActions, itemLabels, rowState),
                true
            )
        )
        // The footer comes last, after every recording row.
        if (this.showFooter) {
            LazyColumn.item(content = ComposableLambdaImpl(303447520, HomeScreenContent(footerAction, 1), true))
        }
    }
}
