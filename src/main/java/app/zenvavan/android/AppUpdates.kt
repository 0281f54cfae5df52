/*
 * Checks a remote version endpoint and stores its JSON in private preferences. It posts at most
 * one notification per advertised version, marked required or optional. checkNow fetches the
 * response and stores it with a check timestamp, then compares versions against VERSION through
 * newer and parts. info and required read the stored JSON again later without touching the
 * network. The notification's tap target comes from downloadIntent and its text from a copy of the
 * context set to English. onChange fires after each successful fetch so listeners can read info
 * again.
 */
package app.zenvavan.android

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri

import app.zenvavan.android.global.R

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

import org.json.JSONObject

object AppUpdates {
    const val CHANNEL_ID = "updates"
    /**
     * Separate ids let the required and the optional notification be shown at the same time, each
     * replaced only by its own kind.
     */
    const val NOTIFICATION_ID = 70
    const val NOTIFICATION_ID_REQUIRED = 71
    /**
     * Version of this build, compared by newer against the advertised versions; it must match the
     * pattern in parts, or newer always returns false.
     */
    const val VERSION = "1.2.42"
    private const val PREFS = "app_updates"
    // A run or a test can point the check at a local stand-in with -Dzenvavan.updates=http://…
    // (read at each check, so a test may set it after the object was first used).
    private val INFO_URL get() = System.getProperty("zenvavan.updates", "https://app.example/api/g1/version")
    private const val DOWNLOAD_URL = "https://app.example/android"

    val worker = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "app-updates").apply { isDaemon = true }
    }

    fun info(context: Context): Info? {
        // Returns null when nothing is stored yet or the stored text no longer parses as JSON;
        // parse itself tolerates missing fields, so any readable object yields an Info.
        val cached = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("info", null)
            ?: return null
        return runCatching {
            parse(JSONObject(cached))
        }.getOrNull()
    }

    // Returns the cached info only when this build is below the required minimum.
    fun required(context: Context): Info? {
        val i = info(context)
        return if (i != null && newer(i.minimum)) i else null
    }

    /**
     * Invoked on the thread that ran checkNow, after every successful fetch, whether or not a
     * notification was posted.
     */
    @Volatile var onChange: (() -> Unit)? = null

    @Volatile var watching = false

    /** The check the app runs when it comes to the front: at most every ten minutes. */
    fun check(context: Context) = AppUpdatesTask(context, 3).run()

    fun checkNow(context: Context, interval: Long) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val checked = prefs.getLong("checked", 0L)
        // With an interval of 21,600,000 ms, any call within six hours of the last successful
        // check returns here; checked is written only when a response arrives, so a failed fetch
        // is retried on the next call.
        if (now - checked < interval) return
        // If building the URL or opening the connection fails, connection is null and json stays
        // null, so nothing is stored or posted.
        val connection = runCatching {
            val url = URL(INFO_URL)
            url.openConnection() as HttpURLConnection
        }.getOrNull()
        var json: JSONObject? = null
        if (connection != null) {
            try {
                connection.connectTimeout = 15000
                connection.readTimeout = 20000
                connection.setRequestProperty("Accept", "application/json")
                // Any status other than 200 leaves json null, so the stored info and timestamp
                // stay unchanged; malformed JSON is caught below in the same way.
                if (connection.responseCode == 200) {
                    json = JSONObject(connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() })
                }
            } catch (e: Throwable) {
                // an update check that fails is never worth a crash
                android.util.Log.i("Zenvavan", "app updates not checked: $e")
            } finally {
                connection.disconnect()
            }
        }
        val response = json
        if (response != null) {
            // The response is stored before any notification is built, so info and required
            // already see it even if posting fails afterwards.
            prefs.edit().putString("info", response.toString()).putLong("checked", now).apply()
            val i = parse(response)
            android.util.Log.i("Zenvavan", "app updates: latest ${i.latest}, minimum ${i.minimum}, this $VERSION")
            val notifyPrefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val notificationContext = localized(context)
            // Re-creating a channel with an existing id only updates its name, so this is repeated
            // on every successful check.
            context.getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(
                    CHANNEL_ID,
                    notificationContext.getString(R.string.update_channel),
                    NotificationManager.IMPORTANCE_DEFAULT,
                ),
            )
            // A fixed request code with FLAG_UPDATE_CURRENT keeps one PendingIntent across checks,
            // so tapping follows the url from the latest response.
            val pending = PendingIntent.getActivity(
                context,
                70,
                downloadIntent(context, i),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            // Below the minimum the update is required; below the latest it is optional.
            // Each version is notified about only once.
            val minimum = i.minimum
            val latest = i.latest
            // The required branch takes precedence: with this build 1.2.42, minimum 1.3 and latest
            // 1.4, only the required notification is posted.
            if (newer(minimum)) {
                // The stored minimum is compared by text, so a new minimum such as 1.3.1 notifies
                // again while the same one never does.
                if (notifyPrefs.getString("notified_minimum", null) != minimum) {
                    val text = i.forceMessage ?: notificationContext.getString(R.string.update_required_text)
                    val notificationManager = context.getSystemService(NotificationManager::class.java)
                    notificationManager.notify(
                        NOTIFICATION_ID_REQUIRED,
                        Notification.Builder(context, CHANNEL_ID)
                            .setSmallIcon(R.drawable.logo_mark)
                            .setContentTitle(notificationContext.getString(R.string.update_required_title))
                            .setContentText(text)
                            .setStyle(Notification.BigTextStyle().bigText(text))
                            .setContentIntent(pending)
                            .setAutoCancel(true)
                            .build(),
                    )
                    notifyPrefs.edit().putString("notified_minimum", minimum).apply()
                }
            } else if (newer(latest) && notifyPrefs.getString("notified_latest", null) != latest) {
                // The title string takes latest as its format argument.
                val text = i.message ?: notificationContext.getString(R.string.update_available_text)
                val notificationManager = context.getSystemService(NotificationManager::class.java)
                notificationManager.notify(
                    NOTIFICATION_ID,
                    Notification.Builder(context, CHANNEL_ID)
                        .setSmallIcon(R.drawable.logo_mark)
                        .setContentTitle(notificationContext.getString(R.string.update_available_title, latest))
                        .setContentText(text)
                        .setStyle(Notification.BigTextStyle().bigText(text))
                        .setContentIntent(pending)
                        .setAutoCancel(true)
                        .build(),
                )
                notifyPrefs.edit().putString("notified_latest", latest).apply()
            }
            newer(i.minimum)
            onChange?.invoke()
        }
    }

    // Update notifications are always posted in English.
    fun localized(context: Context): Context {
        // A copy is changed so the caller's own resources keep their locale.
        val configuration = android.content.res.Configuration(context.resources.configuration)
        configuration.setLocale(java.util.Locale.forLanguageTag("en"))
        return context.createConfigurationContext(configuration)
    }

    fun downloadIntent(context: Context, info: Info): Intent {
        // Only an https url from the response is used; any other value, or none, falls back to
        // DOWNLOAD_URL.
        val url = info.url?.takeIf { it.startsWith("https://") } ?: DOWNLOAD_URL
        // FLAG_ACTIVITY_NEW_TASK lets the intent be started from a context that is not an
        // activity.
        return Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    /**
     * A field is null when the response lacks it, has it blank, or has the text null.
     */
    data class Info(
        val latest: String?,
        val message: String?,
        val minimum: String?,
        val forceMessage: String?,
        val url: String?,
    )

    fun parse(json: JSONObject): Info {
        /**
         * Message fields are objects keyed by language, and only the en entry is read.
         */
        fun english(node: JSONObject?): String? = node?.optString("en")?.takeIf { it.isNotBlank() && it != "null" }
        fun value(name: String): String? = json.optString(name).takeIf { it.isNotBlank() && it != "null" }
        return Info(
            latest = value("latest"),
            message = english(json.optJSONObject("message")),
            minimum = value("minimum"),
            forceMessage = english(json.optJSONObject("force_message")),
            url = value("url"),
        )
    }

    fun parts(version: String): List<Int>? {
        // Accepts one to four dot-separated numbers after trimming: "1.2.42" gives [1, 2, 42],
        // while "1.2-beta" or five fields give null.
        val text = version.trim().takeIf { it.matches(Regex("""\d+(\.\d+){0,3}""")) } ?: return null
        return text.split('.').map { it.toInt() }
    }

    fun newer(candidate: String?): Boolean {
        if (candidate == null) return false
        val left = parts(candidate) ?: return false
        val right = parts(VERSION) ?: return false
        // Missing fields count as zero, so 1.2 equals 1.2.0; the first differing field decides,
        // e.g. 1.3 against 1.2.42 compares 3 with 2 and returns true.
        val size = maxOf(left.size, right.size)
        for (i in 0 until size) {
            val a = left.getOrElse(i) { 0 }
            val b = right.getOrElse(i) { 0 }
            if (a != b) return a > b
        }
        // Equal versions are not newer.
        return false
    }
}
