/*
 * Handles a value reported from the proxy screen, branching on the fixed switchId. Ids 0 and 1
 * cast the value to a list of ports, close the chart, and copy that list into socksPorts or
 * httpPorts respectively. Any other id treats the value as a Boolean toggle.
 */
package app.zenvavan.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Ids 0 and 1 apply a chosen list of ports; any other id handles the on/off toggle.
 */
internal class ProxyScreenCallback(
    private val chartOpen: MutableState<Boolean>,
    private val proxyPage: MutableIntState,
    private val switchId: Int,
) : Function1<Any?, Unit> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(value: Any?) {
        when (switchId) {
            0 -> {
                val ports = value as List<Int>
                chartOpen.value = false
                proxyPage.ProxyScreenChange { it.copy(socksPorts = ports) }
            }
            1 -> {
                val ports = value as List<Int>
                chartOpen.value = false
                proxyPage.ProxyScreenChange { it.copy(httpPorts = ports) }
            }
            else -> {
                // True only opens the chart. False only copies wanted = false and leaves chartOpen
                // unchanged.
                if (value as Boolean) {
                    chartOpen.value = true
                } else {
                    proxyPage.ProxyScreenChange { it.copy(wanted = false) }
                }
            }
        }
    }
}
