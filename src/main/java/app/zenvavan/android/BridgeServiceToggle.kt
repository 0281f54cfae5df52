/*
 * Applies one boolean to the object passed in, with classId choosing both the expected type and
 * the action: 0 marks a JSON row missed, 2 to 5 switch the proxy's on, auth, socks and http
 * settings. A mismatched argument makes the cast throw ClassCastException.
 */
package app.zenvavan.android

import app.zenvavan.android.proxy.ProxyManager
import org.json.JSONObject

class BridgeServiceToggle(
    private val classId: Int,
    private val enabled: Boolean,
) : Function1<Any?, Unit> {
    override fun invoke(p1: Any?) = when (classId) {
        0 -> {
            p1 as JSONObject
            p1.put("missed", enabled)
            Unit
        }
        2 -> {
            p1 as ProxyManager
            // SharedPreferences.apply updates the in-memory prefs at once, so the manager call
            // that follows already sees the new flag if it reads prefs.
            p1.prefs.edit().putBoolean("on", enabled).apply(); p1.apply()
            Unit
        }
        3 -> {
            p1 as ProxyManager
            p1.prefs.edit().putBoolean("auth", enabled).apply(); p1.restart()
            Unit
        }
        4 -> {
            p1 as ProxyManager
            p1.prefs.edit().putBoolean("socks", enabled).apply(); p1.restart()
            Unit
        }
        else -> {
            p1 as ProxyManager
            p1.prefs.edit().putBoolean("http", enabled).apply(); p1.restart()
            Unit
        }
    }
}
