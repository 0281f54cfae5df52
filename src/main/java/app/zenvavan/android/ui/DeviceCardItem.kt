/*
 * Looks up one row of a lazy list by its position and wraps it in a Material 3 card. The row, the
 * enterprise flag and the shared open-state holder pass unchanged to DeviceCardContent, which
 * draws what the card shows.
 */
package app.zenvavan.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.zenvavan.android.BridgeService.DeviceRow

// List item: one card per device row, drawn on the surfaceContainer color.
@Composable
internal fun LazyItemScope.DeviceCardItem(
    items: ArrayList<DeviceRow>,
    index: Int,
    enterprise: Boolean,
    openDelegate: MutableState<*>,
) {
    // The index must lie within items, or this lookup throws IndexOutOfBoundsException.
    val item = items[index]
    Card(
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer),
        content = { DeviceCardContent(enterprise, item, openDelegate) }
    )
}
