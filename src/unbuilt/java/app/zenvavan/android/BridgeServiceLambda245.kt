/*
 * Holds the bodies of several three-argument callbacks in one class, with the branch picked by the
 * stored id. Ids 0 and 2 are plain data handlers: one forwards a recording report answer to
 * BridgeService, the other fills in a ShownReport held in state. Every other id is a Compose
 * content block that reads the composer from the second argument and change flags from the third.
 * Each of those blocks either runs or calls skipToGroupEnd, and caches click handlers and derived
 * values in the composer's remembered slots.
 */
package app.zenvavan.android

import android.net.Uri

import androidx.compose.foundation.ImageKt
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.OffsetKt
import androidx.compose.foundation.layout.RowKt
import androidx.compose.foundation.shape.RoundedCornerShapeKt
import androidx.compose.material.icons.filled.CallKt
import androidx.compose.material3.AndroidMenu_androidKt
import androidx.compose.material3.ChipKt
import androidx.compose.material3.IconKt
import androidx.compose.material3.TextKt
import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ParcelableSnapshotMutableIntState
import androidx.compose.runtime.internal.Expect_jvmKt
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.ClipKt
import androidx.compose.ui.graphics.AndroidImageBitmap
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorKt
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathNode
import androidx.compose.ui.node.ComposeUiNode
import androidx.core.os.BundleKt

import app.zenvavan.android.ai.RecSearch
import app.zenvavan.android.client.IosColors
import app.zenvavan.android.client.`IosStyleKt$$ExternalSyntheticLambda2`
import app.zenvavan.android.engine.`FakeHeadphone$$ExternalSyntheticLambda0`
import app.zenvavan.android.global.R
import app.zenvavan.android.ui.`AiBizFormKt$$ExternalSyntheticLambda32`
import app.zenvavan.android.ui.`AiBizFormKt$$ExternalSyntheticLambda38`
import app.zenvavan.android.ui.`AiScreenKt$$ExternalSyntheticLambda79`
import app.zenvavan.android.ui.AppState
import app.zenvavan.android.ui.AudioSetup
import app.zenvavan.android.ui.GuideKt
import app.zenvavan.android.ui.`HomeScreenKt$$ExternalSyntheticLambda51`
import app.zenvavan.android.ui.`NotesFromDialogKt$$ExternalSyntheticLambda3`
import app.zenvavan.android.ui.Pairing
import app.zenvavan.android.ui.PerfRange
import app.zenvavan.android.ui.`PerformanceScreenKt$$ExternalSyntheticLambda1`
import app.zenvavan.android.ui.ProxyView
import app.zenvavan.android.ui.SettingsScreensKt
import app.zenvavan.android.ui.ShownReport
import app.zenvavan.android.ui.`ThemeKt$$ExternalSyntheticLambda0`

import kotlin.text.`StringsKt__StringsKt$$ExternalSyntheticLambda0`

/**
 * Shared body of several three-argument lambdas; [classId] selects which one runs
 * and the three captures hold that lambda's captured values.
 */
class BridgeServiceLambda245 : Function3<Any?, Any?, Any?, Any?> {
    /**
     * Picks the branch in invoke: 0 through 9 each have their own case, and any other value falls
     * through to the dropdown-item branch at the end.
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
     * Branches 0 and 2 treat p1 to p3 as data; the composable branches ignore p1, take the
     * composer from p2 and the change bitmask from p3, and every branch returns Unit.
     */
    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        // Composer.Empty is the value rememberedValue returns for a slot never written, so
        // comparing against it detects the first composition of each remembered item.
        val empty = Composer.Empty
        val unit = Unit
        when (classId) {
            0 -> {
                // Passes the three captures first, then the three call arguments, in that order,
                // as strings plus the service.
                BridgeService.`sendRecordingReport$answer`(
                    firstCapture as BridgeService?,
                    secondCapture as String?,
                    thirdCapture as String?,
                    p1 as String?,
                    p2 as String?,
                    p3 as String?
                )
                return unit
            }
            1 -> {
                // Options are Pairs whose first element is compared with recSearch.device and
                // whose second element is the label to show.
                val options = firstCapture as ArrayList<*>
                val fallbackLabel = secondCapture as String?
                val recSearch = thirdCapture as RecSearch
                val composer = p2 as ComposerImpl
                val changed = p3 as Int
                // The body runs unless the flags mark the inputs as unchanged and the composer is
                // allowed to skip; on skip, skipToGroupEnd keeps the previously emitted UI for
                // this group.
                if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
                    // The first matching pair wins, so duplicate keys later in the list are never
                    // shown; with no match the label falls back to the captured text, e.g. device
                    // absent from options shows fallbackLabel.
                    val match = options.firstOrNull { (it as Pair<*, *>).first == recSearch.device } as Pair<*, *>?
                    val label = match?.second as String? ?: fallbackLabel
                    TextKt.Text__4IGK_g(label, null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070)
                    // The arrow vector is built once and stored in CallKt._arrowDropDown, so later
                    // compositions reuse the same ImageVector instead of rebuilding the path.
                    var vector = CallKt._arrowDropDown
                    if (vector == null) {
                        // A 24 by 24 viewport in 24 by 24 dp.
                        val builder = ImageVector.Builder("Filled.ArrowDropDown", 24.0f, 24.0f, 24.0f, 24.0f, 0L, 0, false, 96)
                        val fill = SolidColor(Color.Black)
                        val nodes = ArrayList<PathNode>(32)
                        // From (7,10) the relative lines reach (12,15) then (17,10), and Close
                        // returns to the start, giving a downward-pointing triangle.
                        nodes.add(PathNode.MoveTo(7.0f, 10.0f))
                        nodes.add(PathNode.RelativeLineTo(5.0f, 5.0f))
                        nodes.add(PathNode.RelativeLineTo(5.0f, -5.0f))
                        nodes.add(PathNode.Close)
                        ImageVector.Builder.`addPath_oIyEayM$default`(builder, nodes, fill)
                        vector = builder.build()
                        CallKt._arrowDropDown = vector
                    }
                    // A null content description is passed, so accessibility services get no text
                    // for the arrow.
                    IconKt.Icon_ww6aTOc(vector, null, null, 0L, composer, 48, 12)
                    return unit
                }
                // Skipping here leaves both the label and the icon as they were last composed.
                composer.skipToGroupEnd()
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
                if (shownReport?.id == id) {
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
                    report.value = ShownReport(id, text, note, provider, true, finished)
                }
                return unit
            }
            3 -> {
                // The colors supply label, brand and card tones for the chips below.
                val c = firstCapture as IosColors
                val onResume = secondCapture as () -> Unit
                val days = thirdCapture as ParcelableSnapshotMutableIntState
                val composer = p2 as ComposerImpl
                val changed = p3 as Int
                if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
                    // The scroll state is remembered, so the horizontal scroll position survives
                    // recomposition.
                    val scroll = ImageKt.rememberScrollState(composer)
                    val modifier = ImageKt.`scroll$default`(Modifier, scroll, false)
                    // Lays the row out left to right with 8 dp between chips, top-aligned.
                    val measurePolicy = RowKt.rowMeasurePolicy(Arrangement.spacedBy_0680j_4(8), Alignment.Top, composer, 6)
                    val compoundKeyHash = composer.compositeKeyHashCode.hashCode()
                    val currentCompositeLocalMap = composer.currentCompositionLocalScope()
                    val materialize = AbsoluteAlignment.materializeModifier(composer, modifier)
                    val factory = ComposeUiNode.Constructor
                    // Emits one layout node: a new one is created while inserting, otherwise the
                    // existing node at this slot is reused before its properties are set.
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(factory)
                    } else {
                        composer.useNode()
                    }
                    AnchoredGroupPath.set_impl(composer, measurePolicy, ComposeUiNode.SetMeasurePolicy)
                    AnchoredGroupPath.set_impl(composer, currentCompositeLocalMap, ComposeUiNode.SetResolvedCompositionLocals)
                    val setCompositeKeyHash = ComposeUiNode.SetCompositeKeyHash
                    // The key hash is only written when inserting or when the remembered hash
                    // differs, avoiding redundant node updates.
                    if (composer.inserting || composer.rememberedValue() != compoundKeyHash) {
                        `AppActivity$$ExternalSyntheticOutline3`.m(compoundKeyHash, composer, compoundKeyHash, setCompositeKeyHash)
                    }
                    AnchoredGroupPath.set_impl(composer, materialize, ComposeUiNode.SetModifier)
                    // The loop runs inside its own replace group, closed by end(false) after the
                    // loop.
                    composer.startReplaceGroup(1667153717)
                    // Each pair is (number of days, label resource).
                    val ranges = listOf(
                        Pair(1, R.string.ai_usage_today),
                        Pair(7, R.string.ai_usage_week),
                        Pair(30, R.string.ai_usage_month)
                    )
                    for (range in ranges) {
                        val rangeDays = range.first
                        val labelRes = range.second
                        // Exactly one chip is selected when days holds 1, 7 or 30; e.g. days 7
                        // marks only the week chip, and any other value leaves none selected.
                        val selected = days.intValue == rangeDays
                        val label = BundleKt.stringResource(labelRes, composer)
                        val textColor = if (selected) Color.White else c.label
                        val sp = BundleKt.getSp(15)
                        val clip = ClipKt.clip(Modifier, RoundedCornerShapeKt.CircleShape)
                        val background = if (selected) c.brand else c.card
                        val chip = ImageKt.background_bw27NRU(clip, background, ColorKt.RectangleShape)
                        // The click handler is remembered per chip and recreated only when that
                        // chip's day count changes; the fixed list keeps each iteration's slot
                        // stable.
                        val rangeChanged = composer.changed(rangeDays)
                        var onClick = composer.rememberedValue()
                        if (rangeChanged || onClick === empty) {
                            onClick = `AiBizFormKt$$ExternalSyntheticLambda38`(rangeDays, days, 2)
                            composer.updateRememberedValue(onClick)
                        }
                        // Padding comes after background and clickable in the chain, so the
                        // colored pill and the tap area both include the 14 by 7 inset.
                        TextKt.Text__4IGK_g(
                            label,
                            OffsetKt.padding_VpY3zN4(ImageKt.`clickable_oSLSa3U$default`(chip, null, onClick as () -> Unit, 15), 14, 7),
                            textColor, sp, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 3072, 0, 131056
                        )
                    }
                    // Closes the replace group, so the refresh label below sits outside it.
                    composer.end(false)
                    // The refresh label has no background and brand-colored text, and tapping it
                    // runs the captured onResume.
                    val refreshLabel = BundleKt.stringResource(R.string.ai_usage_refresh, composer)
                    val brand = c.brand
                    val sp = BundleKt.getSp(15)
                    TextKt.Text__4IGK_g(
                        refreshLabel,
                        OffsetKt.padding_VpY3zN4(
                            ImageKt.`clickable_oSLSa3U$default`(ClipKt.clip(Modifier, RoundedCornerShapeKt.CircleShape), null, onResume, 15),
                            14, 7
                        ),
                        brand, sp, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 3072, 0, 131056
                    )
                    // end(true) closes the reusable node group started by startReusableNode.
                    composer.end(true)
                } else {
                    composer.skipToGroupEnd()
                }
                return unit
            }
            4 -> {
                val onPrimary = firstCapture as () -> Unit
                val onSecondary = secondCapture as () -> Unit
                // Reading intValue during composition ties this block to the state, so a changed
                // count recomposes the card.
                val setAsideCount = thirdCapture as ParcelableSnapshotMutableIntState
                val composer = p2 as ComposerImpl
                val changed = p3 as Int
                if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
                    // Passes the two captured callbacks straight through as the card's actions.
                    GuideKt.DevicesSetAsideCard(setAsideCount.intValue, onPrimary, onSecondary, composer, 0)
                } else {
                    composer.skipToGroupEnd()
                }
                return unit
            }
            5 -> {
                val audio = firstCapture as AudioSetup?
                val onReconnect = secondCapture as (Any?) -> Unit
                val st = thirdCapture as AppState
                val composer = p2 as ComposerImpl
                val changed = p3 as Int
                if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
                    // With no bridge on the state, the card gets null for pairing.
                    val bridge = st.bridge
                    GuideKt.AudioCard(audio, onReconnect, bridge?.pairing, composer, 0)
                } else {
                    composer.skipToGroupEnd()
                }
                return unit
            }
            6 -> {
                val expandedRow = firstCapture as MutableState<*>
                val c2 = secondCapture as IosColors
                val rows = thirdCapture as List<*>
                val composer = p2 as ComposerImpl
                val changed = p3 as Int
                if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
                    // rememberComposableLambda keeps the same lambda instance under this key
                    // across recompositions and refreshes its captured rows, colors and state.
                    SettingsScreensKt.Group(
                        Expect_jvmKt.rememberComposableLambda(-264407931, `AiScreenKt$$ExternalSyntheticLambda79`(expandedRow, c2, rows), composer),
                        composer, 6
                    )
                } else {
                    composer.skipToGroupEnd()
                }
                return unit
            }
            7 -> {
                val range = firstCapture as PerfRange
                val onRange = secondCapture as (Any?) -> Unit
                val detailed = thirdCapture as MutableState<*>
                val composer = p2 as ComposerImpl
                val changed = p3 as Int
                if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
                    // Groups the three period chips so they sit in their own replace group, closed
                    // by end(false).
                    composer.startReplaceGroup(62007677)
                    // Each pair is (label resource, number of days).
                    val periods = listOf(
                        Pair(R.string.rec_period_today, 1),
                        Pair(R.string.rec_period_week, 7),
                        Pair(R.string.rec_period_month, 30)
                    )
                    for (period in periods) {
                        val labelRes = period.first
                        val periodDays = period.second
                        // A chip is selected only when range.days equals its period; a range of,
                        // say, 14 days selects none of them.
                        val selected = range.days == periodDays
                        // Using or rather than || makes both changed calls run every time, which
                        // keeps the composer's slot sequence identical between compositions.
                        val periodChanged = composer.changed(onRange) or composer.changed(periodDays)
                        var onClick = composer.rememberedValue()
                        if (periodChanged || onClick === empty) {
                            onClick = `IosStyleKt$$ExternalSyntheticLambda2`(periodDays, 1, onRange)
                            composer.updateRememberedValue(onClick)
                        }
                        ChipKt.FilterChip(
                            selected, onClick as () -> Unit,
                            Expect_jvmKt.rememberComposableLambda(-884118280, `PerformanceScreenKt$$ExternalSyntheticLambda1`(labelRes, 0), composer),
                            null, false, null, null, null, null, composer, 384
                        )
                    }
                    composer.end(false)
                    // A day count of -1 marks the custom range, and only then is the last chip
                    // shown as selected.
                    val custom = range.days == -1
                    var onCustom = composer.rememberedValue()
                    // Remembered with no key, so the handler is created once for this position and
                    // later compositions reuse it.
                    if (onCustom === empty) {
                        onCustom = `HomeScreenKt$$ExternalSyntheticLambda51`(detailed, 8)
                        composer.updateRememberedValue(onCustom)
                    }
                    ChipKt.FilterChip(
                        custom, onCustom as () -> Unit,
                        Expect_jvmKt.rememberComposableLambda(-1218052251, `StringsKt__StringsKt$$ExternalSyntheticLambda0`(25, range), composer),
                        null, false, null, null, null, null, composer, 432
                    )
                } else {
                    composer.skipToGroupEnd()
                }
                return unit
            }
            8 -> {
                val lanIp = secondCapture as String?
                val cfg = firstCapture as ProxyView
                val c3 = thirdCapture as IosColors
                val composer = p2 as ComposerImpl
                val changed = p3 as Int
                if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
                    // Builds a tg scheme link with socks authority and server and port query
                    // parameters; Uri.Builder encodes each value.
                    val builder = Uri.Builder().scheme("tg").authority("socks")
                        .appendQueryParameter("server", lanIp)
                        .appendQueryParameter("port", cfg.socksPort.toString())
                    // Credentials are added as user and pass only when auth is on, so with auth
                    // off the link carries just server and port.
                    if (cfg.authOn) {
                        builder.appendQueryParameter("user", cfg.user)
                        builder.appendQueryParameter("pass", cfg.password)
                    }
                    val tgLink = builder.build().toString()
                    // The QR bitmap is keyed on the full link text, so any change to address, port
                    // or credentials regenerates it, and identical text reuses the cached bitmap.
                    val linkChanged = composer.changed(tgLink)
                    var qrCode = composer.rememberedValue()
                    if (linkChanged || qrCode === empty) {
                        // 480 is passed as the size argument.
                        qrCode = Pairing.qr(480, tgLink)
                        composer.updateRememberedValue(qrCode)
                    }
                    val androidImageBitmap = qrCode as AndroidImageBitmap
                    SettingsScreensKt.Group(
                        Expect_jvmKt.rememberComposableLambda(-792821578, `ThemeKt$$ExternalSyntheticLambda0`(25, androidImageBitmap, c3), composer),
                        composer, 6
                    )
                } else {
                    composer.skipToGroupEnd()
                }
                return unit
            }
            9 -> {
                val onAdd = firstCapture as () -> Unit
                val aiOn = secondCapture as MutableState<*>
                val draft = thirdCapture as MutableState<*>
                val composer = p2 as ComposerImpl
                val changed = p3 as Int
                if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
                    // Same Group wrapping as the earlier branches, with the add callback and both
                    // states captured by the content lambda.
                    SettingsScreensKt.Group(
                        Expect_jvmKt.rememberComposableLambda(1841990981, `NotesFromDialogKt$$ExternalSyntheticLambda3`(onAdd, aiOn, draft), composer),
                        composer, 6
                    )
                } else {
                    composer.skipToGroupEnd()
                }
                return unit
            }
            else -> {
                // Every element is cast to String, so a non-string option fails during
                // composition.
                val options = firstCapture as ArrayList<*>
                val onPick = secondCapture as (Any?) -> Unit
                val expanded = thirdCapture as MutableState<*>
                val composer = p2 as ComposerImpl
                val changed = p3 as Int
                if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
                    options.forEachIndexed { index, item ->
                        val option = item as String
                        val itemText = Expect_jvmKt.rememberComposableLambda(468162540, `AiBizFormKt$$ExternalSyntheticLambda32`(9, option), composer)
                        // The click handler is keyed on the pick callback and the item's index, so
                        // reordering items or replacing onPick rebuilds it.
                        val pickChanged = composer.changed(onPick) or composer.changed(index)
                        var onClick = composer.rememberedValue()
                        if (pickChanged || onClick === empty) {
                            // Each handler captures onPick, its own index and the expanded state,
                            // so a click reports the position rather than the text.
                            onClick = `FakeHeadphone$$ExternalSyntheticLambda0`(onPick, index, expanded)
                            composer.updateRememberedValue(onClick)
                        }
                        // Items are emitted in list order; an empty list emits no menu items.
                        AndroidMenu_androidKt.DropdownMenuItem(itemText, onClick as () -> Unit, null, false, null, null, composer, 6)
                    }
                } else {
                    composer.skipToGroupEnd()
                }
                return unit
            }
        }
    }
}
