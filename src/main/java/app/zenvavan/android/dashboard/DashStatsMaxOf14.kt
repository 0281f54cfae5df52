/*
 * Returns the larger of two numbers, each turned into a Long first.
 */
package app.zenvavan.android.dashboard

object DashStatsMaxOf14 : (Any?, Any?) -> Any? {
    override operator fun invoke(p1: Any?, p2: Any?): Any? {
        return maxOf(((p1 as Number).toLong()), ((p2 as Number).toLong()))
    }
}
