/*
 * Holds the bodies of several three-argument callbacks in one class, with the branch picked by the
 * stored id. Ids 0 and 2 are plain data handlers: one forwards a recording report answer to
 * BridgeService, the other fills in a ShownReport held in state.
 */
package app.zenvavan.android

import androidx.compose.runtime.MutableState

import app.zenvavan.android.ui.ShownReport

/**
 * Shared body of several three-argument lambdas; [classId] selects which one runs
 * and the three captures hold that lambda's captured values.
 */
class ReportAnswer : Function3<Any?, Any?, Any?, Unit> {
    /**
     * Picks the branch in invoke: 0 and 2 have their own case, and any other value does nothing.
     */
    val classId: Int

    /**
     * The three captures are untyped, so each branch casts them to what it expects; a classId
     * paired with the wrong captures fails with ClassCastException at that cast.
     */
    val firstCapture: Any?

    val secondCapture: Any?

    val thirdCapture: Any?

    constructor(first: Any?, second: Any?, third: Any?, classId: Int) {
        this.classId = classId
        this.firstCapture = first
        this.secondCapture = second
        this.thirdCapture = third
    }

    /**
     * Argument order differs from the first constructor: the String goes into secondCapture while
     * first and third keep their slots, so callers must match the layout their classId's branch
     * casts.
     */
    constructor(text: String, first: Any?, third: Any?, classId: Int) {
        this.classId = classId
        this.secondCapture = text
        this.firstCapture = first
        this.thirdCapture = third
    }

    /**
     * Branches 0 and 2 treat p1 to p3 as data, and every branch returns Unit.
     */
    override fun invoke(p1: Any?, p2: Any?, p3: Any?) {
        val unit = Unit
        when (classId) {
            0 -> {
                // Passes the three captures first, then the three call arguments, in that order,
                // as strings plus the service.
                BridgeService.answerRecordingReport(
                    firstCapture as BridgeService?,
                    secondCapture as String?,
                    thirdCapture as String?,
                    p1 as String?,
                    p2 as String?,
                    p3 as String?
                )
                return unit
            }
            2 -> {
                val id = secondCapture as String?
                val report = firstCapture as MutableState<Any?>
                val providerNames = thirdCapture as Map<String?, String?>
                // The update below only happens when the currently shown report has the captured
                // id, so callbacks for any other report are dropped.
                val text = p1 as String?
                val note = p2 as String?
                val providerKey = p3 as String?
                val shownReport = report.value as ShownReport?
                if (shownReport != null && shownReport.id == id) {
                    // A key missing from providerNames falls back to the entry under "provider";
                    // getValue throws NoSuchElementException if that entry is absent too.
                    val provider: String?
                    if (providerKey != null) {
                        provider = providerNames[providerKey] ?: providerNames.getValue("provider")
                    } else {
                        provider = null
                    }
                    // Finished when any text or note arrived, or the provider key is "none" or
                    // "off"; e.g. text null, note null, key "cloud" gives false.
                    val finished = text != null || note != null || providerKey == "none" || providerKey == "off"
                    // Replacing the whole value, not mutating it, is what makes readers of this
                    // MutableState recompose.
                    report.value = ShownReport(shownReport.id, text, note, provider, true, finished)
                }
                return unit
            }
            // Ids 1 and 3 to 10 were Compose content blocks written against the composer's
            // internals (period and usage chips, device cards, settings groups, menus); the screens
            // draw those themselves.
            else -> return unit
        }
    }
}
