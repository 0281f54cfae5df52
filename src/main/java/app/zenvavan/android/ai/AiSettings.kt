/*
 * An immutable value holding the AI feature's switches, chosen service and model, daily counts,
 * limits and acceptance flags.
 */
package app.zenvavan.android.ai

/**
 * Only perDay (0), perHour (30), classifyPerDay (200) and services have defaults; services lists
 * every AiService.ALL entry by id, name and wallet.
 */
data class AiSettings(
    val enabled: Boolean,
    val accepted: Boolean,
    val service: String,
    val model: String,
    val hasKey: Boolean,
    val today: Int,
    val perDay: Int = 0,
    val perHour: Int = 30,
    val classify: Boolean,
    val classifiedToday: Int,
    val classifyPerDay: Int = 200,
    val classifyAccepted: Boolean,
    val relay: Boolean,
    val relayAccepted: Boolean,
    val backup: String?,
    val backupOptions: List<AiDevice>,
    val versions: List<Long>,
    val biz: AiBiz,
    val autoAccepted: Boolean,
    val nightlyAccepted: Boolean,
    val autoToday: Int,
    val secretaryAccepted: Boolean,
    val recordToday: Int,
    val recordAllAccepted: Boolean,
    val models: List<AiModel>,
    val services: List<AiServiceInfo> = AiService.ALL.map { AiServiceInfo(it.id, it.name, it.wallet) },
    val wallet: Boolean,
    val walletAccepted: Boolean,
    val walletInfo: AiWalletInfo?,
)
