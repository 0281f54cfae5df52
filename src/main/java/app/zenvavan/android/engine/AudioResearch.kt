/*
 * Gathers device, package, audio-policy, property and settings details by running shell commands
 * and scanning apk bytes, and returns them as one JSON object kept under a size cap. run drives
 * everything: it lists packages, picks matching apps, reads their dumpsys package lines and dex
 * strings, then filters audio_policy, getprop and settings output. Each step is wrapped so that a
 * failure only leaves its key out, and the result is trimmed by fit at the end. activeOutputs is a
 * pure parser over AudioFlinger dump lines, which outputsNow feeds with live command output. All
 * mutable state is local to a call; the regex and limit fields are read-only.
 */
package app.zenvavan.android.engine

import android.os.Build
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.util.regex.Pattern
import java.util.zip.ZipFile

/**
 * Read-only recon of Samsung call/audio routing, built from shell commands (package list, dumpsys,
 * getprop, settings) and apk string scans, and returned as one JSON object.
 */
object AudioResearch {

    /**
     * Matches names that start with one of the two prefixes and contain one of the listed
     * keywords, or that equal the single exact name; APP_RANK then orders these matches.
     */
    private val APPS = Regex("(?i)^(com\\.samsung|com\\.sec)\\..*(mdec|cmc|mdx|continuity|callfork|calltext|mcfs)|^com\\.microsoft\\.appmanager$")
    private val APP_RANK = listOf("mdec", "cmc", "callfork", "continuity", "mdx", "mcfs", "microsoft")
    private val INVENTORY = Regex("(?i)^(com\\.samsung|com\\.sec)\\..*(call|ims|cmc|mdec|tel|audio|voice|mdx|continuity)")
    /**
     * Ranking tiers for harvested strings: the first matching regex gives the tier, and strings
     * matching none sort after all tiers.
     */
    private val AUDIO_RANK = listOf(
        Regex("(?i)voice_?tx|telephony_?tx|out_telephony|incall_?music|uplink|tx_?mix|call_?fork|remote_?submix"),
        Regex("(?i)setparameters|getparameters|semaudio|sem_audio|audio_policy|audiopolicy|audio_device|usage_call|call_assistant"),
        Regex("(?i)mdec_|dual_?call|virtual_?call|call_?audio|voip_?|g_call|l_call|pcm_?mix"),
    )
    /**
     * Rejects strings that come from common library package paths, so they cannot fill the
     * candidate set.
     */
    private val NOISE = Regex("(?i)javax/inject|dagger|Ljavax|kotlinx|androidx|com/google/|okhttp|retrofit")
    private val DEX = Regex("classes\\d*\\.dex")
    private val VERSION = Regex("versionName=")
    private val PERMISSION = Regex("(?i)audio|capture|telephony|phone|call|mdec|sem.*permission|samsung.*permission")
    private val AUDIO = Regex("(?i)setparameters|getparameters|incall|voice_?tx|voicetx|uplink|telephony_?tx|tx_?mix|call_?fork|forking|remote_?submix|audio_device|out_telephony|usage_call|call_assistant|semaudio|sem_audio|audiopolicy|audio_policy|mdec_|dual_?call|pcm_?mix|speech|audio_?mixer|voip_?|g_call|l_call|virtual_?call|call_?audio")
    private val POLICY_RANK = listOf(
        Regex("(?i)telephony tx|out_telephony|incall|voice_tx|uplink"),
        Regex("(?i)output_flag|available (output|input) devices|phone state|remote_submix"),
    )
    private val POLICY = Regex("(?i)telephony|incall|voice|voip|uplink|_tx|tx_|mix|output_flag|available (output|input) devices|remote_submix|phone state|bus|virtual")
    private val PERSONAL = Regex("(?i)packageName|uid=|pid=")
    private val PROP = Regex("(?i)audio|voice|incall|mdec|speech|vendor\\.call")
    private val SETTING = Regex("(?i)mdec|call_?fork|continuity|cmc|call_?text|other_devices")
    /**
     * Recognizes thread headers, letters, spaces or hyphens followed by "thread 0x"; INPUT_THREAD
     * then tells capture threads apart from playback ones.
     */
    private val ANY_THREAD = Regex("^[A-Za-z -]*thread 0x", RegexOption.IGNORE_CASE)
    private val INPUT_THREAD = Regex("^(Input|Record|MmapCapture)", RegexOption.IGNORE_CASE)
    private val HISTORY = Regex("^\\d\\d-\\d\\d \\d")
    /**
     * For "3 Tracks of which 1 are active", group 1 captures "1".
     */
    private val ACTIVE_TRACKS = Regex("Tracks? of which (\\d+) (are|is) active")
    private val OUTPUT_FIELDS = Regex("^(Output devices?|Sample rate|AudioStreamOut|Flags|HAL format|Channel count):", RegexOption.IGNORE_CASE)

    private const val MAX_CANDIDATES = 600
    private const val MAX_STRINGS = 70
    private const val MAX_PERMISSIONS = 25
    private const val MAX_POLICY = 90
    private const val MAX_PROPS = 40
    private const val MAX_SETTINGS = 20
    private const val MAX_OUTPUT_LINES = 40
    private const val MAX_APPS = 4
    private const val MAX_INVENTORY = 60
    private const val MAX_CHARS = 16_000
    // Apks larger than this are skipped by the dex-string scan.
    private const val MAX_APK_BYTES = 120L * 1024 * 1024

    /**
     * Returns the index of the first keyword the name contains. A name containing "cmc" gets 1,
     * and a name with no keyword gets 7 (the list size), so it sorts last.
     */
    private fun appRank(s: String): Int = APP_RANK.indexOfFirst { s.contains(it) }.let { if (it < 0) APP_RANK.size else it }

    /**
     * stderr is merged into stdout, so error text comes back as ordinary lines. All output is read
     * before waitFor, so the child cannot stall on a full pipe; the exit status is not checked.
     */
    private fun command(vararg args: String): List<String> {
        val process = ProcessBuilder(*args).redirectErrorStream(true).start()
        val lines = process.inputStream.bufferedReader().readLines()
        process.waitFor()
        return lines
    }

    /** Harvests printable audio-related strings from an apk's dex files, or from its vdex when it has none. */
    private fun dexStrings(apkPath: String): Pair<List<String>, String> {
        // A set, so a string repeated across dex files counts only once toward MAX_CANDIDATES.
        val found = mutableSetOf<String>()
        val apk = File(apkPath)
        // The size check happens before the zip is opened, so oversized apks are never read.
        if (apk.length() > MAX_APK_BYTES) return listOf("(apk too large to read: ${apk.length()} bytes)") to "skipped"
        var from = "none"
        ZipFile(apkPath).use { zip ->
            val dex = zip.entries().asSequence().filter { DEX.matches(it.name) }.toList()
            from = if (dex.isNotEmpty()) "dex x${dex.size}" else "none"
            for (entry in dex) {
                zip.getInputStream(entry).buffered().use { scan(it, found) }
                // Stops opening further dex entries once the cap is reached.
                if (found.size >= MAX_CANDIDATES) break
            }
        }
        // No dex in the apk: fall back to the first .vdex under the apk's oat directory.
        if (from == "none") {
            // maxDepth(2) reaches files one directory below oat, such as oat/<arch>/name.vdex.
            val vdex = apk.parentFile?.let { dir ->
                File(dir, "oat").walkTopDown().maxDepth(2).firstOrNull { it.name.endsWith(".vdex") }
            }
            if (vdex != null) {
                from = "vdex ${vdex.parentFile?.name}"
                FileInputStream(vdex).buffered().use { scan(it, found) }
            }
        }
        // sortedBy is stable, so strings within a tier keep their set order before the top
        // MAX_STRINGS are taken. The match count reported is the total before truncation.
        return found.sortedBy { s -> AUDIO_RANK.indexOfFirst { it.containsMatchIn(s) }.let { if (it < 0) AUDIO_RANK.size else it } }
            .take(MAX_STRINGS) to "$from, ${found.size} matches"
    }

    /**
     * Works like the strings tool: it collects runs of printable ASCII (32..126), and any other
     * byte ends a run. A run is kept if it has at least 6 chars, matches AUDIO and misses NOISE;
     * kept runs are cut to 120 chars.
     */
    private fun scan(stream: InputStream, found: MutableSet<String>) {
        // current persists across read calls, so a run split between two buffers is joined.
        var current = StringBuilder()
        val buffer = ByteArray(65536)
        // The cap is checked only between reads, so one 64 KiB buffer can push found past
        // MAX_CANDIDATES.
        while (found.size < MAX_CANDIDATES) {
            val read = stream.read(buffer)
            if (read < 0) break
            for (byte in 0 until read) {
                val code = buffer[byte].toInt() and 0xff
                // At 200 chars the next printable byte takes the else branch: the run is judged
                // and reset, and that byte is dropped.
                if (code in 32..126 && current.length < 200) {
                    current.append(code.toChar())
                } else {
                    if (current.length >= 6 && AUDIO.containsMatchIn(current) && !NOISE.containsMatchIn(current)) {
                        found.add(current.toString().take(120))
                    }
                    current.setLength(0)
                }
            }
        }
    }

    /**
     * From an AudioFlinger dump, keeps the playback-thread sections that have an active track or are
     * not in standby: the thread header, standby/track-count/output fields, and track lines mentioning [i].
     */
    fun activeOutputs(lines: List<String>, i: Int): List<String> {
        val chosen = mutableListOf<String>()
        var section = mutableListOf<String>()
        var active = false

        // Commits the buffered section only if something marked it active, then starts a fresh
        // one.
        fun flush() {
            if (active) chosen.addAll(section)
            section = mutableListOf()
            active = false
        }

        // Matches i as a standalone whitespace-delimited token: with i=5, "a 5 b" matches but "15"
        // does not.
        val tone = Pattern.compile("(^|\\s)$i(\\s|$)")
        var inTrack = false
        for (line in lines) {
            val trimmed = line.trim()
            if (ANY_THREAD.containsMatchIn(trimmed)) {
                flush()
                // only playback threads are tracked; capture threads are skipped
                inTrack = !INPUT_THREAD.containsMatchIn(trimmed)
                if (!INPUT_THREAD.containsMatchIn(trimmed)) section.add(trimmed.take(160))
                continue
            }
            // Lines before the first playback header are ignored.
            if (!inTrack || section.isEmpty()) continue
            if (HISTORY.containsMatchIn(trimmed)) continue // event-log rows, not live routing
            if (trimmed.startsWith("Standby:")) {
                // "Standby: no" marks the thread active; any other standby value is kept as
                // context only.
                if (trimmed.removePrefix("Standby:").trim().startsWith("no")) active = true
                section.add(trimmed.take(160))
                continue
            }
            val tracks = ACTIVE_TRACKS.find(trimmed)
            // A missing or unparsable count reads as 0, which does not mark the thread active.
            if ((tracks?.groupValues?.get(1)?.toIntOrNull() ?: 0) > 0) {
                active = true
                section.add(trimmed.take(160))
                continue
            }
            if (OUTPUT_FIELDS.containsMatchIn(trimmed)) {
                section.add(trimmed.take(160))
                continue
            }
            // Remaining lines are kept only when they contain i as a token.
            if (tone.matcher(trimmed).find()) section.add("track: ${trimmed.take(150)}")
        }
        // Commits the last section, which has no following header to trigger a flush.
        flush()
        // The cap applies after all sections are gathered, so later threads can be cut off.
        return chosen.take(MAX_OUTPUT_LINES)
    }

    /** Current active playback outputs, read from AudioFlinger. */
    fun outputsNow(i: Int): JSONArray = JSONArray(activeOutputs(command("dumpsys", "media.audio_flinger"), i))

    /** Runs the whole recon and returns it as one JSON object. */
    fun run(): JSONObject {
        val blob = JSONObject()
            .put("device", "${Build.MANUFACTURER} ${Build.MODEL} (${Build.DEVICE})")
            .put("soc", ShellEnv.soc())
            .put("android", "${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT}) ${Build.DISPLAY}")

        // A failure is recorded, and the run goes on with an empty list, leaving inventory and
        // apps empty.
        val pkgsResult = runCatching { packages() }
        pkgsResult.exceptionOrNull()?.let { blob.put("packages_error", it.toString().take(200)) }
        val pkgs = pkgsResult.getOrNull().orEmpty()

        blob.put("inventory", JSONArray(pkgs.map { it.first }.filter { INVENTORY.containsMatchIn(it) }.sorted().take(MAX_INVENTORY)))

        val appBlobs = JSONArray()
        // Only the top MAX_APPS by keyword rank are examined in depth.
        for ((name, codePath) in pkgs.filter { APPS.containsMatchIn(it.first) }.sortedBy { appRank(it.first) }.take(MAX_APPS)) {
            val a = JSONObject().put("name", name).put("apk", codePath)
            // Each field has its own runCatching, so one failing dumpsys does not lose the app
            // entry. Putting a null version removes the key.
            runCatching { a.put("version", packageInfo(name, VERSION).firstOrNull()?.trim()) }
            // toSet drops duplicate lines while keeping first-seen order.
            runCatching { a.put("permissions", JSONArray(packageInfo(name, PERMISSION).map { it.trim().take(120) }.toSet().toList().take(MAX_PERMISSIONS))) }
            runCatching {
                val (strings, from) = dexStrings(codePath)
                a.put("strings", JSONArray(strings)).put("strings_from", from)
            }.onFailure { a.put("strings_error", it.toString().take(120)) }
            appBlobs.put(a)
        }
        blob.put("apps", appBlobs)

        runCatching {
            // Lines naming package names, uids or pids are dropped; the rest are deduplicated,
            // then stably sorted by POLICY_RANK tier.
            val lines = command("dumpsys", "media.audio_policy")
                .filter { POLICY.containsMatchIn(it) }
                .filter { !PERSONAL.containsMatchIn(it) }
                .map { it.trim().take(160) }
                .toSet().toList()
                .sortedBy { s -> POLICY_RANK.indexOfFirst { it.containsMatchIn(s) }.let { if (it < 0) POLICY_RANK.size else it } }
            blob.put("audio_policy", JSONArray(lines.take(MAX_POLICY)))
        }

        runCatching {
            val props = command("getprop").filter { PROP.containsMatchIn(it) }
                .map { it.trim().take(160) }.take(MAX_PROPS)
            blob.put("props", JSONArray(props))
        }

        runCatching {
            val found = mutableListOf<String>()
            for (ns in listOf("global", "secure", "system")) {
                // Lines have the form key=value. A line with no '=' becomes the key, with an empty
                // value.
                val hits = command("settings", "list", ns).filter { SETTING.containsMatchIn(it) }
                    .map { line ->
                        val k = line.substringBefore('=', line)
                        // Values longer than 12 chars are replaced by their length; a 40-char
                        // value becomes "(40 chars)".
                        val v = line.substringAfter('=', "")
                        "$ns/$k=${if (v.length <= 12) v else "(${v.length} chars)"}"
                    }
                found.addAll(hits)
            }
            blob.put("settings", JSONArray(found.take(MAX_SETTINGS)))
        }

        return fit(blob)
    }

    // Drops the last element of the longest non-empty list until the JSON fits MAX_CHARS.
    private fun fit(blob: JSONObject): JSONObject {
        // Each pass drops one element, and the loop ends when the text fits or no non-empty array
        // is left. The result can therefore still exceed MAX_CHARS when scalar fields dominate.
        while (blob.toString().length > MAX_CHARS) {
            // The candidates are the top-level lists plus each app's strings array. maxByOrNull
            // picks the first on a tie, which favours audio_policy.
            val longest = listOf("audio_policy", "props", "settings", "inventory")
                .mapNotNull { blob.optJSONArray(it) }
                .plus(blob.optJSONArray("apps")?.let { arr -> (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.optJSONArray("strings") } } .orEmpty())
                .filter { it.length() > 0 }
                .maxByOrNull { it.toString().length } ?: break
            // Removes from the array inside blob itself, so the next toString sees the shorter
            // text.
            longest.remove(longest.length() - 1)
        }
        return blob
    }

    private fun packages(): List<Pair<String, String>> {
        val out = mutableListOf<Pair<String, String>>()
        // Lines look like "package:/data/app/x/base.apk=com.example". Splitting at the last '='
        // keeps any '=' inside the path with the apk, giving name "com.example".
        for (line in command("cmd", "package", "list", "packages", "-f")) {
            val rest = line.removePrefix("package:").trim()
            val apk = rest.substringBeforeLast('=')
            val name = rest.substringAfterLast('=', rest)
            // Entries whose path does not end in .apk are skipped.
            if (apk.endsWith(".apk")) out.add(name to apk)
        }
        return out
    }

    /**
     * Returns the raw matching lines untrimmed; callers trim and dedupe them.
     */
    private fun packageInfo(pkg: String, filter: Regex): List<String> =
        command("dumpsys", "package", pkg).filter { filter.containsMatchIn(it) }
}
