/*
 * Checks its argument's type by classId: 0 needs a Number, turned into a Long, and 1 to 3 need a
 * String. A wrong type or null throws, and the result is always null.
 */
package app.zenvavan.android.dashboard

@Suppress("UNUSED_PARAMETER")
class DashStatsLambda(private val classId: Int) : (Any?) -> Any? {
    companion object {
        val INSTANCE = DashStatsLambda(0)
        val INSTANCE1 = DashStatsLambda(1)
        val INSTANCE2 = DashStatsLambda(2)
        val INSTANCE3 = DashStatsLambda(3)
    }

    override fun invoke(p1: Any?): Any? {
        when(classId) {
            0 ->  (p1 as Number).toLong()
            1 ->  p1 as String
            2 ->  p1 as String
            else ->  p1 as String
        }
        return null
    }
}
