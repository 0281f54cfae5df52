/*
 * Acts as an in-call service that mirrors live calls into a companion list and a bound flag shared
 * with other code. Each added call gets a state callback, so additions, removals, state changes
 * and unbinding all call SecondPhone.changed. Unbinding unregisters that callback from every
 * tracked call and empties the list.
 */
package app.zenvavan.android

import android.content.Intent
import android.os.IBinder
import android.telecom.Call
import android.telecom.InCallService

import java.util.concurrent.CopyOnWriteArrayList

/**
 * In-call service: while bound, tracks the live calls and reports every change.
 */
class CompanionCalls : InCallService() {
    override fun onBind(intent: Intent?): IBinder? {
        bound = true
        return super.onBind(intent)
    }

    override fun onCallAdded(call: Call) {
        call.registerCallback(this.callback)
        live += call;
        SecondPhone.changed()
    }


    override fun onCallRemoved(call: Call) {
        call.unregisterCallback(this.callback)
        live -= call
        SecondPhone.changed()
    }

    override fun onUnbind(intent: Intent?): Boolean {
        bound = false
        // Detaches the callback before clearing, so calls dropped here no longer report state
        // changes.
        live.forEach { call -> call.unregisterCallback(this.callback) }
        live.clear()
        SecondPhone.changed()
        return super.onUnbind(intent)
    }

    companion object {
        @Volatile
        var bound = false
        /**
         * A copy-on-write list lets other threads iterate it while the service adds and removes
         * calls.
         */
        val live = CopyOnWriteArrayList<Call>()

        @Volatile
        var onChange: (() -> Unit)? = null
    }

    /** Reports state changes of the tracked calls. */
    private val callback = object : Call.Callback() {
        override fun onStateChanged(call: Call, state: Int) {
            SecondPhone.changed()
        }
    }
}
