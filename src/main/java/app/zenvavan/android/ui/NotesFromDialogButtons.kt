/*
 * Composable buttons and settings rows as classes that hold their callbacks and state. Close is
 * disabled while working is true, Stop stays enabled and clears working before dismissing, and the
 * settings rows either set showNewCode or call onAdvanced.
 */
package app.zenvavan.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import app.zenvavan.android.client.RowDivider
import app.zenvavan.android.global.R

internal class NotesFromDialogCloseButton(private val onClose: () -> Unit, private val working: MutableState<Boolean>) {

    @Composable
    operator fun invoke() {
        // onClose is never called while working is true, because the button is disabled then.
        TextButton(onClick = onClose, enabled = !working.value, content = closeButtonLabel)
    }
}

internal class NotesFromDialogStopButton(private val onDismiss: () -> Unit, private val working: MutableState<Boolean>) {

    /** Stops waiting for the running read and closes the dialog. */
    @Composable
    operator fun invoke() {
        // Keyed on onDismiss, so recompositions reuse the handler until a new callback arrives.
        val onClick = remember(onDismiss) { StopWaitingAndDismiss(onDismiss, working) }
        TextButton(onClick = onClick, content = stopButtonLabel)
    }
}

internal class NewCodeSettingsRows(private val onAdvanced: () -> Unit, private val showNewCode: MutableState<Boolean>) {

    @Composable
    operator fun invoke() {
        // This row only sets showNewCode to true, and whatever reads that state decides what
        // appears.
        LinkRow(
            stringResource(R.string.settings_get_code),
            stringResource(R.string.settings_get_code_detail),
            { showNewCode.value = true },
        )
        RowDivider()
        LinkRow(
            stringResource(R.string.screen_advanced),
            stringResource(R.string.settings_advanced_detail),
            onAdvanced,
        )
    }
}

private val closeButtonLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.action_close)) }
private val stopButtonLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.ai_notes_from_stop)) }
