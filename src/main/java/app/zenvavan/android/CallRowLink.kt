/*
 * Points the call's ev rows at callRow, does nothing unless both ids are positive, and swallows
 * any database error.
 */
package app.zenvavan.android

import android.content.ContentValues

class CallRowLink(val service: BridgeService, val callId: Long, val callRow: Long) : Runnable {
    override fun run() {
        runCatching { service.activityDb.let { if (callId <= 0L || callRow <= 0L) null else it.writableDatabase }?.run { update("ev", ContentValues().apply { put("row", callRow) }, "call = ?", arrayOf(callId.toString())) } }
    }
}
