/*
 * Mode 0 maps an index to that array entry's name, or to an empty string; other modes turn a JSON
 * row into five columns, with status looked up in the array.
 */
package app.zenvavan.android

import org.json.JSONArray
import org.json.JSONObject

class BridgeServiceLambda182(val array: JSONArray?, val classId: Int) : (Any?) -> Any? {
    override fun invoke(v: Any?): Any? = when (classId) {
        0 -> array!!.optJSONObject(v as Int)?.optString("name") ?: ""
        else -> (v as JSONObject).let { r -> listOf(r.optString("number"), r.optString("name"), array?.optString(r.optInt("status", -1)) ?: "", r.optInt("notes"), r.optString("last_note")) }
    }
}
