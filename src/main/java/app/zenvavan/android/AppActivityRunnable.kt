/*
 * Runs an activity task, chosen by classId, on whatever thread executes it. Branch 0 stores the
 * result of AppUpdates.required on the activity and then refreshes state.
 */
package app.zenvavan.android

class AppActivityRunnable(
    private val activity: AppActivity,
    private val classId: Int
) : Runnable {
    override fun run(): Unit {
        when(classId) {
            0 -> {
                val requiredUpdate = AppUpdates.required(activity)
                activity.updateRequired.value = requiredUpdate
                val state = activity.state
                state.refresh()
            }
        }
    }
}
