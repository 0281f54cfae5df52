/*
 * Holds one click action with no arguments: a constructor stores the values it needs, and invoke
 * runs the behavior that classId selects. With the first constructor (classId 0 to 4), invoke
 * compares the stored value with a field of the settings and, only when they differ, sends an
 * AiChange through orgSettingsFormSend under a section tag. The second constructor always sets
 * classId to 5; invoke then reports the picked value and starts a new search with a computed start
 * time. The fields are typed Any and are cast back in invoke, so each branch relies on the
 * constructor that filled them.
 */
package app.zenvavan.android.ui

import androidx.compose.runtime.MutableState

import app.zenvavan.android.ai.AiChange
import app.zenvavan.android.ai.OrgSettings
import app.zenvavan.android.ai.RecSearch

import java.util.Calendar

class OrgSettingsScreenLambda2 : Function0<Unit> {
    // Selects which captured action invoke() runs
    val classId: Int
    /**
     * The number the action applies: a day count or survey value for classIds 0 to 4, or the
     * picked period for classId 5.
     */
    val value: Int
    val subject: Any
    val callback: Function<*>
    val holder: Any
    val payload: Any

    /**
     * Callers must pass a classId from 0 to 4; any other value falls into the else branch, which
     * expects the fields set by the second constructor.
     */
    constructor(value: Int, settings: OrgSettings, onSave: Function2<*, *, *>, robotInputs: MutableState<*>, members: Map<*, *>, classId: Int) {
        this.classId = classId
        this.value = value
        subject = settings
        callback = onSave
        holder = robotInputs
        payload = members
    }

    /**
     * classId is always 5 here, so invoke always takes the else branch.
     */
    constructor(onSelect: Function1<*, *>, value: Int, onSearch: Function1<*, *>, search: RecSearch, query: String) {
        classId = 5
        subject = onSelect
        this.value = value
        callback = onSearch
        holder = search
        payload = query
    }

    @Suppress("UNCHECKED_CAST")
    override fun invoke() {
        when (classId) {
            0 -> {
                val settings = subject as OrgSettings
                val onSave = callback as Function2<*, *, *>
                val robotInputs = holder as MutableState<*>
                val activityDays = settings.activityDays
                val i = value
                // An unchanged value sends nothing. For example, with activityDays 7, a value of 7
                // does nothing, while 30 sends AiChange(activityDays = 30) under "history".
                if (i != activityDays) {
                    val change = AiChange(activityDays = i)
                    orgSettingsFormSend(onSave, robotInputs, payload as Map<*, *>, "history", change)
                }
            }
            // Takes the same steps as branch 0.
            1 -> {
                val settings = subject as OrgSettings
                val onSave = callback as Function2<*, *, *>
                val robotInputs = holder as MutableState<*>
                val activityDays = settings.activityDays
                val i = value
                if (i != activityDays) {
                    val change = AiChange(activityDays = i)
                    orgSettingsFormSend(onSave, robotInputs, payload as Map<*, *>, "history", change)
                }
            }
            // The value is compared with surveyMin, and the change is sent under "survey" instead
            // of "history".
            2 -> {
                val settings = subject as OrgSettings
                val onSave = callback as Function2<*, *, *>
                val robotInputs = holder as MutableState<*>
                val surveyMin = settings.surveyMin
                val i = value
                if (i != surveyMin) {
                    val change = AiChange(surveyMin = i)
                    orgSettingsFormSend(onSave, robotInputs, payload as Map<*, *>, "survey", change)
                }
            }
            // Branches 3 and 4 both compare and set surveySim.
            3 -> {
                val settings = subject as OrgSettings
                val onSave = callback as Function2<*, *, *>
                val robotInputs = holder as MutableState<*>
                val surveySim = settings.surveySim
                val i = value
                if (i != surveySim) {
                    val change = AiChange(surveySim = i)
                    orgSettingsFormSend(onSave, robotInputs, payload as Map<*, *>, "survey", change)
                }
            }
            4 -> {
                val settings = subject as OrgSettings
                val onSave = callback as Function2<*, *, *>
                val robotInputs = holder as MutableState<*>
                val surveySim = settings.surveySim
                val i = value
                if (i != surveySim) {
                    val change = AiChange(surveySim = i)
                    orgSettingsFormSend(onSave, robotInputs, payload as Map<*, *>, "survey", change)
                }
            }
            else -> {
                val onSelect = subject as Function1<Int, Unit>
                val onSearch = callback as Function1<RecSearch, Unit>
                val search = holder as RecSearch
                val query = payload as String
                val i = value
                // onSelect gets the picked value before the search is run.
                onSelect.invoke(i)
                // 0 means no limit, 1 means since midnight today, otherwise the last i days
                val since: Long = if (i != 0) {
                    if (i != 1) {
                        // i * 86400000L is computed as a Long. For example, i = 7 gives now minus
                        // 604,800,000 ms.
                        System.currentTimeMillis() - i * 86400000L
                    } else {
                        // Setting hour, minute, second and millisecond to zero on the current
                        // Calendar gives midnight at the start of today, in the default time zone.
                        val instance = Calendar.getInstance()
                        instance.set(Calendar.HOUR_OF_DAY, 0)
                        instance.set(Calendar.MINUTE, 0)
                        instance.set(Calendar.SECOND, 0)
                        instance.set(Calendar.MILLISECOND, 0)
                        instance.timeInMillis
                    }
                } else {
                    0L
                }
                // The query is trimmed, so leading and trailing spaces do not change the search.
                // It and since are passed to copy as its first two arguments.
                onSearch.invoke(search.copy(query.trim(), since))
            }
        }
    }
}
