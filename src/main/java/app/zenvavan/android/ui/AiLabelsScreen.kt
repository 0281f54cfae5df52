/*
 * The labels page: the labels AI sorts texts into (AiBiz.labels) and the tags it gives contacts
 * (AiBiz.tags). Each list shows its labels with their hints; a tap opens the editor (name, hint,
 * and remove for any label but "other" while more than two are left), and a last row adds a label
 * before "other". A built-in label may keep an empty name; a new one needs a name. Saving sends the
 * whole list as one AiChange.
 */
package app.zenvavan.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zenvavan.android.ai.AiBiz
import app.zenvavan.android.ai.AiChange
import app.zenvavan.android.ai.AiLabel
import app.zenvavan.android.ai.AiLabels
import app.zenvavan.android.ai.AiStore
import app.zenvavan.android.ai.AiTags
import app.zenvavan.android.client.RowDivider
import app.zenvavan.android.client.ios
import app.zenvavan.android.global.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun AiLabelsScreen(padding: PaddingValues) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val store = remember { AiStore(context) }
    val target = remember { LocalAiSettingsTarget(store, scope) }
    val ver by AiStore.changes.collectAsState()
    var biz by remember { mutableStateOf<AiBiz?>(null) }
    LaunchedEffect(ver) { biz = withContext(Dispatchers.IO) { store.getBiz() } }
    val colors = ios()
    val texts = aiErrorTexts(true)
    val said = remember { mutableStateOf<Pair<String, String>?>(null) }
    // Whether the label being edited is in the tags list, and the label.
    val editingState = remember { mutableStateOf<Pair<Boolean, AiLabel>?>(null) }
    var editing by editingState
    val b = biz ?: return
    fun change(key: String, change: AiChange) = aiSettingsFormChange(target, said, texts, key, change)
    LazyColumn(
        contentPadding = PaddingValues(16.dp, padding.calculateTopPadding() + 8.dp, 16.dp, padding.calculateBottomPadding() + 24.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item { AiListLabels(colors, 2)(this) }
        for (tags in listOf(false, true)) {
            val labels: List<AiLabel> = if (tags) b.tags else b.labels
            item {
                Header(stringResource(if (tags) R.string.labels_contacts_title else R.string.labels_texts_title))
                Footer(stringResource(if (tags) R.string.labels_contacts_detail else R.string.labels_texts_detail))
            }
            item {
                Group {
                    labels.forEachIndexed { i, label ->
                        if (i > 0) RowDivider()
                        LinkRow(labelName(label), labelHint(label, tags), AiLabelPairAction(tags, label, editingState))
                    }
                    RowDivider()
                    LinkRow(stringResource(R.string.labels_add), stringResource(R.string.labels_add_detail)) {
                        editing = tags to AiLabel("l" + System.currentTimeMillis(), "", "")
                    }
                }
                AiSettingsFormSaid(said, colors, if (tags) "tags" else "labels")
            }
        }
    }
    editing?.let { (tags, label) ->
        val labels: List<AiLabel> = if (tags) b.tags else b.labels
        val new = labels.none { it.id == label.id }
        // Saves the list as one change and closes the editor.
        fun save(list: List<AiLabel>) =
            AiBizFormKtExternalSyntheticLambda40(tags, ArrayList(list), editingState, ::change, said, texts, if (tags) "tags" else "labels")
        var name by remember(label) { mutableStateOf(label.name) }
        var hint by remember(label) { mutableStateOf(label.hint) }
        val builtIn = label.id in (if (tags) AiTags.TAGS else AiLabels.LABELS)
        val nameValid = builtIn || name.isNotBlank()
        AlertDialog(
            onDismissRequest = { editing = null },
            title = { Text(if (new) stringResource(R.string.labels_add) else labelName(label)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(name, { name = it.take(40) }, Modifier.fillMaxWidth(), singleLine = true,
                        label = { Text(stringResource(R.string.labels_name_field)) })
                    OutlinedTextField(hint, { hint = it.take(200) }, Modifier.fillMaxWidth(), maxLines = 3,
                        label = { Text(stringResource(R.string.labels_hint_field)) },
                        placeholder = { Text(labelHint(label, tags)) })
                    if (!nameValid) Text(stringResource(R.string.labels_name_needed), color = colors.red, fontSize = 13.sp)
                    if (label.id == "other") Text(stringResource(R.string.labels_other_note), color = colors.secondary, fontSize = 13.sp)
                }
            },
            confirmButton = {
                val changed = AiLabel(label.id, name.trim(), hint.trim())
                // A new label goes before "other", which stays last.
                TextButton(enabled = nameValid, onClick = save(if (new) labels.filter { it.id != "other" } + changed + labels.filter { it.id == "other" }
                    else labels.map { if (it.id == label.id) changed else it })) { Text(stringResource(R.string.save)) }
            },
            dismissButton = {
                Column {
                    if (!new && label.id != "other" && labels.size > 2) {
                        TextButton(onClick = save(labels.filter { it.id != label.id })) { AiListLabels(colors, 3)(this) }
                    }
                    TextButton(onClick = { editing = null }) { Text(stringResource(R.string.cancel)) }
                }
            },
        )
    }
}

/** A label's name, or its id for a built-in label kept without one. */
private fun labelName(label: AiLabel): String = label.name.ifEmpty { label.id }

/** A label's hint, or the built-in explanation of its id. */
private fun labelHint(label: AiLabel, tags: Boolean): String =
    label.hint.ifEmpty { (if (tags) AiTags.HINTS else AiLabels.HINTS)[label.id].orEmpty() }
