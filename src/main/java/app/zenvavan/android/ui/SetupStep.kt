/*
 * Describes one setup step with Int title, detail and action values and a required action
 * callback. It also has an optional busy flag, secondary action and literal detail text.
 */
package app.zenvavan.android.ui

internal data class SetupStep(
    val title: Int,
    val detail: Int,
    val action: Int,
    val busy: Boolean = false,
    val secondary: Int? = null,
    val onSecondary: (() -> Unit)? = null,
    val detailText: String? = null,
    val onAction: () -> Unit,
)
