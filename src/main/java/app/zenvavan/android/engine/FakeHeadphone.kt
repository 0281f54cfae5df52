/*
 * Makes AudioManager report wired headphones as connected, unless a real headset is already among
 * the outputs. plug() first writes a marker file, then connects a fake device through an
 * AudioManager method found by reflection, then polls the output list until the device shows up.
 * unplug() reverses the connection and deletes the marker. The marker lets unplugLeftOver() undo a
 * plug whose process died, because the in-memory plugged flag does not outlive the process.
 */
package app.zenvavan.android.engine

import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.SystemClock
import android.util.Log
import java.io.File
import java.lang.reflect.InvocationTargetException
import org.json.JSONObject

class FakeHeadphone(private val audio: AudioManager) {

    /**
     * Set true only after connect() succeeds in plug(), and cleared by unplug() before it
     * disconnects. It is volatile so a reader on another thread sees the latest value.
     */
    @Volatile var plugged = false
        private set

    fun plug(): JSONObject {
        // A real headset already present decides the routing: skip the fake one.
        val real = audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS).firstOrNull { it.type in REAL_HEADSETS }
        if (real != null) return JSONObject().put("skipped", "a headset is there (type ${real.type})")

        // Marked first, so a plug left behind by a dead process can still be undone.
        runCatching { MARK.writeText(System.currentTimeMillis().toString()) }

        // connect() throws when neither reflective way works. The failure is caught here so the
        // marker written above is removed and the error, cut to 200 characters, is returned rather
        // than thrown.
        val way = runCatching { connect(plugged = true) }
        if (way.isFailure) {
            MARK.delete()
            return JSONObject().put("error", "${way.exceptionOrNull()}".take(200))
        }
        plugged = true
        // Wait for the fake device to show up among the outputs.
        val t0 = SystemClock.uptimeMillis()
        // Polls every 50 ms for at most LIST_WAIT_MS (1500 ms). A device that never appears is not
        // treated as an error: the reply just carries listed=false.
        while (!listed() && SystemClock.uptimeMillis() - t0 < LIST_WAIT_MS) SystemClock.sleep(50)
        val listed = listed()
        val out = JSONObject().put("way", way.getOrNull()).put("listed", listed)
            .put("waitedMs", SystemClock.uptimeMillis() - t0)
        if (listed) SystemClock.sleep(150) // a short settle once the device is listed
        Log.i(TAG, "fake headphones plugged in: $out")
        return out
    }

    fun unplug(): String {
        // A second call, or a call before any successful plug, does nothing and leaves the marker
        // in place.
        if (!plugged) return "not plugged"
        plugged = false
        val result = runCatching { connect(plugged = false) }
        // The reply carries the way that worked, for example "unplugged (int)", or the exception.
        // The marker is deleted either way.
        val out = result.fold({ "unplugged ($it)" }, { "unplug failed: $it" })
        MARK.delete()
        Log.i(TAG, "fake headphones: $out")
        return out
    }

    /** Whether wired headphones are listed among the outputs. */
    private fun listed(): Boolean =
        audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS).any { it.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES }

    /** @return the API way that worked: "int" or "attributes". Throws if neither did. */
    private fun connect(plugged: Boolean): String {
        val state = if (plugged) 1 else 0
        // Looks up the four-argument form taking device type, state, address and name. If
        // getMethod throws, the lookup yields null and the AudioDeviceAttributes form is tried
        // instead.
        val intWay = runCatching {
            AudioManager::class.java.getMethod(
                "setWiredDeviceConnectionState",
                Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
                String::class.java, String::class.java,
            )
        }.getOrNull()
        if (intWay != null) {
            invoke { intWay.invoke(audio, DEVICE_OUT_WIRED_HEADPHONE, state, ADDRESS, NAME) }
            return "int"
        }

        // Any reflection failure from here on (class, constructor or method not found) propagates
        // to the caller, which is how connect() signals that neither way worked.
        val deviceClass = Class.forName("android.media.AudioDeviceAttributes")
        val build = deviceClass.getConstructor(
            Int::class.javaPrimitiveType,
            String::class.java, String::class.java,
        )
        val device = build.newInstance(DEVICE_OUT_WIRED_HEADPHONE, ADDRESS, NAME)
        val newWay = AudioManager::class.java.getMethod(
            "setWiredDeviceConnectionState", deviceClass, Int::class.javaPrimitiveType,
        )
        invoke { newWay.invoke(audio, device, state) }
        return "attributes"
    }

    /**
     * Reflective calls wrap the target's exception in an InvocationTargetException;
     * unwrap it so the caller sees the original one.
     */
    private fun invoke(call: () -> Unit) {
        try {
            call()
        } catch (t: InvocationTargetException) {
            throw t.targetException
        }
    }

    companion object {
        private const val TAG = "ZenvavanEngine"
        private const val LIST_WAIT_MS = 1500L
        private const val DEVICE_OUT_WIRED_HEADPHONE = 0x8
        private const val ADDRESS = "zenvavan"
        private const val NAME = "Zenvavan"
        /** Marks a fake plug that may outlive the process. */
        private val MARK = File("/data/local/tmp/zenvavan-headphone-plugged")

        /** Any of these present and the fake plug is skipped. */
        private val REAL_HEADSETS = setOf(
            AudioDeviceInfo.TYPE_WIRED_HEADSET,
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
            AudioDeviceInfo.TYPE_USB_HEADSET,
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
        )

        /** Unplugs a fake headphone left plugged by an earlier process, if the mark says so. */
        fun unplugLeftOver(audio: AudioManager): String? {
            if (!MARK.exists()) return null
            // A fresh instance is enough because connect() needs only the AudioManager. plugged is
            // forced true so that unplug() does not return early.
            val probe = FakeHeadphone(audio)
            probe.plugged = true // the flag died, the device did not
            return probe.unplug()
        }
    }
}
