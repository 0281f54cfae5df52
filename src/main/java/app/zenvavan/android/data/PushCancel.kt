/*
 * A cancel handle for one g1 API call. GlobalEdition.call registers its connection here, and
 * cancel marks the call cancelled and cuts a request that is already running.
 */
package app.zenvavan.android.data

import java.net.HttpURLConnection

class PushCancel {
    /** The connection of the call under way, set by GlobalEdition.call. */
    @Volatile var connection: HttpURLConnection? = null

    @Volatile var cancelled = false

    fun cancel() {
        cancelled = true
        runCatching { connection?.disconnect() }
    }
}
