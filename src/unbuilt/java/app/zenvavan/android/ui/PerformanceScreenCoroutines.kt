/*
 * Loads performance rows from the bridge service and starts pointer-driven coroutines.
 * refreshPerformanceRows resets rows to null, raises the round counter and sends the chosen range
 * to the service, whose answer reaches GuideRefreshLambda.
 */
package app.zenvavan.android.ui

import android.os.Handler
import android.os.Looper

import androidx.compose.foundation.text.`CoreTextFieldKt$TextFieldCursorHandle$2$1$1$1`
import androidx.compose.foundation.text.TextDragObserver
import androidx.compose.foundation.text.selection.TextFieldSelectionManager
import androidx.compose.material3.`SliderState$drag$2`
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ParcelableSnapshotMutableIntState
import androidx.compose.ui.input.pointer.PointerInputScope

import app.zenvavan.android.BridgeRequestLambda
import app.zenvavan.android.BridgeService
import app.zenvavan.android.PerfRow

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Clears the rows, starts a new load round and asks the bound bridge service for the
 * performance rows of the selected range, handing it a main-looper handler for the result.
 * Without a bound service the result is an empty list.
 */
fun refreshPerformanceRows(
    rows: MutableState<List<PerfRow>?>,
    round: ParcelableSnapshotMutableIntState,
    range: MutableState<PerfRange>,
    truncated: MutableState<Boolean>,
) {
    rows.value = null
    // Every call raises round before reading it, so each request gets its own session number. For
    // example, a round of 3 becomes 4 and session is 4; the next refresh would use 5.
    round.intValue += 1
    val session = round.intValue
    // The range bounds are read once here, so changing the range later does not alter this
    // request.
    val from = range.value.from
    val to = range.value.to
    val handler = GuideRefreshLambda(session, round, rows, truncated)
    val mainHandler = Handler(Looper.getMainLooper())
    val boundService = BridgeService.Companion.instance
    if (boundService == null) {
        // With no service, the handler runs at once on the calling thread with an empty list and
        // false, never through the main handler.
        handler.invoke(emptyList(), false)
    } else {
        boundService.bridge.execute(BridgeRequestLambda(boundService, from, to, mainHandler, handler, 1))
    }
}

fun launchPerformanceJobs(
    scope: CoroutineScope,
    pointer: PointerInputScope,
    observer: TextDragObserver,
    manager: TextFieldSelectionManager,
) {
    // The two coroutines start independently in the same scope and share the pointer scope;
    // cancelling the scope cancels both.
    scope.launch(block = `CoreTextFieldKt$TextFieldCursorHandle$2$1$1$1`(pointer, observer, null, 0))
    scope.launch(block = `SliderState$drag$2`(pointer, manager, null, 9))
}
