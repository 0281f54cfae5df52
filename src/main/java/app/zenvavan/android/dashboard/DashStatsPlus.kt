/*
 * Adds two numbers after cutting each to Int, and Int addition wraps on overflow.
 */
package app.zenvavan.android.dashboard

object DashStatsPlus : (Any?, Any?) -> Any? {
    override operator fun invoke(p1: Any?, p2: Any?): Any? {
        return (((p1 as Number).toInt()) + ((p2 as Number).toInt()))
    }
}
