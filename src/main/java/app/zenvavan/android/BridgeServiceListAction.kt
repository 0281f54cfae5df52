/*
 * Runs a list-based BridgeService job, chosen by action code, as a Runnable. It sends read or
 * removed SMS ids to clients in batches, sends due scheduled texts and records each outcome, or
 * stores history entries in activityDb.
 */
package app.zenvavan.android

import org.json.JSONArray
import org.json.JSONObject

class BridgeServiceListAction(val service: BridgeService, val list: List<*>, val action: Int) : Runnable {

    /**
     * This constructor only reorders the arguments and builds the same object.
     */
    constructor(list: List<*>, service: BridgeService, action: Int) : this(service, list, action)

    override fun run() {
        when (action) {
            0 -> {
                // Ids go out in chunks of at most 2000, so 4500 ids become messages of 2000, 2000
                // and 500, and an empty list sends nothing.
                for (ids in list.chunked(2000)) {
                    service.client.send(JSONObject().put("t", "sms_read").put("ids", JSONArray(ids)))
                }
            }
            1 -> {
                for (element in list) {
                    val text = element as ScheduledTexts.Text
                    // Without SEND_SMS permission no send is attempted and the text is marked
                    // FAILED.
                    val sent = service.granted("android.permission.SEND_SMS") &&
                        service.sms.send(text.sim, text.to, text.body, "sched:" + text.id)
                    val scheduledTexts = service.scheduledTexts
                    val id = text.id
                    // The text is found by id under the lock, and if it was removed in the
                    // meantime the index is -1 and nothing is changed or persisted.
                    synchronized(scheduledTexts) {
                        val index = scheduledTexts.list.indexOfFirst { it.id == id }
                        if (index >= 0) {
                            scheduledTexts.list[index] = scheduledTexts.list[index].copy(
                                state = if (sent) ScheduledTexts.State.SENT else ScheduledTexts.State.FAILED,
                                doneAt = scheduledTexts.now()
                            )
                            scheduledTexts.persist()
                        }
                    }
                    BridgeService.log("Scheduled text to " + BridgeService.masked(text.to) + " " + (if (sent) "sent" else "not sent"))
                }
                // This task is queued once after the whole batch, not once per text: it sends the
                // scheduled list to every device.
                service.bridge.execute(BridgeServiceExternalSyntheticLambda26(service, 9))
            }
            2 -> {
                @Suppress("UNCHECKED_CAST")
                val error = runCatching { service.activityDb.add(list as List<Nothing>) }.exceptionOrNull()
                if (error != null) {
                    BridgeService.log("History not kept: " + error.javaClass.simpleName)
                }
            }
            3 -> {
                for (s in service.client.mains()) {
                    if (service.heldAware(s)) {
                        for (ids in list.chunked(2000)) {
                            service.client.send(s, JSONObject().put("t", "sms_removed").put("ids", JSONArray(ids)), false)
                        }
                    }
                }
            }
            else -> {
                // This branch is the complement of action 3, reaching main clients whose heldAware
                // is false, and the push channels that got the text as it came in.
                for (s in service.client.mains() + service.tunnel.pushes()) {
                    if (!service.heldAware(s)) {
                        for (ids in list.chunked(2000)) {
                            service.client.send(s, JSONObject().put("t", "sms_removed").put("ids", JSONArray(ids)), false)
                        }
                    }
                }
            }
        }
    }
}
