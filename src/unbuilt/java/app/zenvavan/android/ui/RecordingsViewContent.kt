/*
 * Packages every argument RecordingsView needs into one object that is itself a parameterless
 * composable, so the whole recordings screen can fill a slot typed @Composable () -> Unit. The
 * three composable parameters are per-recording slots for actions, details and trailing content.
 */
package app.zenvavan.android.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable

import app.zenvavan.android.ai.RecSearch

internal class RecordingsViewContent(
    private val items: List<AiVoiceRecordingInfo>,
    private val loaded: Boolean,
    private val playingId: Long,
    private val playingProgress: Int,
    private val padding: PaddingValues,
    private val expanded: Boolean,
    private val voicemail: Boolean,
    private val search: RecSearch,
    private val onSearchChange: (RecSearch) -> Unit,
    private val voicemails: List<Pair<String, String>>,
    private val filtered: List<AiVoiceRecordingInfo>,
    private val selectMode: Boolean,
    private val onSelectModeChange: (Boolean) -> Unit,
    private val onRefresh: () -> Unit,
    private val onCaption: (Long) -> Unit,
    private val actions: @Composable (AiVoiceRecordingInfo) -> Unit,
    private val details: @Composable (AiVoiceRecordingInfo) -> Unit,
    private val trailing: @Composable (AiVoiceRecordingInfo) -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Arguments must follow RecordingsView's parameter order. Several neighbours share a type,
        // such as the three Boolean flags and the two recording lists, so a swap would still
        // compile.
        RecordingsView(items, loaded, playingId, playingProgress, padding, expanded, voicemail, search, onSearchChange, voicemails, filtered, selectMode, onSelectModeChange, onRefresh, onCaption, actions, details, trailing)
    }
}
