/*
 * Looks up one row of a lazy list by its position and shows it in a Material 3 card. The row, the
 * allowedAgain text and both state holders pass unchanged to DeviceRefreshContent, which draws
 * what the card shows.
 */
package app.zenvavan.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import app.zenvavan.android.BridgeService.DeviceRow

// List item: one card per device row, drawn on the surfaceContainerLow color.
@Composable
internal fun LazyItemScope.DeviceNoticeItem(
    items: ArrayList<DeviceRow>,
    index: Int,
    allowedAgain: String,
    noticeDelegate: MutableState<*>,
    refreshDelegate: MutableIntState,
) {
    // An index outside items throws IndexOutOfBoundsException here, before any card is drawn.
    val item = items[index]
    Card(
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow),
        content = { DeviceRefreshContent(item, allowedAgain, noticeDelegate, refreshDelegate) }
    )
}
