/*
 * Collapses a window of activity events into one PerfRow per employee device. A first pass over
 * all entries collects the ids of calls that ended as missed. Events under non-employee labels are
 * then dropped, the rest grouped by device and counted per group. Rows with no activity are
 * removed and the rest sorted by name.
 */
@file:JvmName("Performance")

package app.zenvavan.android

// ─────────────────────────────────────────────────────────────────────────────
// Агрегация
// ─────────────────────────────────────────────────────────────────────────────

/** Метки, под которыми пишутся НЕ сотрудник: не показываем их строками. */
public val NOT_A_ROW: Set<String> = setOf("", "caller", "ai", "word")

/** Виды событий, из которых складываются строки. */
public val KINDS: Set<String> = setOf("ring", "answer", "dial", "end", "sms_send", "transfer",
    "transfer_take", "survey")

/**
 * Схлопнуть журнал в строки. Окно задаётся ВХОДНЫМ списком — за окном
 * просто не лежит. `name` подставляет ник по `device_id`, когда его
 * знает вызывающий; иначе в строку встаёт ник из последнего события.
 */
public fun of(entries: List<ActivityEvent>, name: (String) -> String?): List<PerfRow> {
    // Звонки, завершённые как пропущенные.
    val missedCalls = entries
        .filter { it.kind == "end" && it.extra?.optBoolean("missed") == true }
        .map { it.call }.filter { it > 0 }.toSet()

    // missedCalls is built from every entry, non-employee labels included, so a missed end logged
    // by any party still marks the call.
    return entries
        .filterNot { it.device in NOT_A_ROW }
        .groupBy { it.device }
        .map { (device, es) ->
            fun count(kind: String): Int = es.count { it.kind == kind }

            // pickAvg averages seconds over answer events, e.g. 4 and 8 give 6.0. smsSent counts
            // every sms_send, but replyAvg uses only those with positive seconds not sent via
            // auto.
            val answered = es.filter { it.kind == "answer" }
            // Авто-ответ автоответчика — обещанное по алгоритму, не скорость
            // живого сотрудника.
            val replies  = es.filter { it.kind == "sms_send" && it.seconds > 0
                && it.extra?.optString("via") != "auto" }
            // optInt yields 0 for a missing score, so it and any value outside 1..5 are dropped:
            // scores 5, 0, 4 give surveyAvg 4.5 and surveyN 2.
            val surveys  = es.filter { it.kind == "survey" }
                .mapNotNull { it.extra?.optInt("score")?.takeIf { n -> n in 1..5 } }
            // The fallback takes the newest non-empty nickname or an empty string, so rows without
            // a known nick sort first.
            val rowName  = name(device)
                ?: es.filter { it.deviceName.isNotEmpty() }.maxByOrNull { it.time }?.deviceName.orEmpty()
            // missedRang counts each missed call once per device, so ringing on call 7 twice
            // counts 1. transfer_take events with back=true are left out of transfersIn.
            // talkSeconds alone does not keep a row past the zero filter.
            PerfRow(
                device        = device,
                name          = rowName,
                answered      = answered.size,
                dialed        = count("dial"),
                talkSeconds   = es.filter { it.kind == "end" && it.extra?.optBoolean("missed") != true }
                                   .sumOf { it.seconds.toLong() },
                // дозвон отбил КОНКРЕТНЫЙ сотрудник и не взял.
                missedRang    = es.filter { it.kind == "ring" && it.call in missedCalls }
                                   .map { it.call }.distinct().size,
                pickAvg       = if (answered.isEmpty()) null
                                else answered.map { it.seconds }.average(),
                smsSent       = count("sms_send"),
                replyAvg      = if (replies.isEmpty()) null
                                else replies.map { it.seconds }.average(),
                transfersOut  = count("transfer"),
                transfersIn   = es.count { it.kind == "transfer_take"
                                        && it.extra?.optBoolean("back") != true },
                surveyAvg     = if (surveys.isEmpty()) null else surveys.average(),
                surveyN       = surveys.size,
            )
        }
        // нулевых строк не показываем: из окна они означают «не трогал»
        .filter { it.answered + it.dialed + it.missedRang + it.smsSent +
                  it.transfersOut + it.transfersIn + it.surveyN > 0 }
        .sortedBy { it.name }
}
