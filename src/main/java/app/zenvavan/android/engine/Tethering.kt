/*
 * Turns the Wi-Fi hotspot on or off by calling hidden Android tethering APIs through reflection,
 * and reports a single (ok, detail) outcome. set wraps the caller's callback in a run-once guard
 * and passes it to viaTetheringManager. That method answers at once for a stop or a missing
 * service. For a start, it hands the callback to a StartTetheringCallback proxy that the system
 * calls later. viaConnectivity takes the same kind of callback but goes through the
 * IConnectivityManager binder, with a ResultReceiver in place of the proxy. Reflection exceptions
 * propagate to set, which reports them as failures.
 */
package app.zenvavan.android.engine

import android.content.Context
import android.os.Bundle
import android.os.IBinder
import android.os.ResultReceiver
import android.util.Log
import java.lang.reflect.Proxy
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Programmatic Wi-Fi hotspot toggle through the reflected `TetheringManager.startTethering`.
 * [viaConnectivity] drives the hidden `IConnectivityManager` tethering calls instead.
 *
 * Reports the raw outcome only.
 */
object Tethering {
    private const val TAG = "ZenvavanEngine"
    /**
     * Tethering type passed to every start call, stop call and request builder.
     */
    private const val TYPE_WIFI = 0

    fun set(context: Context, enable: Boolean, done: (Boolean, String) -> Unit) {
        // Makes done run at most once, even if both a thrown exception and a callback try to
        // report; the first outcome wins.
        val fired = AtomicBoolean(false)
        fun result(ok: Boolean, detail: String) {
            if (fired.compareAndSet(false, true)) {
                Log.i(TAG, "hotspot ${if (enable) "on" else "off"}: ${if (ok) "ok" else detail}")
                done(ok, detail)
            }
        }
        try {
            viaTetheringManager(context, enable, ::result)
        } catch (t: Throwable) {
            // Method.invoke wraps the target's exception in InvocationTargetException, so the
            // cause carries the real message; the text is cut to 200 characters.
            val cause = t.cause ?: t
            result(false, cause.toString().take(200))
        }
    }

    private fun viaConnectivity(
        enable: Boolean,
        result: (Boolean, String) -> Unit,
    ) {
        // ServiceManager is hidden, so it is found by name; a null binder is reported as a failure
        // rather than thrown.
        val binder = Class.forName("android.os.ServiceManager")
            .getMethod("getService", String::class.java)
            .invoke(null, "connectivity") as? IBinder
        if (binder == null) {
            result(false, "no connectivity service")
            return
        }
        val connectivity = Class.forName("android.net.IConnectivityManager\$Stub")
            .getMethod("asInterface", IBinder::class.java)
            .invoke(null, binder)
        val methods = connectivity.javaClass.methods
        if (!enable) {
            // first throws NoSuchElementException when no method has this name, and the exception
            // propagates to the caller.
            val stop = methods.first { it.name == "stopTethering" }
            // Newer signatures take the calling package as an extra argument.
            if (stop.parameterTypes.size >= 2) {
                stop.invoke(connectivity, TYPE_WIFI, "com.android.shell")
            } else {
                stop.invoke(connectivity, TYPE_WIFI)
            }
            // A stop is reported as success as soon as the call returns; no asynchronous
            // confirmation is awaited.
            result(true, "")
            return
        }
        // With a null handler, onReceiveResult runs on the binder thread that delivers it; code 0
        // counts as success, and any other code is reported as "error <code>".
        val receiver = object : ResultReceiver(null) {
            override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
                if (resultCode == 0) {
                    result(true, "")
                    return
                }
                result(false, "error $resultCode")
            }
        }
        val start = methods.first { it.name == "startTethering" }
        // The overload is chosen by parameter count: four or more means the calling package is
        // passed, as for stop.
        if (start.parameterTypes.size >= 4) {
            start.invoke(connectivity, TYPE_WIFI, receiver, false, "com.android.shell")
            return
        }
        start.invoke(connectivity, TYPE_WIFI, receiver, false)
    }

    private fun viaTetheringManager(
        context: Context,
        enable: Boolean,
        result: (Boolean, String) -> Unit,
    ) {
        // A null service is reported as a failure without throwing.
        val svc = context.getSystemService("tethering") ?: run {
            result(false, "no tethering service")
            return
        }
        val clazz = Class.forName("android.net.TetheringManager")
        if (!enable) {
            clazz.getMethod("stopTethering", Int::class.javaPrimitiveType)
                .invoke(svc, TYPE_WIFI)
            result(true, "")
            return
        }
        val builderClass = Class.forName("android.net.TetheringManager\$TetheringRequest\$Builder")
        val builder = builderClass.getConstructor(Int::class.javaPrimitiveType)
            .newInstance(TYPE_WIFI)
        // The entitlement-UI setter is optional; if the builder lacks it, the failure is ignored
        // and the request is built without it.
        runCatching {
            builder.javaClass.getMethod("setShouldShowEntitlementUi", Boolean::class.javaPrimitiveType)
                .invoke(builder, false)
        }
        val request = builder.javaClass.getMethod("build").invoke(builder)
        val callbackType =
            Class.forName("android.net.TetheringManager\$StartTetheringCallback")
        // The callback type is only known at runtime, so a dynamic proxy implements it, and the
        // first argument of onTetheringFailed is reported as "error <code>". The Object methods
        // are answered so the proxy can be logged, compared or hashed; every other call returns
        // null.
        val callback = Proxy.newProxyInstance(
            callbackType.classLoader,
            arrayOf(callbackType),
        ) { proxy, method, args ->
            when (method.name) {
                "onTetheringStarted" -> {
                    result(true, "")
                    null
                }
                "onTetheringFailed" -> {
                    result(false, "error ${args?.getOrNull(0)}")
                    null
                }
                "toString" -> "ZenvavanTethering"
                "equals" -> proxy === args?.getOrNull(0)
                "hashCode" -> System.identityHashCode(proxy)
                else -> null
            }
        }
        // The inline executor runs the callback on whichever thread the framework uses; the
        // outcome arrives asynchronously, so set can return before done is called.
        clazz.getMethod(
            "startTethering",
            request.javaClass,
            Executor::class.java,
            callbackType,
        ).invoke(svc, request, Executor { it.run() }, callback)
    }

}
