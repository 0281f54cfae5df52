/*
 * Renders the recordings filter panel: a search field, a row of period chips and, when voicemails
 * are given, a source dropdown. Typing only reports the clamped text through onQueryChange. Each
 * chip and each dropdown item builds a new RecSearch from the passed-in search plus the current
 * query and hands it to onApply, so a pending query is committed along with every period or source
 * choice.
 */
package app.zenvavan.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import app.zenvavan.android.ai.RecSearch
import app.zenvavan.android.client.IosColors
import app.zenvavan.android.global.R

/**
 * Every displayed value comes from constructor vals; only the dropdown's open flag is kept across
 * recompositions.
 */
internal class RecordingsFilterContent(
    private val query: String,
    private val onQueryChange: (String) -> Unit,
    private val voicemails: List<Pair<String, String>>,
    private val colors: IosColors,
    private val selectedPeriod: Int,
    private val onPeriodSelected: (Int) -> Unit,
    private val onApply: (RecSearch) -> Unit,
    private val search: RecSearch,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            androidx.compose.material3.OutlinedTextField(
                value = query,
                onValueChange = { onQueryChange(it.take(100)) },
                singleLine = true,
                placeholder = { Text(stringResource(R.string.rec_search_hint)) },
                leadingIcon = {
                    Icon(Icons.Filled.Search, contentDescription = null, tint = colors.content)
                },
                modifier = Modifier.fillMaxWidth(),
            )

            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each chip pairs a label with a day count, with 0 on the all-periods chip. A chip
                // is highlighted only when selectedPeriod equals its count, so a value such as 14
                // highlights none.
                listOf(
                    R.string.rec_period_all to 0,
                    R.string.rec_period_today to 1,
                    R.string.rec_period_week to 7,
                    R.string.rec_period_month to 30,
                ).forEach { (labelRes, days) ->
                    FilterChip(
                        selected = selectedPeriod == days,
                        onClick = {
                            onPeriodSelected(days)
                            onApply(search.copy(query = query, days = days))
                        },
                        label = { Text(stringResource(labelRes), maxLines = 1) },
                    )
                }
            }

            if (voicemails.isNotEmpty()) {
                // The flag lives inside this if block, so when voicemails becomes empty the block
                // leaves composition and the flag starts closed again next time.
                var scopeOpen by remember { mutableStateOf(false) }
                val all = stringResource(R.string.rec_everyone)
                val voicemail = stringResource(R.string.rec_by_voicemail)
                // Fixed scopes first, then the given voicemails.
                val options = listOf<Pair<String?, String>>(null to all, "voicemail" to voicemail) + voicemails
                Box {
                    TextButton(onClick = { scopeOpen = true }) {
                        // Shows the label of the first entry whose source equals search.source, so
                        // a null source matches the everyone entry and a fixed entry beats a
                        // voicemail with the same key; an unknown source falls back to the
                        // everyone label.
                        Text(options.firstOrNull { it.first == search.source }?.second ?: all)
                    }
                    DropdownMenu(
                        scopeOpen,
                        onDismissRequest = { scopeOpen = false },
                    ) {
                        options.forEach { (source, label) ->
                            DropdownMenuItem(
                                text = { Text(label) },
                                onClick = {
                                    scopeOpen = false
                                    onApply(search.copy(query = query, source = source))
                                },
                            )
                        }
                    }
                }
            }
        }
    }
}
