/*
 * Holds the color, icon, title and detail text that are shown together as one item.
 */
package app.zenvavan.android.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal data class Quad(
    val color: Color,
    val icon: ImageVector,
    val title: String,
    val detail: String,
)
