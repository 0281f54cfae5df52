/*
 * Serves as one Function1 for three different callbacks over a shared LinkedHashMap, and classId
 * picks the callback. Ids 0 and 1 take JSON records and fill the map under Filters.key of the
 * record's address. Id 0 stores the address itself, and id 1 stores an Acc that collects in and
 * out times. Any other id treats its argument as a key and reads back a stored Int. Callers must
 * pass the argument type their id expects, because each branch casts without checking.
 */
package app.zenvavan.android

import app.zenvavan.android.data.Filters
import org.json.JSONObject

// Shared map callback; classId picks which of the three callbacks runs.
internal class BridgeServiceLambda145(
    private val map: LinkedHashMap<String, Any>,
    private val classId: Int,
) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
        val unit = Unit
        when (classId) {
            0 -> {
                val jSONObject = p1 as JSONObject
                val optString = jSONObject.optString("address")
                // optString returns an empty string for a missing field, so an empty address
                // becomes null and the record is skipped.
                val address: String? = if (optString.length > 0) optString else null
                if (address != null) {
                    val companion = Filters.Companion
                    map.put(companion.key(address), address)
                    return unit
                }
                return unit
            }
            1 -> {
                val jSONObject2 = p1 as JSONObject
                val optString2 = jSONObject2.optString("address")
                if (optString2.length != 0) {
                    val companion2 = Filters.Companion
                    val key = companion2.key(optString2)
                    // The first record for a key creates the Acc, and later records with the same
                    // key reuse it, so duplicates add to one entry.
                    var acc = map.get(key)
                    if (acc == null) {
                        acc = BridgeService.Acc(optString2)
                        map.put(key, acc)
                    }
                    val acc2 = acc as BridgeService.Acc
                    // Only a box of exactly "in" goes to inT; any other value, including a missing
                    // one, goes to outT. A missing time is added as 0.
                    val arrayListOf = if (jSONObject2.optString("box") == "in") acc2.inT else acc2.outT
                    arrayListOf.add(jSONObject2.optLong("time"))
                    return unit
                }
                return unit
            }
            else -> {
                val str2 = p1 as String
                // A negative or absent value returns null, so callers only see counts of zero or
                // more.
                val num = map.get(str2) as Int?
                if (num != null && num >= 0) {
                    return num
                }
                return null
            }
        }
    }
}
