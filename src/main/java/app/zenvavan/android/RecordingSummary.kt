/*
 * In mode 0 it records usage, gets a transcript, asks the provider for a summary and stores it. It
 * then logs the report for the device on the bridge thread and reports through onDone.
 */
package app.zenvavan.android

import app.zenvavan.android.ai.AiError
import app.zenvavan.android.ai.AiKeptSummary
import app.zenvavan.android.ai.AiProvider
import app.zenvavan.android.data.Filters

import java.io.File

import org.json.JSONObject

// classId 0 summarises a recording.
class RecordingSummary private constructor(
    private val classId: Int,
    private val service: Any,
    private val day: Int,
    private val transcript: String?,
    private val audioFile: Any,
    private val info: Any,
    private val provider: Any,
    private val recordingId: Any,
    private val durationSeconds: Int,
    private val onDone: Any,
    private val deviceKey: Any,
) : () -> Unit {
    /**
     * Stores each argument in the field of the same name, with classId 0.
     */
    constructor(service: BridgeService, day: Int, transcript: String?, audioFile: File, info: JSONObject, provider: AiProvider, recordingId: String, durationSeconds: Int, onDone: (String?, String?, String?) -> Unit, deviceKey: String) :
        this(0, service, day, transcript, audioFile, info, provider, recordingId, durationSeconds, onDone, deviceKey)

    @Suppress("UNCHECKED_CAST")
    override fun invoke() {
        when (classId) {
            0 -> {
                val service = service as BridgeService
                val audioFile = audioFile as File
                val info = info as JSONObject
                val provider = provider as AiProvider
                val recordingId = recordingId as String
                val onDone = onDone as (String?, String?, String?) -> Unit
                val deviceKey = deviceKey as String
                // This runs before any transcription or chat, so it happens even when those later
                // fail.
                service.aiStore.takeToday(Int.MAX_VALUE, day, "record")
                var text = transcript
                runCatching {
                    // A transcript that was passed in skips transcription of the audio bytes.
                    val spoken = text ?: service.aiStore.transcribe(audioFile.readBytes())
                    // It is kept outside the block so the failure path can still return the
                    // transcript when only the chat fails.
                    text = spoken
                    val messageCall = info.optString("kind") == "message"
                    // The "message" kind gets a short caller-message prompt. Every other kind gets
                    // the staff-call prompt.
                    val system = if (messageCall) "You read a message a caller left with a business's answering service. Write in one or two lines who called (if they said), what they want and how to reach them, in the language they spoke." else "You read the text of a phone call of a business, between one of its colleagues (a member of its staff) and another person, usually a customer. In the language the call is in, write: who the other person is and what they wanted, if said; a summary in at most 5 short bullet points that says who said what (\"the colleague\", \"the other person\"); then \"Next:\" and what the business should do next. Never add anything that wasn't said."
                    // Input is capped at 4000 characters for messages and 12000 otherwise. For
                    // example, a 20000-character call sends only its first 12000.
                    provider.chat(system, spoken.take(if (messageCall) 4000 else 12000)).trim()
                }.onSuccess { summary ->
                    val address = info.optString("address")
                    // An empty kind is stored as "call".
                    service.aiStore.describeRecording(recordingId, address, info.optString("kind").ifEmpty { "call" }, durationSeconds, summary, text)
                    // A summary is kept per address only when there is an address and the kind is
                    // not "message".
                    if (address.isNotEmpty() && info.optString("kind") != "message") {
                        service.aiStore.keepSummary(Filters.key(address), AiKeptSummary(System.currentTimeMillis(), address, summary))
                    }
                    service.bridge.execute(SerialRunnable(service, deviceKey, summary))
                    onDone.invoke(summary, text, null)
                }.onFailure { error ->
                    val code = (error as? AiError)?.code ?: "provider"
                    onDone.invoke(null, text, code)
                }
            }
        }
    }
}
