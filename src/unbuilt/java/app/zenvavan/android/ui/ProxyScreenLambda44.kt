/*
 * Writes a new value into the shared Int state, or sends a Boolean through ProxyScreen$change. The
 * type of value must match classId, or the cast throws.
 */
package app.zenvavan.android.ui

import androidx.compose.runtime.ParcelableSnapshotMutableIntState

import app.zenvavan.android.BridgeServiceLambda130

import kotlin.math.roundToInt

// classId 2 and above snap slider values to steps of 5 and 10.
class ProxyScreenLambda44(
    val state: ParcelableSnapshotMutableIntState,
    val classId: Int,
) : Function1<Any, Unit> {
    override fun invoke(value: Any) {
        when (classId) {
            0 -> `ProxyScreen$change`(state, BridgeServiceLambda130(3, value as Boolean))
            1 -> state.intValue = value as Int
            // Rounding uses roundToInt, so 23.0 becomes 25 here and 20 in the next branch, and
            // 12.5 becomes 15.
            2 -> state.intValue = ((value as Float) / 5).roundToInt() * 5
            else -> state.intValue = ((value as Float) / 10).roundToInt() * 10
        }
    }

}
