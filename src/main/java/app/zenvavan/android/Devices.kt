/*
 * Keeps a registry of paired devices in memory and mirrors it to one JSON string through the load
 * and save callbacks. The constructor parses the stored JSON once and upgrades older records that
 * lack a kind, a peer id or a permission version. After that, callers change Device fields
 * directly and call persist, which rewrites the whole registry. Most methods are synchronized on
 * the instance, but persist and twinsOf are not. Permission checks only restrict anything under an
 * enterprise plan.
 */
package app.zenvavan.android

import androidx.tracing.Trace
import org.json.JSONArray
import org.json.JSONObject
import java.security.SecureRandom

/**
 * Реестр устройств: статусы, ключи и разрешения. Хранится одним JSON,
 * который читается через load и пишется через [save].
 */
class Devices(
    load: () -> String?,
    private val save: (String) -> Unit,
) {
    val now: () -> Long = System::currentTimeMillis
    val random = SecureRandom()
    val byId = LinkedHashMap<String, Device>()
    var nextPeer = 1

    /**
     * The whole parse sits in one runCatching, so an error in the middle of the array keeps the
     * records read so far and drops the rest.
     */
    init {
        // битый или пустой реестр не должен ронять старт
        runCatching {
            val j = JSONObject(load() ?: "{}")
            // The counter is read before the devices so that records without a peer continue from
            // it: with next = 3, two such records get p3 and p4, and nextPeer ends at 5.
            nextPeer = j.optInt("next", 1)
            val arr = j.optJSONArray("devices") ?: JSONArray()
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                val id = o.getString("id")
                val wire = o.optString("kind")
                // An unrecognised kind string also falls back to WINDOWS, not just a missing one.
                val kind = Kind.entries.firstOrNull { it.wire == wire }
                    ?: Kind.WINDOWS          // старые записи без kind — значит с компьютера
                // старые записи без peer — номер выдаем тут
                val pid = o.optString("peer").ifEmpty { "p${nextPeer++}" }
                byId[id] = Device(id, kind, pid).also {
                    it.name = o.optString("name")
                    it.alias = o.optString("alias").ifEmpty { null }
                    it.firstSeen = o.optLong("first")
                    it.lastSeen = o.optLong("last")
                    // runCatching: чужой/битый статус в кэше не должен ронять старт
                    it.status = runCatching { Status.valueOf(o.optString("status")) }
                        .getOrDefault(Status.ACTIVE)
                    it.key = o.optString("key").ifEmpty { null }
                    it.keyOk = o.optBoolean("keyOk")
                    // null = действуют дефолты; [] = все выключены
                    val pj = o.optJSONArray("perms")
                    it.perms = pj?.let { a -> (0 until a.length()).map(a::getString).toMutableSet() }
                    // записи до permsV 2 не знали категорий из [ADDED_ON] — включаем их
                    if (o.optInt("permsV", 1) < 2) it.perms?.addAll(ADDED_ON)
                    it.manager = o.optBoolean("manager")
                    // менеджеру включаем категории, которых не было в [PERMISSIONS]
                    // на момент записи
                    val all = o.optJSONArray("permsAll")
                        ?.let { a -> (0 until a.length()).map(a::getString).toSet() }
                    // This only applies when perms is not null. For example, if permsAll stored 20
                    // names and PERMISSIONS now has 21, the one new name is switched on for a
                    // manager.
                    if (it.manager && all != null) it.perms?.addAll(PERMISSIONS.filter { p -> p !in all })
                    it.intercom = o.optBoolean("intercom")
                    it.gcall = o.optBoolean("gcall")
                    it.aiPlain = o.optBoolean("aiPlain")
                    it.removedUnder = o.optString("removedUnder").ifEmpty { null }
                    it.hw = o.optString("hw").ifEmpty { null }
                    // нет поля — действует дефолт, см. [aiPerHour]
                    it.aiPerHour = if (o.has("aiHour")) o.optInt("aiHour") else null
                }
            }
        }
    }

    /**
     * Fields are mutable and set by callers, and nothing is saved until persist runs.
     */
    class Device(
        val id: String,
        val kind: Kind,
        val peerId: String,
    ) {
        var name = ""
        var alias: String? = null
        var firstSeen = 0L
        var lastSeen = 0L
        var status = Status.ACTIVE
        var key: String? = null
        var keyOk = false
        var intercom = false
        var gcall = false
        var aiPlain = false
        var hw: String? = null
        var removedUnder: String? = null
        /** Потолок ИИ-запросов в час. null = действует дефолт 30. */
        var aiPerHour: Int? = null
        var manager = false
        /** Включенные категории из [PERMISSIONS]. null = действуют [DEFAULT_ON]. */
        var perms: MutableSet<String>? = null

        /** Алиас, иначе имя, иначе подпись вида устройства. */
        val displayName: String
            get() = alias?.takeIf { !it.isBlank() } ?: name.ifBlank { kind.label }
    }

    enum class Status { ACTIVE, REPLACED, REMOVED }

    /** A device's kind: [wire] as hellos and the registry write it, [label] as texts name it. */
    enum class Kind(val wire: String, val label: String) {
        IOS("ios", "iPhone"),
        ANDROID("android", "Android phone"),
        WINDOWS("windows", "Windows computer");

        companion object {
            /** The kind a hello's platform names; an unknown platform counts as an iPhone, as a hello without one does. */
            fun of(platform: String): Kind = entries.firstOrNull { it.wire == platform } ?: IOS
        }
    }

    /** Тариф: [enterprise] при ненулевом лимите. */
    data class Plan(val limit: Int) {
        val enterprise: Boolean
            get() = limit > 0

        companion object {
            val REGULAR = Plan(0)
        }
    }

    sealed class Admission {
        class In(val device: Device, val evicted: ArrayList<Device>, val merged: ArrayList<Device>) : Admission()
        class Out(val code: String, val message: String) : Admission()
    }

    sealed class Secret {
        object Shared : Secret()
        class Own(val key: String) : Secret()
        class Refused(val code: String?, val message: String) : Secret()
    }

    class Removal(val newSharedKey: Boolean, val stillShared: ArrayList<Device>, val backByPairing: Boolean)

    /**
     * Returns 30 for a null id, an unknown id, or a device without its own limit.
     */
    @Synchronized fun aiPerHour(id: String?): Int =
        id?.let { byId[it]?.aiPerHour } ?: 30

    @Synchronized fun all(): List<Device> = byId.values.toList()

    /** Вне enterprise разрешено все. */
    @Synchronized fun allowed(id: String?, perm: String, plan: Plan): Boolean {
        if (!plan.enterprise) return true
        // An unknown id and a device with null perms both use DEFAULT_ON, so an empty set is the
        // only way to deny everything.
        return (id?.let { byId[it] }?.perms ?: DEFAULT_ON).contains(perm)
    }

    /**
     * REPLACED devices still match here. If several match, the first in insertion order wins.
     */
    @Synchronized fun byPeer(peerId: String): Device? =
        byId.values.firstOrNull { it.peerId == peerId && it.status != Status.REMOVED }

    /** Удаленное устройство возвращается, если пришло с ключом другого отпечатка, чем при удалении. */
    @Synchronized fun comesBackByPairing(id: String?, key: String): Boolean {
        // Only REMOVED devices that recorded removedUnder can qualify. Any other device returns
        // false.
        val device = id?.let { byId[it] }?.takeIf { it.status == Status.REMOVED } ?: return false
        val removedUnder = device.removedUnder ?: return false
        return Trace.keyTag(key) != removedUnder
    }

    /** Забывает удаленный компьютер, чтобы его можно было добавить заново. */
    @Synchronized fun computerScanned(id: String): Boolean {
        val device = byId[id]
            ?.takeIf { it.status == Status.REMOVED && it.kind == Kind.WINDOWS }
            ?: return false
        // Removing the record and persisting straight away keeps it from coming back on the next
        // load.
        byId.remove(device.id)
        persist()
        return true
    }

    @Synchronized operator fun get(id: String): Device? = byId[id]

    @Synchronized fun isManager(id: String?, plan: Plan): Boolean {
        if (!plan.enterprise) return false
        val device = id?.let { byId[it] } ?: return false
        // Under an enterprise plan, a removed device loses manager rights even if its flag is
        // still set.
        return device.manager && device.status != Status.REMOVED
    }

    /**
     * Not synchronized itself; the synchronized callers shown here hold the lock while it runs.
     * Alias and key are written as empty strings, which load turns back into null through ifEmpty.
     * Boolean flags are written only when true, because optBoolean reads a missing key as false.
     */
    fun persist() {
        val arr = JSONArray()
        for (d in byId.values) {
            val o = JSONObject().put("id", d.id).put("kind", d.kind.wire)
                .put("peer", d.peerId).put("name", d.name)
                .put("alias", d.alias ?: "").put("first", d.firstSeen)
                .put("last", d.lastSeen).put("status", d.status.name)
                .put("key", d.key ?: "").put("keyOk", d.keyOk).put("intercom", d.intercom)
            if (d.gcall) o.put("gcall", true)
            if (d.aiPlain) o.put("aiPlain", true)
            d.removedUnder?.let { o.put("removedUnder", it) }
            d.hw?.let { o.put("hw", it) }
            d.aiPerHour?.let { o.put("aiHour", it) }
            if (d.manager) o.put("manager", true)
            d.perms?.let {
                // Writing permsV 2 and the current PERMISSIONS list means the next load neither
                // re-adds ADDED_ON nor treats today's categories as new for managers.
                o.put("perms", JSONArray(it.sorted())).put("permsV", 2)
                    .put("permsAll", JSONArray(PERMISSIONS))
            }
            arr.put(o)
        }
        save(JSONObject().put("next", nextPeer).put("devices", arr).toString())
    }

    /** Отмечает активность; на диск пишет не чаще раза в минуту. */
    @Synchronized fun seen(id: String?) {
        val device = id?.let { byId[it] } ?: return
        val t = now()
        // For example, with lastSeen at 0 the first call persists. A call 30 seconds later changes
        // lastSeen only in memory, and that value reaches disk only with a later persist.
        val changed = t - device.lastSeen > 60000L
        device.lastSeen = t
        if (changed) persist()
    }

    /** Живые устройства того же вида с тем же hw, а у компьютеров без hw — с тем же именем. */
    fun twinsOf(id: String?, kind: Kind, name: String, hw: String): ArrayList<Device> =
        byId.values.filterTo(ArrayList()) {
            it.id != id && it.kind == kind && it.status != Status.REMOVED &&
                (!hw.isBlank() && it.hw == hw ||
                    kind == Kind.WINDOWS && it.hw == null && !name.isBlank() && it.name == name)
        }

    companion object {
        /**
         * The order of this list does not matter to the checks, but the whole list is stored as
         * permsAll so later loads can find categories added since.
         */
        val PERMISSIONS = listOf(
            "calls", "dial", "number", "colleagues", "transfer", "sms_read", "sms_send", "sms_delete",
            "contacts", "contacts_edit", "calllog", "ussd", "files", "find", "filters", "status",
            "intercom", "ai_use", "ai_settings", "ai_bulk", "ai_reports",
        )
        /**
         * Used when a device has no perms of its own. Categories such as sms_delete, files and the
         * ai ones are therefore off by default under enterprise.
         */
        val DEFAULT_ON = setOf(
            "calls", "dial", "number", "colleagues", "transfer", "sms_read", "sms_send",
            "contacts", "calllog", "status", "intercom",
        )
        /**
         * Categories in this set are switched on again in perms for records saved before permsV 2.
         */
        val ADDED_ON = setOf("intercom")

        /** The device dialog's busy state while it asks whether to revoke the device. */
        const val ACT_REVOKE = "revoke"
    }
}
