/*
 * Shows a full-screen, centred notice that blocks use until the user updates, and hands the button
 * tap back to the caller through onClick. It stacks a logo, a title, an explanation, a version
 * line and an update button in one column. All text comes from string resources except where the
 * AppUpdates.Info values replace or fill them.
 */
package app.zenvavan.android.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import app.zenvavan.android.AppUpdates
import app.zenvavan.android.global.R

@Composable
internal fun UpdateRequiredContent(
    info: AppUpdates.Info,
    onClick: () -> Unit
) {
    // imePadding comes before the fixed 28dp padding, so the keyboard inset is applied first and
    // the content padding sits inside it; centring then happens within what remains.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .imePadding()
            .padding(28.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // A null contentDescription marks the logo as decorative, so accessibility services skip
        // it.
        Image(
            painter = painterResource(R.drawable.logo_mark),
            contentDescription = null,
            modifier = Modifier.size(72.dp)
        )
        Text(
            text = stringResource(R.string.update_required_title),
            modifier = Modifier.padding(top = 20.dp),
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.headlineSmall
        )
        // A non-null forceMessage from the update info replaces the bundled explanation entirely;
        // only a null falls back to the resource string.
        Text(
            text = info.forceMessage ?: stringResource(R.string.update_required_text),
            modifier = Modifier.padding(top = 12.dp),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyLarge
        )
        // The format string receives this build's version as its first argument and info.minimum
        // as its second; a null minimum is passed as an empty string rather than the text "null".
        Text(
            text = stringResource(R.string.update_required_versions, AppUpdates.VERSION, info.minimum ?: ""),
            modifier = Modifier.padding(top = 12.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodySmall
        )
        // The button fills the width and does nothing itself; all update handling is left to the
        // caller's onClick.
        Button(
            onClick = onClick,
            modifier = Modifier.padding(top = 24.dp).fillMaxWidth()
        ) {
            UpdateButtonLabel()
        }
    }
}
