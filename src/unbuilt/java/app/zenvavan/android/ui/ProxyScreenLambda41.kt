/*
 * Handles a switch change by sending a BridgeServiceLambda130, built from a small code and the new
 * Boolean, through ProxyScreen$change together with the shared Int state. classId chooses the code
 * and whether the current ProxyView is checked first.
 */
package app.zenvavan.android.ui

import androidx.compose.runtime.ParcelableSnapshotMutableIntState

import app.zenvavan.android.BridgeServiceLambda130

// Switch handlers: classId 0 toggles SOCKS, 1 toggles HTTP; switching one off only
// applies while it is still on.
class ProxyScreenLambda41(
    val view: ProxyView,
    val state: ParcelableSnapshotMutableIntState,
    val classId: Int,
) : Function1<Boolean, Unit> {

    /**
     * This constructor always sets classId to 2 and does not store action.
     */
    constructor(
        view: ProxyView,
        action: () -> Unit,
        state: ParcelableSnapshotMutableIntState,
    ) : this(view, state, 2)

    override fun invoke(enabled: Boolean) {
        when (classId) {
            0 -> {
                // Turning the switch on always goes through. Turning it off goes through only when
                // view.socksOn is true, so enabled false with socksOn false sends nothing.
                if (enabled || view.socksOn) {
                    `ProxyScreen$change`(
                        state,
                        BridgeServiceLambda130(
                            5,
                            enabled,
                        ),
                    )
                }
            }
            1 -> {
                // Same rule as SOCKS, but checked against view.httpOn.
                if (enabled || view.httpOn) {
                    `ProxyScreen$change`(
                        state,
                        BridgeServiceLambda130(
                            4,
                            enabled,
                        ),
                    )
                }
            }
            else -> {
                // Here the value is sent without looking at the current ProxyView.
                `ProxyScreen$change`(state, BridgeServiceLambda130(2, enabled))
            }
        }
    }

}
