package app.zenvavan.android.adb

import java.io.IOException

/** A connection failure tagged with the stage it happened in; the message is capped at 120 characters. */
class AdbConnectException(val stage: String, cause: IOException) :
    IOException(
        "at $stage: ${cause.javaClass.simpleName}${cause.message?.let { " $it" } ?: ""}"
            .take(120),
        cause
    )
