/*
 * Counts named events in private SharedPreferences and records, on first use, when counting began.
 */
package app.zenvavan.android

import android.content.Context
import android.content.SharedPreferences

/** Persistent counters plus the time counting started. */

internal class EnterpriseStats(ctx: Context) {
    val prefs = ctx.getSharedPreferences("enterprise_stats", Context.MODE_PRIVATE)

    internal fun count(key: String) = synchronized(this) {
        since()
        prefs.edit().putLong(key, prefs.getLong(key, 0) + 1).apply()
    }

    /**
     * A missing or non-positive start time is replaced by the current time, which is stored and
     * returned.
     */
    internal fun since(): Long = prefs.getLong("since", 0).takeIf { it > 0 } ?: System.currentTimeMillis().also {
        prefs.edit().putLong("since", it).apply()
    }
}
