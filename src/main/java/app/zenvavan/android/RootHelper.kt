/*
 * Decides what each device may see of a message, and wraps calls to a separate root package.
 * installed and call turn any exception into a plain result, false or null. permitted returns the
 * message unchanged outside enterprise plans and for notify slots. Otherwise it checks the
 * device's permissions in context.devices, withholds ringing calls where calls or ring-first
 * routing forbid them, and blanks number, name and colleague details in a copy.
 */
package app.zenvavan.android

import android.net.Uri
import android.os.Bundle
import org.json.JSONObject

/**
 * Talks to the separate root package: checks whether it is installed and calls its
 * engine through a content provider. A failed call returns null.
 */
class RootHelper(val context: BridgeService) {
    enum class State { NOT_INSTALLED, NOT_ALLOWED, READY }

    /**
     * getPackageInfo throws when the package is absent, and runCatching turns that into false.
     */
    fun installed(): Boolean = runCatching {
        context.packageManager.getPackageInfo("app.zenvavan.root", 0)
    }.isSuccess

    fun call(method: String, extras: Bundle?): Bundle? = runCatching {
        // The arg is null. Any exception from the resolver gives null, just as a null result does.
        context.contentResolver.call(Uri.parse("content://app.zenvavan.root.engine"), method, null, extras)
    }.getOrNull()

    /** Returns [msg] as [device] may see it: unchanged, as a copy with details removed, or
     *  null when the device may not see it at all. */
    fun permitted(msg: JSONObject, slot: String, device: String?): JSONObject? {
        if (!context.plan.enterprise) return msg
        if (slot == "notify" || slot.startsWith("notify#")) return msg
        val type = msg.optString("t")
        // A type listed in PERM_OF_MESSAGE needs that permission. Unlisted types pass this check.
        BridgeService.PERM_OF_MESSAGE[type]
            ?.let { needed -> if (!context.devices.allowed(device, needed, context.plan)) return null }
        // Only call-like messages go on to the checks below.
        if (type != "call" && type != "call2" && type != "waiting") return msg
        // A ringing call reaches only devices allowed to take calls.
        if (context.devices.allowed(device, "calls", context.plan)
            || msg.optString("state") != "ringing"
        ) {
            // While ring-first routing is active, a ringing call goes only to that device.
            context.routeFirst?.let { first ->
                if (msg.optString("state") == "ringing" && type == "call"
                    && device != first && System.currentTimeMillis() < context.routeUntil
                ) return null
            }
            val number = context.devices.allowed(device, "number", context.plan)
            val names = context.devices.allowed(device, "colleagues", context.plan)
            if (number && names) return msg
            val out = JSONObject(msg.toString()) // a copy: the original stays unchanged.
            if (!number) {
                // The keys are set to JSON null rather than removed, so they stay present with
                // null values.
                val n: Any = JSONObject.NULL
                out.put("number", n).put("name", n)
            }
            if (!names) {
                // "on" is rewritten only when the message already has it.
                if (out.has("on")) out.put("on", "another device")
                out.remove("on_id"); out.remove("transfer")
            }
            return out
        }
        // Reached only for a ringing call sent to a device without the "calls" permission.
        return null
    }
}
