/*
 * Click handler that copies one field of the captured ProxyView, chosen by classId. The field is
 * read when clicked, and ports are copied as decimal text.
 */
package app.zenvavan.android.ui

import android.content.Context

class ProxyFieldCopy(
    val context: Context,
    val state: ProxyView,
    val classId: Int,
) : Function0<Unit> {
    override fun invoke(): Unit =
        when (classId) {
            0 -> copy(context, state.httpPort.toString())
            1 -> copy(context, state.socksPort.toString())
            2 -> copy(context, state.user)
            else -> copy(context, state.password)
        }

}
