/*
 * Holds the icon, label, badge count and dot flag for one tab.
 */
package app.zenvavan.android.client

import androidx.compose.ui.graphics.vector.ImageVector

data class TabItem(val icon: ImageVector, val label: String, val badge: Int = 0, val dot: Boolean = false)
