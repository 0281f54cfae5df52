/*
 * Rings this phone so a paired device can find it: the alarm sound (else the ringtone) at full
 * alarm volume, looping, until a peer stops it or five minutes pass. onChange hears every start
 * and stop; the service sends them to the peers as find_phone.
 */
package app.zenvavan.android

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Handler
import android.os.Looper

class FindPhone(private val context: Context, private val onChange: (Boolean) -> Unit) {
    private val main = Handler(Looper.getMainLooper())
    private var ringtone: Ringtone? = null
    // The alarm volume before ringing, put back on stop.
    private var volume: Int? = null

    @Volatile
    var ringing = false
        private set

    private val timeout = Runnable { stop() }

    @Synchronized
    fun start() {
        if (ringing) return
        val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
        val audio = context.getSystemService(AudioManager::class.java)
        if (audio != null) {
            volume = audio.getStreamVolume(AudioManager.STREAM_ALARM)
            runCatching { audio.setStreamVolume(AudioManager.STREAM_ALARM, audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0) }
        }
        ringtone = uri?.let { RingtoneManager.getRingtone(context, it) }?.apply {
            audioAttributes = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build()
            isLooping = true
            play()
        }
        ringing = true
        main.postDelayed(timeout, 5 * 60 * 1000L)
        onChange(true)
    }

    @Synchronized
    fun stop() {
        if (!ringing) return
        main.removeCallbacks(timeout)
        runCatching { ringtone?.stop() }
        ringtone = null
        volume?.let { v -> runCatching { context.getSystemService(AudioManager::class.java)?.setStreamVolume(AudioManager.STREAM_ALARM, v, 0) } }
        volume = null
        ringing = false
        onChange(false)
    }
}
