/*
 * Takes a title and message, sets exporting to false, and only then calls exportToast with them.
 * Both kind branches do the same work, so every kind value behaves alike.
 */
package app.zenvavan.android.ui

import android.content.Context

import androidx.compose.runtime.MutableState

/** Clears the exporting flag and shows the export result toast. */
class ExportDone(
    private val context: Context,
    private val exporting: MutableState<Boolean>,
    private val kind: Int,
) : Function2<String?, String?, Unit> {
    override fun invoke(title: String?, message: String?) {
        when (kind) {
            0 -> {
                exporting.value = false
                exportToast(context, title, message)
            }
            else -> {
                exporting.value = false
                exportToast(context, title, message)
            }
        }
    }
}
