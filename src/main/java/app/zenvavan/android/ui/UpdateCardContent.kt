/*
 * Wraps the update details in a full-width card tinted with the theme's primaryContainer colour.
 * It passes both the info and the current Android context to UpdateCardBody.
 */
package app.zenvavan.android.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

import app.zenvavan.android.AppUpdates

@Composable
internal fun UpdateCardContent(info: AppUpdates.Info) {
    // CompositionLocals can only be read during composition, so the context is captured here and
    // passed down as a plain argument.
    val context = LocalContext.current
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)
    ) {
        UpdateCardBody(info, context)
    }
}
