/*
 * Turns one input into one value, with classId choosing the conversion and the held JSONObject as
 * the lookup table. String keys become a kept summary, a score test or a number-and-count pair.
 * JSONObject rows become lists of display cells, with the name looked up in the held JSON through
 * Dashboard.nameIn and times formatted by Dashboard.time.
 */
package app.zenvavan.android.ai

import app.zenvavan.android.dashboard.Dashboard

import org.json.JSONObject

class AiStoreJsonMapper(private val classId: Int, private val json: org.json.JSONObject) : (Any?) -> Any? {
    /**
     * The dashboard argument is not kept; only classId and json are stored.
     */
    constructor(dashboard: Dashboard, json: JSONObject, classId: Int) : this(classId, json)

    override fun invoke(obj: Any?): Any? {
        return when (classId) {
            // A key with no object entry gives null rather than a summary.
            0 -> json.optJSONObject(obj as String)?.let {
                app.zenvavan.android.ai.AiKeptSummary(it.optLong("time"), it.optString("address"), it.optString("text"))
            }
            1 -> {
                // Elvis binds tighter than >=, so a missing entry counts as 0.0 and gives false; a
                // missing "s" gives NaN from optDouble, which also compares false; s = 3.0 gives
                // true.
                json.optJSONObject(obj as String)?.optDouble("s") ?: 0.0 >= 3.0
            }
            2 -> {
                val s = obj as String
                // A non-numeric key gives null; key "42" with {"42": 5} gives 42 to 5, and an
                // absent value gives 0.
                s.toIntOrNull()?.let { it to json.optInt(s) }
            }
            3 -> {
                val o = obj as org.json.JSONObject
                val nm = o.optString("number")
                listOf(o.optString("number"), Dashboard.nameIn(nm, json), Dashboard.time(o.optLong("time")), o.optInt("count"))
            }
            4 -> {
                val o = obj as org.json.JSONObject
                val nm = o.optString("number")
                listOf(o.optString("number"), Dashboard.nameIn(nm, json), o.optInt("calls"),
                    o.optLong("talk_s") / 60)
            }
            5 -> {
                val o = obj as org.json.JSONObject
                val nm = o.optString("number")
                listOf(o.optString("number"), Dashboard.nameIn(nm, json), Dashboard.time(o.optLong("since")))
            }
            6 -> {
                val o = obj as org.json.JSONObject
                val nm = o.optString("number")
                listOf(Dashboard.time(o.optLong("time")), o.optString("number"), Dashboard.nameIn(nm, json),
                    o.optInt("score"), o.optString("device_name"))
            }
            else -> {
                val o = obj as org.json.JSONObject
                val nm = o.optString("address")
                listOf(Dashboard.time(o.optLong("time")), o.optString("address"), Dashboard.nameIn(nm, json),
                    o.optString("device_name"), o.optInt("seconds"), o.optString("text"))
            }
        }
    }
}
