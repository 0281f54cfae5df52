/*
 * Hands the outcome of a BridgeServiceLambda244 task on, chosen by classId: 7 shows on the main
 * thread how pairing a computer went (a toast when it paired, else the error under the button);
 * the four-value form logs the answer of an AI provider's test, on the bridge executor.
 */
package app.zenvavan.android

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import app.zenvavan.android.global.R
import app.zenvavan.protocol.ComputerPairing
import kotlin.jvm.internal.Ref

class BridgeServiceLambda110(
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    private val fourth: Any?,
    private val classId: Int,
) : Runnable {

    /** An AI provider's test: the service, the provider's name, the probe's result and the model. */
    constructor(service: BridgeService, chatName: String, result: Result<*>, sub: String) :
        this(service, chatName, result, sub, 0)

    override fun run() {
        when (classId) {
            7 -> {
                val upgraded = first as Ref.BooleanRef
                val context = second as Context
                val offer = third as ComputerPairing.Offer
                @Suppress("UNCHECKED_CAST")
                val err = fourth as MutableState<String?>
                val name = offer.name.ifEmpty { context.getString(R.string.pairing_computer_unnamed) }
                if (upgraded.element) {
                    err.value = null
                    Toast.makeText(context, context.getString(R.string.pairing_computer_done, name), Toast.LENGTH_SHORT).show()
                } else {
                    err.value = context.getString(R.string.pairing_computer_failed, name)
                }
                BridgeService.log(if (upgraded.element) "Computer $name paired" else "Computer $name did not pair")
            }
            else -> {
                val chatName = second as String
                val result = third as Result<*>
                val sub = fourth as String
                BridgeService.log(
                    "AI test of $chatName ($sub): " +
                        result.fold({ "answered" }, { "failed (${it.message ?: it.javaClass.simpleName})" })
                )
            }
        }
    }
}
