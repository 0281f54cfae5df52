/*
 * Builds the sheets and file names for spreadsheet exports. Each sheet builder takes a Words for
 * the language, a list of records and lookup callbacks for names. It returns an Xlsx.Sheet made of
 * translated headers, one list of cell values per record, the optional note from cutRow as the
 * last row, and column widths in header order. Timestamps go through time(), so a missing or zero
 * time leaves its cell blank. fileName is separate from the sheets and only turns an export kind
 * and a period into a name.
 */
package app.zenvavan.android

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

// The words and cell values of the exported sheets.
object Exports {
    // The kinds offered.
    val KINDS = setOf("perf", "activity", "recordings", "customers", "audio")

    // Persian for a language starting with "fa", English for anything else.
    fun words(language: String?): Words = Words(language?.lowercase(Locale.ROOT)?.startsWith("fa") == true)

    // The words laid out in an export.
    class Words(val fa: Boolean) {
        // Every label is written in both languages at the call site, so the one flag in Words
        // decides the language of the whole export.
        fun t(en: String, fa: String): String = if (this.fa) fa else en
    }

    // The answering history.
    fun activity(
        w: Words,
        events: List<ActivityEvent>,
        cut: Boolean,
        detailOf: (ActivityEvent) -> Any,
        contactName: (String) -> String?
    ): Xlsx.Sheet {
        // The order here must match the order of cells in each row and the seven widths passed to
        // the sheet.
        val headers = listOf(
            w.t("Time", "زمان"),
            w.t("What", "چه شد"),
            w.t("Number", "شماره"),
            w.t("Contact", "مخاطب"),
            w.t("Device", "دستگاه"),
            w.t("Seconds", "ثانیه"),
            w.t("Details", "جزئیات"),
        )
        // Events keep their given order, and the note from cutRow is added after them, so it is
        // always the last row.
        val rows = events.map { e ->
            // Look at the event's details once, so none of them needs to be
            // looked at again for the next column.
            val extra = e.extra
            // Cells are typed Any? because the Seconds cell is null, not 0, when an event has no
            // positive length.
            listOf<Any?>(
                time(e.time),
                when (e.kind) {
                    "ring" -> w.t("Rang", "زنگ خورد")
                    "dial" -> w.t("Called", "تماس گرفت")
                    "answer" -> w.t("Answered", "جواب داد")
                    "end" -> if (extra != null && extra.optBoolean("missed"))
                        // optBoolean gives false for a missing key, so an end event without
                        // details reads as an ordinary ended call.
                        w.t("Missed call", "تماس از دست رفت")
                    else w.t("Call ended", "تماس تمام شد")
                    "decline" -> w.t("Declined", "رد کرد")
                    "hangup" -> w.t("Hung up", "قطع کرد")
                    "transfer" -> w.t("Transferred", "منتقل کرد")
                    "transfer_take" -> w.t("Took a transfer", "انتقال را گرفت")
                    "sms_in" -> w.t("Text in", "پیامک رسید")
                    "sms_send" -> w.t("Text sent", "پیامک فرستاد")
                    "sms_read" -> w.t("Text read", "پیامک خوانده شد")
                    "dnd" -> if (extra != null && !extra.optBoolean("on"))
                        // Only a details object with "on" set to false reads as leaving the list,
                        // so an event with no details counts as being put on it.
                        w.t("Off the do-not-send list", "از فهرست نفرست درآمد")
                    else w.t("On the do-not-send list", "به فهرست نفرست رفت")
                    "survey" -> w.t("Survey answered", "نظرسنجی جواب گرفت")
                    "survey_sent" -> w.t("Survey sent", "نظرسنجی فرستاده شد")
                    else -> e.kind
                },
                e.number,
                contactName(e.number) ?: "",
                detailOf(e),
                e.seconds.takeIf { it > 0 },
                when (e.kind) {
                    // Whether a text went with the declined call.
                    "decline" -> if (extra?.optString("text")?.isNotBlank() == true)
                        // optString gives "" for a missing key, so a decline with absent or blank
                        // text leaves this cell empty.
                        w.t("With a text", "با پیامک") else ""
                    "transfer" -> {
                        // The readable name "to_name" is preferred and the raw "to" is used only
                        // when it is empty; if both are empty there is no target.
                        val to = extra?.let { x -> x.optString("to_name").ifEmpty { x.optString("to") } }
                            ?.takeIf { it.isNotEmpty() }
                        val note = extra?.optString("note")?.takeIf { it.isNotBlank() }
                        // Missing parts are dropped before joining, so a cell may read "To Desk 2:
                        // call back", just the note, just the target, or nothing.
                        listOfNotNull(
                            to?.let { w.t("To $it", "به $it") },
                            note,
                        ).joinToString(": ")
                    }
                    "survey" -> {
                        // optInt gives 0 when "score" is missing, and any value outside 1..5, such
                        // as 0 or 7, leaves the cell blank.
                        val score = extra?.optInt("score")?.takeIf { it in 1..5 }
                        score?.let { w.t("$it of 5", "$it از ۵") } ?: ""
                    }
                    "sms_send" -> when (extra?.optString("via")) {
                        "ai" -> w.t("AI suggestion", "پیشنهاد هوش مصنوعی")
                        "auto" -> w.t("Automatic", "خودکار")
                        "scheduled" -> w.t("Scheduled", "زمان‌بندی‌شده")
                        "decline" -> w.t("Turning a call down", "هنگام رد تماس")
                        else -> ""
                    }
                    "transfer_take" -> if (extra?.optBoolean("back") == true)
                        // Only a transfer that was taken back gets a note; a plain take leaves the
                        // cell empty.
                        w.t("Taken back", "پس گرفت") else ""
                    else -> ""
                },
            )
        } + cutRow(w, cut)
        // One width per column.
        return Xlsx.Sheet(w.t("Answering history", "تاریخچهٔ پاسخ‌دهی"), headers, rows,
            listOf(17, 22, 16, 20, 22, 9, 40))
    }

    // The customers. A status outside the known list is not read out.
    fun customers(
        w: Words,
        entries: List<Customers.Entry>,
        statuses: List<String>,
        cut: Boolean,
        nameOf: (String, String) -> String?,
        contactName: (String) -> String?
    ): Xlsx.Sheet {
        // There are eight headers here, and they match the eight widths given at the end.
        val headers = listOf(
            w.t("Number", "شماره"),
            w.t("Contact", "مخاطب"),
            w.t("Status", "وضعیت"),
            w.t("Status set", "زمان وضعیت"),
            w.t("Set by", "گذاشته‌شده توسط"),
            w.t("Notes", "تعداد یادداشت"),
            w.t("Customer notes", "یادداشت‌ها دربارهٔ مشتری"),
            w.t("Last change", "آخرین تغییر"),
        )
        // status is an index into statuses. With three labels, status 3 or -1 is unknown, and then
        // the status, its time and who set it are all left blank.
        val rows = entries.map { c ->
            val known = c.status in statuses.indices
            // The Notes column holds the count, and the next column lists every note oldest first,
            // one per line, as "time · name: text".
            listOf<Any?>(
                c.number,
                contactName(c.number) ?: "",
                if (known) statuses[c.status] else "",
                if (known) time(c.statusAt) else "",
                if (known && c.statusBy.isNotEmpty()) nameOf(c.statusBy, c.statusByName) else "",
                c.notes.size,
                c.notes.sortedBy { it.at }.joinToString("\n") { n ->
                    "${time(n.at)} · ${nameOf(n.by, n.byName)}: ${n.text}"
                },
                time(c.changed),
            )
        } + cutRow(w, cut)
        // The widths give the long notes column the most room.
        return Xlsx.Sheet(w.t("Customers", "مشتری‌ها"), headers, rows,
            listOf(16, 20, 14, 17, 20, 10, 70, 17))
    }

    // The recordings, with the analysis and the transcript of each.
    fun recordings(
        w: Words,
        items: List<JSONObject>,
        cut: Boolean,
        contactName: (String) -> String?
    ): Xlsx.Sheet {
        // Kind and Device here describe the recording, not the call event as in the history sheet.
        val headers = listOf(
            w.t("Time", "زمان"),
            w.t("Number", "شماره"),
            w.t("Contact", "مخاطب"),
            w.t("Kind", "نوع"),
            w.t("Device", "دستگاه"),
            w.t("Length (s)", "طول (ثانیه)"),
            w.t("Analysis", "تحلیل"),
            w.t("Call transcript", "متن تماس"),
        )
        // Items are raw JSON objects, and every missing field reads as "" or 0, so a record
        // without an address is looked up as "".
        val rows = items.map { m ->
            val address = m.optString("address")
            // Any kind other than "message" is shown as a call.
            listOf<Any?>(
                time(m.optLong("time")),
                address,
                contactName(address) ?: "",
                if (m.optString("kind") == "message") w.t("Voicemail message", "پیام منشی")
                else w.t("Call", "تماس"),
                deviceName(w, m.optString("device"), m.optString("device_name")),
                m.optInt("seconds").takeIf { it > 0 },
                m.optString("text"),
                m.optString("transcript"),
            )
        } + cutRow(w, cut)
        // The transcript column is the widest because it holds whole call texts.
        return Xlsx.Sheet(w.t("Recordings", "ضبط‌ها"), headers, rows,
            listOf(17, 16, 20, 14, 20, 10, 70, 90))
    }

    // What a recording holds, as a person reads it.
    fun deviceName(w: Words, device: String, fallback: String): String = when (device) {
        "" -> ""
        "caller" -> w.t("Caller", "تماس‌گیرنده")
        "phone" -> w.t("The Android phone", "خود گوشی اندرویدی")
        "voicemail" -> w.t("Voicemail", "پیام‌گیر")
        "word" -> w.t("Their own text", "پیامک خودش")
        "ai" -> w.t("AI", "هوش مصنوعی")
        else -> fallback.ifEmpty { device }
    }

    // The closing row an export carries when the oldest rows were left out.
    fun cutRow(w: Words, cut: Boolean): List<List<String>> = if (cut) listOf(
        listOf(w.t(
            "The period had more; the oldest are left out.",
            "این بازه بیشتر داشت؛ قدیمی‌ترها کنار رفتند."
        ))
    ) else emptyList()

    // The name a file takes: the kind, the span of days and the extension.
    fun fileName(
        kind: String,
        since: Long,
        until: Long,
        now: Long = System.currentTimeMillis(),
        ext: String = "xlsx"
    ): String {
        // Any unlisted kind falls through to "customers", and both "audio" and "recordings" give
        // the same word.
        val what = when (kind) {
            "audio" -> "recordings"
            "activity" -> "history"
            "perf" -> "performance"
            "recordings" -> "recordings"
            else -> "customers"
        }
        // until is treated as the first instant after the period. Stepping back 1 ms makes a
        // period that ends at midnight carry the day before as its last date. A value of 0 or less
        // means the period is open and ends at now.
        val to = if (until > 0) until - 1 else now
        // SimpleDateFormat uses the device's default time zone, so the dates follow local days.
        // Locale.ROOT keeps ASCII digits in file names whatever the language.
        val end = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(Date(to))
        // A since of 0 or less means there is no start date.
        val start = if (since > 0) SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(Date(since)) else ""
        // A single-day period or an open start gives only the end date, as in
        // "zenvavan-history-<end>.xlsx". Otherwise both dates are joined by a hyphen.
        val span = if (start.isEmpty() || start == end) end else "$start-$end"
        return "zenvavan-$what-$span.$ext"
    }

    /**
     * Non-positive times are blank rather than showing the 1970 epoch. Minutes are the finest unit
     * shown, and digits stay ASCII in Persian sheets too.
     */
    fun time(ms: Long): String =
        if (ms <= 0) "" else SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(Date(ms))
}
