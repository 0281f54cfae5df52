/*
 * Click handler that calls copy with the captured context and text. Both classId branches make the
 * same call.
 */
package app.zenvavan.android.ui

import android.content.Context

class CopyClick(
    val context: Context,
    val text: String,
    val classId: Int,
) : Function0<Unit> {
    override fun invoke(): Unit =
        when (classId) {
            0 -> copy(context, text)
            else -> copy(context, text)
        }

}
