/*
 * Sorts keys ascending by the "time" of their object in json; a missing entry or time counts as 0
 * and sorts first. Both branches compare the same way.
 */
package app.zenvavan.android.ai

import org.json.JSONObject

class AiStoreTookCallComparator(private val classId: Int, private val json: JSONObject) : Comparator<String> {

    override fun compare(a: String, b: String): Int {
        return when (classId) {
            0 -> {
                return compareValues(json.optJSONObject(a)?.optLong("time") ?: 0L,
                    json.optJSONObject(b)?.optLong("time") ?: 0L)
            }
            else -> {
                return compareValues(json.optJSONObject(a)?.optLong("time") ?: 0L,
                    json.optJSONObject(b)?.optLong("time") ?: 0L)
            }
        }
    }
}
