/*
 * Holds fixed composable blocks for the settings screens, each a lambda that renders one localized
 * Text, typed on LazyItemScope for list items or on RowScope for a row slot such as button
 * content.
 */
package app.zenvavan.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import app.zenvavan.android.global.R

/** Fixed composable content blocks used by the settings screens. */
internal object SettingsTexts
{
    // Fills the about format with the app name, a hard-coded version literal and the tagline, so a
    // version change means editing this string; the line is centered and muted.
    @JvmField
    val lambda3: @Composable LazyItemScope.() -> Unit =
    {
        Text(stringResource(R.string.about_line, stringResource(R.string.app_name), "0.19.1", stringResource(R.string.tagline)), modifier = Modifier.fillMaxWidth().padding(top = 8.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodySmall)
    }

    // Row content showing the capture audio-test label.
    @JvmField
    val lambda4: @Composable RowScope.() -> Unit =
    {
        Text(stringResource(R.string.audio_test_capture))
    }

    @JvmField
    val lambda5: @Composable RowScope.() -> Unit =
    {
        Text(stringResource(R.string.audio_test_inject))
    }

    // Section heading for events; the top padding separates it from the item above.
    @JvmField
    val lambda6: @Composable LazyItemScope.() -> Unit =
    {
        Text(stringResource(R.string.events_title), modifier = Modifier.padding(top = 8.dp), style = MaterialTheme.typography.titleSmall)
    }

    @JvmField
    val lambda7: @Composable RowScope.() -> Unit =
    {
        Text(stringResource(R.string.new_code_dialog_confirm))
    }

    @JvmField
    val lambda8: @Composable RowScope.() -> Unit =
    {
        Text(stringResource(R.string.action_cancel))
    }

    // Renders the same cancel text as lambda8.
    @JvmField
    val lambda9: @Composable RowScope.() -> Unit =
    {
        Text(stringResource(R.string.action_cancel))
    }
}
