/*
 * Passes the activity's missing permissions to callback as an array. Branch 0 sends the required
 * ones followed by the optional ones; any other classId sends only the optional ones.
 */
package app.zenvavan.android

class AppActivityMissingPermissions(
    val callback: (Array<kotlin.String>) -> Unit,
    private val activity: AppActivity,
    private val classId: Int
) : Function0<Unit> {
    override fun invoke(): Unit {
        when (classId) {
            0 -> callback(
                activity.state.missingRequired.plus(
                    activity.state.missingOptional
                ).toTypedArray()
            )
            else -> callback(activity.state.missingOptional.toTypedArray())
        }
    }
}
