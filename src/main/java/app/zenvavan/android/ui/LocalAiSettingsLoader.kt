/*
 * Reads AI settings, business data, the usage report and organisation settings from AiStore on the
 * IO dispatcher, then writes each result into a Compose MutableState after returning to the
 * caller's context. The loaders share no state besides the store, so callers may run them in any
 * order or at the same time.
 */
package app.zenvavan.android.ui

import androidx.compose.runtime.MutableState
import androidx.tracing.Trace
import app.zenvavan.android.ai.AiBiz
import app.zenvavan.android.ai.AiSettings
import app.zenvavan.android.ai.AiStore
import app.zenvavan.android.ai.OrgSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class LocalAiSettingsLoader(
    private val store: AiStore,
) {
    suspend fun loadSettings(state: MutableState<AiSettings>) {
        // Trace.aiBackupOptions() is evaluated inside the IO block, so it also runs on the IO
        // dispatcher.
        val settings = withContext(Dispatchers.IO) { store.settings(Trace.aiBackupOptions()) }
        state.value = settings
    }

    suspend fun loadBiz(state: MutableState<AiBiz>) {
        val biz = withContext(Dispatchers.IO) { store.getBiz() }
        state.value = biz
    }

    suspend fun loadUsageReport(state: MutableState<JSONObject?>) {
        val report = withContext(Dispatchers.IO) { store.usageReport() }
        state.value = report
    }

    /**
     * Unlike the loaders, this returns the result directly instead of writing it into a state.
     */
    suspend fun storageFull() = withContext(Dispatchers.IO) { store.storageFull() }

    suspend fun loadOrgSettings(state: MutableState<OrgSettings?>) {
        // Both store reads happen in one IO block, so the state gets a single combined update.
        val settings = withContext(Dispatchers.IO) {
            val biz = store.getBiz()
            val recordAll = store.getRecordAllAccepted()
            OrgSettings(
                biz.hours,
                biz.routing,
                biz.recordAll,
                recordAll,
                // Recording itself is always on; OrgSettings takes it before the history length.
                true,
                biz.activityDays,
                biz.dndWords,
                biz.survey,
                biz.surveyText,
                biz.surveySim,
                biz.surveyMin,
                biz.perfSelf,
                biz.statuses,
            )
        }
        state.value = settings
    }
}
