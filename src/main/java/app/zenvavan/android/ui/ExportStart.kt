/*
 * Runs one export when invoked, passing along the shared rows and range states and the context.
 * Kind picks the routine and its label: 0 is perf and any other kind is activity through the
 * performance export; 1 is recordings and 2 is audio through the AI recordings export.
 */
package app.zenvavan.android.ui

import android.content.Context

import androidx.compose.runtime.MutableState

class ExportStart(
    private val rows: MutableState<*>,
    private val range: MutableState<*>,
    private val context: Context,
    private val kind: Int,
) : Function0<Unit> {
    override fun invoke() {
        when (kind) {
            0 ->
                exportPerformanceScreen(rows, range, context, "perf")

            1 ->
                exportAiRecordingsScreen(rows, range, context, "recordings")

            2 ->
                exportAiRecordingsScreen(rows, range, context, "audio")

            else ->
                exportPerformanceScreen(rows, range, context, "activity")
        }
    }
}
