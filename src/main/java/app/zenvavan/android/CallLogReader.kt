/*
 * Reads the phone's call log from a given time on, oldest first, as wire-format rows: time,
 * number, name, kind, seconds and, on dual-SIM phones, the SIM slot.
 */
package app.zenvavan.android

import android.provider.CallLog
import app.zenvavan.android.data.ContactNames
import app.zenvavan.android.data.SimRepository
import org.json.JSONObject

/** The call log for peers; names come from the contact book, not from the log's cached name. */
class CallLogReader(
    private val service: BridgeService,
    private val names: ContactNames,
    private val sims: SimRepository,
) {
    fun since(from: Long): List<JSONObject> {
        val rows = ArrayList<JSONObject>()
        service.contentResolver.query(
            CallLog.Calls.CONTENT_URI,
            arrayOf(CallLog.Calls.DATE, CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.DURATION, CallLog.Calls.PHONE_ACCOUNT_ID),
            "${CallLog.Calls.DATE} >= ?", arrayOf(from.toString()), "${CallLog.Calls.DATE} ASC",
        )?.use { c ->
            // Phone account id -> SIM slot, read once for the whole list.
            val slots = if (sims.dual) sims.slotsByAccountId() else emptyMap()
            while (c.moveToNext()) {
                val number = c.getString(1).orEmpty()
                val kind = when (c.getInt(2)) {
                    CallLog.Calls.INCOMING_TYPE, CallLog.Calls.ANSWERED_EXTERNALLY_TYPE -> "in"
                    CallLog.Calls.OUTGOING_TYPE -> "out"
                    CallLog.Calls.MISSED_TYPE -> "missed"
                    CallLog.Calls.REJECTED_TYPE, CallLog.Calls.BLOCKED_TYPE -> "rejected"
                    CallLog.Calls.VOICEMAIL_TYPE -> "voicemail"
                    else -> "other"
                }
                val row = JSONObject().put("time", c.getLong(0)).put("number", number)
                    .put("name", if (number.isEmpty()) null else names.lookup(number))
                    .put("kind", kind).put("seconds", c.getLong(3))
                c.getString(4)?.let { slots[it] }?.let { row.put("sim", it) }
                rows.add(row)
            }
        }
        return rows
    }
}
