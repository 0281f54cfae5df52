/*
 * Supplies the composable content for the recordings search UI as a single function object. Its
 * mode is fixed by the secondary constructor that built it, and it picks the branch run on each
 * invocation. Mode 0 emits one dropdown menu item per pair in the list: the pair's second element
 * goes to the item's text lambda and the first goes to a remembered click action. Mode 1 renders
 * RecordingsSearch with the current text from selection and the current index from selectedIndex.
 * Both branches keep callbacks in the composer's remembered slots, so those slots must be read and
 * written in the same order on every composition.
 */
package app.zenvavan.android.ui

import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ParcelableSnapshotMutableIntState
import androidx.compose.runtime.internal.rememberComposableLambda

import app.zenvavan.android.ai.RecSearch

// Backs two content lambdas: mode 0 fills the search dropdown menu, mode 1 renders the search row.
class AiRecordingsSearchLambda private constructor(
    val mode: Int,
    val searchItems: List<*>,
    val onSelect: (String) -> Unit,
    val search: RecSearch,
    val extra: Any?,
    val selection: MutableState<*>
) : (Any?, Any?, Any?) -> Unit {

    /**
     * Builds the mode 1 (search row) variant; the selected-index state travels in extra.
     */
    constructor(
        search: RecSearch,
        onSelect: (String) -> Unit,
        searchItems: List<*>,
        selection: MutableState<*>,
        selectedIndex: ParcelableSnapshotMutableIntState
    ) : this(1, searchItems, onSelect, search, selectedIndex, selection)

    /**
     * Builds the mode 0 (dropdown) variant; the key travels in extra, and the ArrayList parameter
     * type is what the cast in mode 0 relies on.
     */
    constructor(
        searchItems: ArrayList<*>,
        onSelect: (String) -> Unit,
        search: RecSearch,
        key: String,
        selection: MutableState<*>
    ) : this(0, searchItems, onSelect, search, key, selection)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(scope: Any?, composerArg: Any?, flagsArg: Any?) {
        when (mode) {
            0 -> {
                val items = this.searchItems as ArrayList<*>
                val key = this.extra as String
                val composer = composerArg as ComposerImpl
                val flags = flagsArg as Int
                var i = 0
                // Runs the body unless the flags let Compose skip it; the skip path must still
                // call skipToGroupEnd so the group's stored slots are kept.
                if (composer.shouldExecute(flags and 1, (flags and 0x11) != 16)) {
                    val size = items.size
                    // An empty list emits no items; each pass consumes the next remembered slot,
                    // so items are matched to slots by position.
                    while (i < size) {
                        val pair = items[i] as Pair<*, *>
                        i++
                        val first = pair.first as String
                        val second = pair.second as String
                        val text = rememberComposableLambda(358295255, AiBizFormContent(2, second), composer)
                        val onSelect = this.onSelect
                        val changed = composer.changed(onSelect)
                        val search = this.search
                        // The click action is rebuilt only when one of its captured inputs
                        // changed, for example a different first element at this position.
                        val z = changed or composer.changed(search) or composer.changed(key) or composer.changed(first)
                        var onClick = composer.rememberedValue()
                        if (z || onClick === Composer.Empty) {
                            val action = AiScreenAction(onSelect, search, key, first, this.selection)
                            composer.updateRememberedValue(action)
                            onClick = action
                        }
                        DropdownMenuItem(text, onClick as () -> Unit, null, false, null, null, composer, 6)
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            }
            else -> {
                val selectedIndex = this.extra as ParcelableSnapshotMutableIntState
                val composer = composerArg as ComposerImpl
                val flags = flagsArg as Int
                if (composer.shouldExecute(flags and 1, (flags and 0x11) != 16)) {
                    val selection = this.selection
                    // selection must hold a String here, or the cast throws.
                    val value = selection.value as String
                    var onValueChange = composer.rememberedValue()
                    val empty = Composer.Empty
                    // Checked only against Empty, so this handler is created on first composition
                    // and reused afterwards.
                    if (onValueChange === empty) {
                        onValueChange = AiBizFormAction(selection, 17)
                        composer.updateRememberedValue(onValueChange)
                    }
                    // Reading intValue during composition makes this branch recompose when the
                    // index changes.
                    val index = selectedIndex.intValue
                    var onIndexChange = composer.rememberedValue()
                    if (onIndexChange === empty) {
                        onIndexChange = { newIndex: Int ->
                            selectedIndex.intValue = newIndex
                        }
                        composer.updateRememberedValue(onIndexChange)
                    }
                    RecordingsSearch(
                        this.search,
                        this.onSelect,
                        this.searchItems,
                        value,
                        onValueChange as (String) -> Unit,
                        index,
                        onIndexChange as (Int) -> Unit,
                        composer, 1597440
                    )
                } else {
                    composer.skipToGroupEnd()
                }
            }
        }
    }
}
