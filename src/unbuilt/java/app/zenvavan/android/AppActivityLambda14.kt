/*
 * Acts as a zero-argument factory whose branch is fixed by classId: most ids build a fresh Compose
 * state holder or return a shared constant, a dispatcher or the boot clock, while others throw or
 * run a side effect and return Unit. Nothing is cached, so every call of a creating id yields a
 * new object, which the caller must cast from Any?.
 */
package app.zenvavan.android

import android.os.IBinder
import android.os.Parcel
import android.os.RemoteException
import android.os.SystemClock
import androidx.compose.foundation.DefaultDebugIndication
import androidx.compose.foundation.OverscrollConfiguration
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.FixedIntInsets
import androidx.compose.foundation.text.selection.DefaultTextSelectionColors
import androidx.compose.material.ripple.DebugRippleTheme
import androidx.compose.runtime.composeRuntimeError
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.SaveableStateHolderImpl
import androidx.compose.runtime.snapshots.SnapshotStateObserver
import androidx.compose.ui.unit.IntOffset
import kotlinx.coroutines.Dispatchers
import moe.shizuku.server.IShizukuService
import rikka.shizuku.Shizuku
import java.util.LinkedHashMap

/**
 * Ids 0 through 28 each have a branch that returns or throws; only an id outside that range
 * reaches the final return true.
 */
class AppActivityLambda14(val classId: Int) : Function0<Any?> {
    override fun invoke(): Any? {
        when (classId) {
            28 -> {
              return SystemClock.elapsedRealtime()
            }
            9 -> {
              return IntOffset.Zero
            }
            2 -> {
              return DefaultDebugIndication
            }
            3 -> {
              return OverscrollConfiguration()
            }
            8 -> {
              return IntOffset.Zero
            }
            4 -> {
              return ScrollState(initial = 0)
            }
            5 -> {
              return true
            }
            11 -> {
              return Dispatchers.IO
            }
            1 -> {
              // The executor runs each change callback at once on the notifying thread.
              val stateObserver: SnapshotStateObserver = SnapshotStateObserver { it() }
              // The observer is started before being returned, so it already watches snapshot
              // writes; whoever keeps it must call stop() to unregister it.
              stateObserver.start()
              return stateObserver
            }
            12 -> {
              return null
            }
            13 -> {
              return DefaultTextSelectionColors
            }
            6 -> {
              return FixedIntInsets()
            }
            10 -> {
              return null
            }
            0 -> {
              return mutableStateOf(AppActivity.Tab.HOME)
            }
            17 -> {
              return null
            }
            14 -> {
              return DebugRippleTheme
            }
            18 -> {
              return null
            }
            23 -> {
              return mutableStateOf(0)
            }
            24 -> {
              return mutableStateOf(null)
            }
            19 -> {
              return null
            }
            20 -> {
              // Ids 15, 20 and 21 never return: these calls throw, so a caller reaching them fails
              // with the given message.
              error(
                  "CompositionLocal LocalLifecycleOwner not present"
              )
            }
            21 -> {
              error(
                  "CompositionLocal LocalSavedStateRegistryOwner not present"
              )
            }
            25 -> {
              return Unit
            }
            15 -> {
              composeRuntimeError(
                  "Unexpected call to default provider"
              )
            }
            26 -> {
              val binder: IBinder? = Shizuku.binder
              // Nothing is sent unless the binder exists, its process answers the ping and Shizuku
              // is not in pre-v11 mode; in every other case id 26 quietly returns Unit.
              if (binder != null && binder.pingBinder() && !Shizuku.preV11) {
                try {
                  val service: IShizukuService = Shizuku.service
                      ?: throw IllegalStateException("binder haven't been received")
                  // The cast exposes mRemote for a raw transact and throws ClassCastException if
                  // the service is not a Proxy.
                  val proxy = service as IShizukuService.Stub.Proxy
                  // Raw call of transaction 15 on the Shizuku service with the argument 1.
                  val data: Parcel = Parcel.obtain()
                  val reply: Parcel = Parcel.obtain()
                  try {
                    data.writeInterfaceToken("moe.shizuku.server.IShizukuService")
                    data.writeInt(1)
                    proxy.mRemote.transact(15, data, reply, 0)
                    // Rethrows any exception the remote side wrote into the reply.
                    reply.readException()
                  } finally {
                    // Recycling in finally returns both parcels to the pool even when transact
                    // throws.
                    reply.recycle()
                    data.recycle()
                  }
                } catch (remoteException: RemoteException) {
                  // A RemoteException, such as one from a dead binder, reaches the caller wrapped
                  // in a RuntimeException.
                  throw RuntimeException(remoteException)
                }
              }
              return Unit
            }
            16 -> {
              return SaveableStateHolderImpl(LinkedHashMap())
            }
            7 -> {
              return null
            }
            27 -> {
              val bridgeService: BridgeService? = BridgeService.instance
              if (bridgeService != null) {
                // The task goes to bridgeService.adb.execute; this id reports no result from it,
                // returns Unit, and does nothing when no instance exists.
                bridgeService.adb.execute(BridgeServiceLambda68(bridgeService, 14))
              }
              return Unit
            }
            22 -> {
              return mutableStateOf(AppActivity.Sub.NONE)
            }
            else -> {
            }
        }
        return true
    }
}
