/*
 * A Function1 that sends a wake to the iPhone for a cancellable push (variant 0, the only one its
 * public constructor sets). The constructor stores its arguments in the slots of the same name.
 * Variant 0 expects a PushCancel argument and returns wakeIPhoneSend's result.
 */
package app.zenvavan.android

import app.zenvavan.android.data.PushCancel

// Sends a wake to the iPhone for a cancellable push.
class BridgeDeviceFunction private constructor(
    private val variant: Int,
    private val owner: Any?,
    private val kind: String,
    private val id: Any?,
    private val to: Any?,
    private val hi: Boolean,
    private val cause: Any?,
    private val images: Any?,
    private val mode: Any?,
) : Function1<Any?, Any?> {

    constructor(
        service: BridgeService,
        kind: String,
        id: String,
        to: String,
        hi: Boolean,
        cause: String,
        images: List<String?>,
        mode: String,
    ) : this(
        0,
        service, kind, id, to, hi, cause, images, mode,
    )

    /**
     * The argument must be of the type the variant expects; otherwise the unchecked casts throw
     * ClassCastException.
     */
    override operator fun invoke(args: Any?): Any? {
        when (variant) {
            0 -> {
                val service = owner as BridgeService
                val cancel = args as PushCancel
                // The 4000 limit and the caller's cancel handle make this a bounded, cancellable
                // send, unlike the Sms path, which passes null for both.
                return BridgeService.wakeIPhoneSend(
                    service, kind, id as String, to as String, hi, cause as String,
                    images as List<String?>, mode as String, 4000, System::currentTimeMillis, cancel,
                )
            }
            else -> return null
        }
    }
}
