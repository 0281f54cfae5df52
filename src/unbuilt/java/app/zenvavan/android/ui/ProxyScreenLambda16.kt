/*
 * Draws one lazy list row from a single ProxyView captured at construction, with classId choosing
 * the row. Each call either draws that row's composable or tells the composer to skip it.
 */
package app.zenvavan.android.ui

import androidx.compose.foundation.lazy.LazyItemScopeImpl
import androidx.compose.runtime.ComposerImpl

// Lazy list item: classId 0 shows the VPN line, any other value the traffic chart.
class ProxyScreenLambda16(
    val proxy: ProxyView,
    val classId: Int,
) : Function3<LazyItemScopeImpl, ComposerImpl, Int, Unit> {
    override fun invoke(scope: LazyItemScopeImpl, composer: ComposerImpl, changed: Int): Unit =
        when (classId) {
            0 ->
                if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
                    VpnLine(proxy.vpn, proxy.upstreamOn, composer, 0)
                } else {
                    composer.skipToGroupEnd()
                }
            else ->
                if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
                    // All five traffic figures come from the same ProxyView. They are read when
                    // this row composes, so they match one another.
                    ProxyTraffic(
                        proxy.samples,
                        proxy.peakDown,
                        proxy.peakUp,
                        proxy.totalDown,
                        proxy.totalUp,
                        composer,
                        0,
                    )
                } else {
                    composer.skipToGroupEnd()
                }
        }

}
