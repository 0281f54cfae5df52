/*
 * Finds each non-empty key's earliest call or SMS event in the activity database and returns the
 * keys whose first event lies in the half-open range from..to, mapped to that time.
 */
package app.zenvavan.android

internal class EventKeysInRange(
    private val service: BridgeService,
    private val from: Long,
    private val to: Long,
) : () -> Map<String, Long> {
    /**
     * rawQuery binds every argument as a string, so the CASTs make the range compare as integers;
     * a key first seen before from is left out even if it has later events inside the range.
     */
    override fun invoke(): Map<String, Long> =
        service.activityDb.readableDatabase.rawQuery(
            "SELECT nkey, MIN(time) AS first FROM ev " +
                "WHERE nkey != '' AND kind IN ('ring','dial','end','sms_in','sms_send') " +
                "GROUP BY nkey HAVING first >= CAST(? AS INTEGER) AND first < CAST(? AS INTEGER) " +
                "LIMIT ?",
            arrayOf(from.toString(), to.toString(), 100000.toString()),
        ).use { cursor ->
            val first = LinkedHashMap<String, Long>()
            while (cursor.moveToNext()) first[cursor.getString(0)] = cursor.getLong(1)
            first
        }
}
