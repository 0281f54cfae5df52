/*
 * Gives the dashboard access to service data: the service itself, the AI store, customers paired
 * with business statuses, device labels, contact names, the manager check and logging, each
 * delegating straight to BridgeService.
 */
package app.zenvavan.android

import app.zenvavan.android.ai.AiStore
import app.zenvavan.android.dashboard.Dashboard
import app.zenvavan.android.global.R

class BridgeServiceDashHost(override val service: BridgeService) : Dashboard.Host {
    override fun aiStore(): AiStore = service.aiStore

    override fun customers(): Pair<List<Customers.Entry>, List<String>> =
        service.customers.list(null, 0L, 100000) to service.aiStore.biz.statuses

    /**
     * Ids starting with main resolve through the registered devices and give null when unknown;
     * phone, voicemail and ai get localized labels; any other id gives null.
     */
    override fun deviceName(id: String): String? = when {
        id.startsWith("main") -> service.devices[id]?.displayName
        id == "phone" -> service.getString(R.string.dash_device_phone)
        id == "voicemail" -> service.getString(R.string.dash_device_voicemail)
        id == "ai" -> service.getString(R.string.dash_device_ai)
        else -> null
    }

    override fun names(numbers: List<String>): Map<String, String> {
        val source = service.names ?: return emptyMap()
        // A number whose lookup throws or returns null is dropped from the map rather than failing
        // the whole call.
        return numbers.mapNotNull { number ->
            runCatching { source.lookup(number) }
                .getOrNull()
                ?.let { number to it }
        }.toMap()
    }

    override fun isManager(device: String): Boolean =
        service.devices.isManager(device, service.plan)

    override fun log(line: String) {
        BridgeService.log(line)
    }
}
