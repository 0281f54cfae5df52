/*
 * The ways the engine has to take the far end's voice out of a call (capture) and to put the
 * paired device's voice into it (inject), in the order the engine tries them on "auto". The app
 * and the engine share these lists: the settings store a picker index (0 = auto, N = METHODS[N - 1]),
 * the tests name methods by their index here, and the engine's reports carry the same index.
 */
package app.zenvavan.android.engine

/** Capture methods: where the engine records the call from. */
object CaptureContract {
    /** AudioManager.getCallDownlinkExtractionAudioRecord, Android 12 on (system API). */
    const val EXTRACTION = 0
    const val VOICE_CALL = 1
    const val VOICE_DOWNLINK = 2
    const val VOICE_COMMUNICATION = 3
    const val REMOTE_SUBMIX = 4
    const val MIC = 5

    val METHODS = listOf(
        "Call downlink extraction (Android 12+)",
        "Voice call",
        "Voice downlink",
        "Voice communication",
        "Remote submix",
        "Microphone",
    )

    /** The MediaRecorder.AudioSource of each method; EXTRACTION has its own record. */
    val SOURCES = intArrayOf(-1, 4, 3, 7, 8, 1)
}

/** Inject methods: how the engine plays into the call's uplink. */
object InjectContract {
    /** AudioManager.getCallUplinkInjectionAudioTrack, Android 12 on (system API). */
    const val INJECTION = 0
    const val TELEPHONY_OUTPUT = 1
    const val VOICE_COMMUNICATION = 2
    const val VOICE_CALL_STREAM = 3
    const val HEADPHONES = 4
    const val FORWARDING = 5
    const val BACKGROUND_SOUND = 6
    const val ROOT = 7
    const val TAGGED = 8
    const val ROOT_HEADPHONES = 9

    val METHODS = listOf(
        "Call uplink injection (Android 12+)",
        "Telephony output",
        "Voice communication",
        "Voice call stream",
        "Fake headphones",
        "Call forwarding (Samsung)",
        "Background sound with fake headphones",
        "Root helper",
        "Tagged voice stream",
        "Root helper with fake headphones",
    )

    /**
     * What each method rests on. The ways "forwarding", "bgs", "root" and "tag" are not proven by
     * any level the phone reports (HeardCheck.UNPROVEN): whether the far end heard is asked.
     */
    val WAYS = listOf(
        "injection", "telephony", "track", "track", "headphones",
        "forwarding", "bgs", "root", "tag", "root",
    )
}

/** The method names the settings pickers and the audio tests list. */
object AudioMethods {
    val CAPTURE: List<String> = CaptureContract.METHODS
    val INJECT: List<String> = InjectContract.METHODS
}
