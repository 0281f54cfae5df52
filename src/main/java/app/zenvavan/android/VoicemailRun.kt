/*
 * Runs the voicemail flow on a worker thread. It plays a greeting in 320-sample chunks, then a
 * beep, then installs a Recorder on the service and waits on the latch for up to maxMillis before
 * detaching it. A recording shorter than two seconds is dropped through BridgeServiceLambda98. A
 * longer one is saved, transcribed and summarised when AI allows, described, appended to the
 * voicemail store and handed to VoicemailEnd on the bridge executor. The latch reaching
 * zero ends the greeting, the beep and the wait early, so whoever counts it down controls how long
 * the message can run.
 */
package app.zenvavan.android

import app.zenvavan.android.ai.AiCalls
import app.zenvavan.android.ai.AiProvider
import app.zenvavan.android.ai.VoicemailMessage
import app.zenvavan.android.ai.VoicemailStore
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

// Plays the voicemail greeting and beep, records the caller and stores the message.
internal class VoicemailRun(
    private val service: BridgeService,
    private val aiEnabled: Boolean,
    private val latch: CountDownLatch?,
    private val maxMillis: Long,
    private val callId: String?,
    private val caller: String?,
    private val callerName: String?,
) : Runnable {
    override fun run() {
        // A stored greeting wins. A spoken greeting is built only when none is stored and AI is
        // enabled, and any failure in speak leaves greeting null, so playback goes straight to the
        // beep.
        var greeting: ShortArray? = service.voicemail.greeting()
        if (greeting == null) {
            greeting = if (aiEnabled) {
                runCatching {
                    val aiStore2 = service.aiStore
                    val who: String
                    val opening: String
                    val closing: String
                    // The first locale's language picks the text: "fa" uses the other strings, and
                    // every other language uses the English ones.
                    if (service.resources.configuration.locales.get(0).language == "fa") {
                        who = "\u0645\u0627"
                        opening = "\u0633\u0644\u0627\u0645\u060c \u0628\u0627 "
                        closing = " \u062a\u0645\u0627\u0633 \u06af\u0631\u0641\u062a\u0647\u200c\u0627\u06cc\u062f. \u0627\u0644\u0627\u0646 \u062e\u0627\u0631\u062c \u0627\u0632 \u0633\u0627\u0639\u062a \u06a9\u0627\u0631\u06cc \u0647\u0633\u062a\u06cc\u0645. \u0628\u0639\u062f \u0627\u0632 \u0628\u0648\u0642 \u067e\u06cc\u0627\u0645 \u062e\u0648\u062f \u0631\u0627 \u0628\u06af\u0648\u06cc\u06cc\u062f \u062a\u0627 \u0628\u0627 \u0634\u0645\u0627 \u062a\u0645\u0627\u0633 \u0628\u06af\u06cc\u0631\u06cc\u0645."
                    } else {
                        who = "us"
                        opening = "Hello, you have reached "
                        closing = ". We are closed now. Please leave a message after the beep and we will call you back."
                    }
                    aiStore2.speak(opening + who + closing)
                }.getOrNull()
            } else {
                null
            }
        }
        // Each 320-sample chunk is followed by a 20 ms pause. A null greeting gives no chunks at
        // all.
        val chunks = greeting?.toList()?.chunked(320)
        for (shortArray in chunks ?: emptyList()) {
            // A latch that is already at zero skips the rest of the greeting. A null latch never
            // stops playback.
            if (latch != null && latch.count == 0L) {
                break
            } else {
                service.engine.sendAudio(shortArray.toShortArray())
                Thread.sleep(20L)
            }
        }
        if (latch == null || latch.count != 0L) {
            for (shortArray2 in AiCalls.beep()) {
                service.engine.sendAudio(shortArray2)
                Thread.sleep(20L)
            }
        }
        // Setting service.recorder before the wait makes this recorder the active one for the
        // whole wait. Below, it is cleared under the service lock only if no newer recorder has
        // replaced it.
        val recorder = AiCalls.Recorder(maxMillis)
        service.recorder = recorder
        if (latch == null) {
            Thread.sleep(maxMillis)
        } else if (latch.count != 0L) {
            latch.await(maxMillis, TimeUnit.MILLISECONDS)
        }
        synchronized(service) {
            if (service.recorder === recorder) {
                service.recorder = null
            }
        }
        // The frames still queued are written first, so the lengths below are the kept file's.
        val wav = recorder.wav()
        // For example, 61,000 ms charges (61000 + 59999) / 60000 = 2 minutes, with Int.MAX_VALUE
        // passed as the first argument.
        if (aiEnabled) {
            // Recorded minutes, rounded up
            service.aiStore.takeToday(Int.MAX_VALUE, ((recorder.millis + 59999) / 60000).toInt(), "record")
        }
        // Ending the call (BridgeServiceRunnable with id 7) is queued for callId before the length
        // check, so it runs whether the message is kept or dropped.
        service.bridge.execute(BridgeServiceRunnable(service, callId ?: "", 7))
        val seconds = (recorder.millis / 1000).toInt()
        val currentTimeMillis = System.currentTimeMillis()
        // Anything under 2000 ms counts as no message, and nothing is saved or transcribed.
        if (recorder.millis < 2000L) {
            service.bridge.execute(BridgeServiceLambda98(service, aiEnabled, 1))
        } else {
            val saveRecording = service.aiStore.saveRecording(currentTimeMillis, wav)
            val transcript: String? = if (aiEnabled) {
                runCatching {
                    service.aiStore.transcribe(wav)
                }.getOrNull()
            } else {
                null
            }
            var summary: String? = null
            if (transcript != null) {
                val provider: AiProvider? = service.aiStore.provider()
                if (provider != null) {
                    // The transcript is cut to 4000 characters before it is sent with the
                    // instruction prompt. Any failure leaves summary null.
                    summary = runCatching {
                        provider.chat(
                            "You read a message a caller left with a business's answering service. Write in one or two lines who called (if they said), what they want and how to reach them, in the language they spoke.",
                            transcript.take(4000)
                        )
                    }.getOrNull()
                }
            }
            // A null saveRecording skips both the description and the voicemail entry.
            // VoicemailEnd is still queued, with a null recording.
            if (saveRecording != null) {
                service.aiStore.describeRecording(saveRecording, caller, "message", seconds, summary, transcript, "voicemail")
            }
            if (saveRecording != null) {
                val voicemail: VoicemailStore = service.voicemail
                val voicemailMessage = VoicemailMessage(
                    saveRecording,
                    caller.orEmpty(),
                    callerName.orEmpty(),
                    currentTimeMillis,
                    seconds,
                    null
                )
                // Locking the store makes the read, append and save one step against other code
                // that locks it too. takeLast(100) keeps only the newest 100 messages.
                synchronized(voicemail) {
                    voicemail.save((voicemail.messages() + voicemailMessage).takeLast(100))
                }
            }
            service.bridge.execute(
                VoicemailEnd(service, aiEnabled, seconds, saveRecording, summary, caller, currentTimeMillis, callId)
            )
        }
    }
}
