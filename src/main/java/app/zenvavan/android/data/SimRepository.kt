/*
 * Keeps a snapshot of the device's active SIM subscriptions and exposes it as a JSON message, a
 * dual-SIM flag and lookups between slot, subscription id and phone account. refresh rebuilds the
 * snapshot from SubscriptionManager. The listener calls refresh and fires onChange only when the
 * rebuilt list differs. Until refresh first runs, sims is empty, so every lookup returns null or
 * empty.
 */
package app.zenvavan.android.data

import android.os.Build
import android.telecom.TelecomManager
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.util.Log
import app.zenvavan.android.BridgeService
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.Executors

class SimRepository(
    service: BridgeService,
    val onChange: () -> Unit,
) {
    val subscriptions =
        service.getSystemService(SubscriptionManager::class.java)
    val telecom = service.getSystemService(TelecomManager::class.java)
    val telephony = service.getSystemService(TelephonyManager::class.java)
    val executor = Executors.newSingleThreadExecutor()

    data class Sim(
        val slot: Int,
        val subId: Int,
        val name: String,
        val carrier: String,
        val number: String,
    )

    /**
     * refresh only ever replaces the whole list and never mutates it, so a reader sees either the
     * old snapshot or the new one.
     */
    @Volatile
    var sims: List<Sim> = emptyList()

    val dual get() = sims.size > 1

    val listener =
        object : SubscriptionManager.OnSubscriptionsChangedListener() {
            override fun onSubscriptionsChanged() {
                // Sim is a data class, so != compares contents and a callback that brings no real
                // change does not fire onChange.
                val old = sims
                refresh()
                if (sims != old) onChange()
            }
        }

    fun json(): JSONObject =
        JSONObject().put("t", "sims").put(
            "sims",
            JSONArray(
                sims.map {
                    JSONObject()
                        .put("slot", it.slot)
                        .put("name", it.name)
                        .put("carrier", it.carrier)
                        .put("number", it.number)
                }
            ),
        )

    /** Phone account id -> physical SIM slot. */
    fun slotsByAccountId(): Map<String, Int> =
        runCatching {
            // Accounts whose subscription id has no entry in sims are dropped, and any exception
            // yields an empty map.
            telecom.callCapablePhoneAccounts
                .mapNotNull { handle ->
                    val slot = slotOfSub(telephony.getSubscriptionId(handle)) ?: return@mapNotNull null
                    handle.id to slot
                }
                .toMap()
        }.getOrDefault(emptyMap())

    /**
     * Returns the first match, or null for an unknown id.
     */
    fun slotOfSub(subId: Int): Int? = sims.firstOrNull { it.subId == subId }?.slot

    fun subOfSlot(slot: Int): Int? = sims.firstOrNull { it.slot == slot }?.subId

    fun refresh() {
        sims =
            runCatching {
                // Sorting by slot makes the JSON follow physical order, so slots reported as 1, 0
                // come out as 0, 1.
                subscriptions.activeSubscriptionInfoList.orEmpty()
                    .sortedBy { it.simSlotIndex }
                    .map { info ->
                        Sim(
                            slot = info.simSlotIndex,
                            subId = info.subscriptionId,
                            name = info.displayName?.toString().orEmpty(),
                            carrier = info.carrierName?.toString().orEmpty(),
                            number =
                                runCatching {
                                    // From API 33, getPhoneNumber replaces the deprecated
                                    // SubscriptionInfo.number, and a failure or null becomes an
                                    // empty string.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                        subscriptions.getPhoneNumber(info.subscriptionId)
                                    } else {
                                        @Suppress("DEPRECATION") info.number
                                    }
                                }.getOrNull().orEmpty(),
                        )
                    }
            }.getOrElse {
                // On failure the list is cleared rather than left stale, so lookups return
                // nothing.
                Log.w("Zenvavan", "SIM list failed: $it")
                emptyList()
            }
    }
}
