/*
 * Ends playback when MediaPlayer reports completion, but only if the shared player state still
 * names this path, so a listener left on an older track cannot stop a newer one.
 */
package app.zenvavan.android.ui

import android.media.MediaPlayer
import androidx.compose.runtime.MutableState

internal class MediaCompletionListener(
    private val path: String,
    private val player: MutableState<out Pair<String, *>?>,
    private val onStop: () -> Unit,
) : MediaPlayer.OnCompletionListener {
    override fun onCompletion(mp: MediaPlayer?) {
        // Only stop when the finished track is still the current one.
        if (player.value?.first == path) onStop()
    }
}
