/*
 * The way SMS events reach the paired devices. Every event goes to each connected main device;
 * a text held back by the spam rule goes only to devices that know held texts. An inbound event
 * also goes through the push channel of a device whose main link is down, so a phone in the
 * background still gets it.
 */
package app.zenvavan.android

import androidx.tracing.Trace
import org.json.JSONObject

class SmsTunnel(private val service: BridgeService) {
    fun send(event: JSONObject, inbound: Boolean) {
        val held = event.optJSONObject("message")?.optString("filtered") == "held"
        val mains = service.client.mains()
        for (slot in mains) {
            if (held && !service.heldAware(slot)) continue
            // One device that can't be reached does not stop the others.
            runCatching { service.client.send(slot, event, false) }
        }
        if (!inbound || held) return
        for (slot in pushes()) runCatching { service.client.send(slot, event, false) }
    }

    /** The push channels of devices whose main link is down. */
    fun pushes(): List<String> {
        val mains = service.client.mains()
        return service.client.slotNames().filter {
            (it == "push" || it.startsWith("push#")) && Trace.mainSlot(it.substringAfter('#', "")) !in mains
        }
    }
}
