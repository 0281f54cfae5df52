/*
 * Runs one of two activity tasks, chosen by classId, on whatever thread executes it. Branch 0
 * stores the result of AppUpdates.required on the activity and then refreshes state.
 */
package app.zenvavan.android

import androidx.activity.ComponentActivity

class AppActivityRunnable(
    private val activity: AppActivity,
    private val classId: Int
) : Runnable {
    override fun run(): Unit {
        when(classId) {
            0 -> {
                val requiredUpdate = AppUpdates.required(activity)
                activity.updateRequired = requiredUpdate
                val state = activity.state
                state.refresh()
            }
            else -> {
                try {
                    // Runs ComponentActivity's back handling. An exception whose message exactly
                    // matches one of the two texts below is dropped; any other exception is
                    // rethrown.
                    ComponentActivity.`access$onBackPressed$s1027565324`(activity)
                } catch (e: java.lang.IllegalStateException) {
                    if (!(e.message == "Can not perform this action after onSaveInstanceState")) throw e
                } catch (e: java.lang.NullPointerException) {
                    if (!(e.message == "Attempt to invoke virtual method 'android.os.Handler android.app.FragmentHostCallback.getHandler()' on a null object reference")) throw e
                }
            }
        }
    }
}
