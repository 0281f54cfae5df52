/*
 * Builds the proxy screen's lazy list from one ProxyView snapshot. A title is always added first.
 * Nothing more follows while chartOpen is false, and a loading text follows when the view is null.
 * Otherwise the rows depend on the view's allowed, wanted and running flags, its socksOn flag, its
 * failedPorts and its hosts. The shared MutableState objects are read here or passed into the
 * rows, so the builder must run again to reflect new values.
 */
package app.zenvavan.android.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import app.zenvavan.android.client.IosColors
import kotlin.collections.firstOrNull

/** Builds the items of the proxy screen's LazyColumn. */
internal class ProxyItems(
    private val p: ProxyView?,
    private val chartOpen: MutableState<Boolean>,
    private val onShareQr: () -> Unit,
    private val c: IosColors,
    private val proxyPage: MutableIntState,
    private val context: Context,
    private val resetConfirm: MutableState<Boolean>,
    private val devOptsHelp: MutableState<Boolean>,
) : Function1<LazyListScope, Unit> {
    override fun invoke(LazyColumn: LazyListScope) {
        LazyColumn.item { ProxyTitle() }
        val proxy = p
        when {
            // The chartOpen check comes first, so a closed chart shows only the title even when a
            // proxy view exists.
            !chartOpen.value -> Unit
            proxy == null -> LazyColumn.item { ProxyLoadingText() }
            else -> {
                val built = proxy.allowed
                val wanted = proxy.wanted
                LazyColumn.item {
                    ProxyRow(proxy, onShareQr, c, proxyPage)
                }

                // The group and per-port alarm rows need both wanted and allowed; an empty
                // failedPorts list adds no alarms.
                if (wanted && built) {
                    LazyColumn.item {
                        ProxyGroup(proxy)
                    }
                    proxy.failedPorts.forEach { host ->
                        val t = host.toInt()
                        LazyColumn.item {
                            ProxyAlarm(t, c)
                        }
                    }
                }

                if (proxy.running) {
                    LazyColumn.item { ProxyForm() }
                    LazyColumn.item { SocketKindRow(context, proxy) }
                    LazyColumn.item {
                        ProxyCell()
                    }
                    // With an empty hosts list firstOrNull gives null, so the SOCKS host form is
                    // skipped even when socksOn is true.
                    val host = proxy.hosts.firstOrNull()
                    if (proxy.socksOn && host !== null) {
                        LazyColumn.item {
                            ProxyForm(host, proxy, c)
                        }
                    }
                    LazyColumn.item { ProxyDescription() }
                    LazyColumn.item { ProxyGroup(proxy) }
                    LazyColumn.item { ProxyForm() }
                    LazyColumn.item {
                        ProxyCell(proxy, c)
                    }
                } else if (wanted && built) {
                    LazyColumn.item { ProxyEtiquette() }
                }

                // These four items are appended for every non-null view once the chart is open,
                // whatever the flags are.
                LazyColumn.item { WriteName() }
                LazyColumn.item {
                    ProxyGroup(proxy, proxyPage, resetConfirm, devOptsHelp)
                }
                LazyColumn.item { SaveItem() }
                LazyColumn.item {
                    ProxyForm(c)
                }
            }
        }
    }
}
