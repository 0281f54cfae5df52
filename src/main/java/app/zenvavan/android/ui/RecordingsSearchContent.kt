/*
 * Bundles RecordingsSearch's inputs into a parameterless composable object. invoke passes the
 * search, query and open-select index with their change callbacks straight through, so all state
 * stays with the caller, which must supply updated values.
 */
package app.zenvavan.android.ui

import androidx.compose.runtime.Composable

import app.zenvavan.android.ai.RecSearch

internal class RecordingsSearchContent(
    private val search: RecSearch,
    private val onSearchChange: (RecSearch) -> Unit,
    private val voicemails: List<Pair<String, String>>,
    private val query: String,
    private val onQueryChange: (String) -> Unit,
    private val selectOpen: Int,
    private val onSelectOpen: (Int) -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        RecordingsSearch(search, onSearchChange, voicemails, query, onQueryChange, selectOpen, onSelectOpen)
    }
}
