/*
 * Holds up to six captured values and, on invoke, runs one of six unrelated jobs picked by
 * `$r8$classId`. Five jobs fill lazy lists: the AI settings models, the AI usage screen, the guide
 * and the log screen. One places box children. The last launches a coroutine over a VoicemailStore
 * for a received Uri. Each constructor writes its values into slots `f$0`–`f$5` in the layout its
 * branch of invoke casts them back from, so a constructor and its branch must agree slot by slot.
 * invoke always returns Unit.
 */
package app.zenvavan.android.ui

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.`MutatorMutex$mutate$2`
import androidx.compose.foundation.layout.BoxKt
import androidx.compose.foundation.layout.BoxMeasurePolicy
import androidx.compose.foundation.lazy.LazyListIntervalContent
import androidx.compose.foundation.lazy.`LazyListIntervalContent$item$3`
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ParcelableSnapshotMutableIntState
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Placeable
import app.zenvavan.android.BridgeServiceExternalSyntheticLambda245
import app.zenvavan.android.ai.AiSettings
import app.zenvavan.android.ai.VoicemailStore
import app.zenvavan.android.client.IosColors
import app.zenvavan.android.global.R
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.JobKt
import org.json.JSONArray
import org.json.JSONObject

class AiScreenKtExternalSyntheticLambda77 : Function1<Any?, Any?> {
    /**
     * Fixed at construction and never changed. Ids 0–4 have their own branches, and any other
     * value falls into the Uri branch.
     */
    @JvmField val `$r8$classId`: Int
    /**
     * The slots are untyped, so a slot holding the wrong kind only fails when its branch casts it,
     * with a ClassCastException.
     */
    @JvmField val `f$0`: Any?
    @JvmField val `f$1`: Any?
    @JvmField val `f$2`: Any?
    @JvmField val `f$3`: Any?
    @JvmField val `f$4`: Any?
    @JvmField val `f$5`: Any?

    constructor(
        scope: CoroutineScope,
        name: String,
        store: VoicemailStore,
        context: Context,
        state: MutableState<*>,
        progress: ParcelableSnapshotMutableIntState
    ) {
        // Id 5 has no branch of its own and lands in the else branch. Context goes into `f$4` and
        // state into `f$3`, the same slots that branch reads them from.
        this.`$r8$classId` = 5
        this.`f$0` = scope
        this.`f$1` = name
        this.`f$2` = store
        this.`f$4` = context
        this.`f$3` = state
        this.`f$5` = progress
    }

    /**
     * The argument o is whatever the chosen job acts on: a LazyListIntervalContent, a
     * PlacementScope or a nullable Uri. It is cast unchecked, so passing the wrong kind throws.
     */
    override fun invoke(o: Any?): Any? {
        when (`$r8$classId`) {
            0 -> {
                val settings = `f$0` as AiSettings
                val target = `f$1` as LocalAiSettingsTarget
                val firstState = `f$3` as MutableState<*>
                val secondState = `f$4` as MutableState<*>
                val colors = `f$5` as IosColors
                val content = o as LazyListIntervalContent
                // Adds one list item per entry of settings.models, so an empty model list yields
                // no items. Every item is built by AiScreenKtExternalSyntheticLambda97 from the
                // same settings, target, map, colors and two states.
                val size = settings.models.size
                @Suppress("UNCHECKED_CAST")
                val modelMap = `f$2` as Map<Any?, Any?>
                val itemContent = AiScreenKtExternalSyntheticLambda97(settings, target, modelMap, colors, firstState, secondState)
                LazyListIntervalContent.`items$default`(content, size, ComposableLambdaImpl(-380430208, itemContent, true))
            }
            1 -> {
                val placeables = `f$0` as Array<Placeable>
                val measurables = `f$1` as List<*>
                val measureScope = `f$2` as MeasureScope
                val boxWidth = `f$3` as Ref.IntRef
                val boxHeight = `f$4` as Ref.IntRef
                val boxMeasurePolicy = `f$5` as BoxMeasurePolicy
                val placementScope = o as Placeable.PlacementScope
                // placeables and measurables are walked in parallel by index, so measurables must
                // hold at least as many entries as placeables or the lookup throws
                // IndexOutOfBoundsException.
                var index = 0
                for (placeable in placeables) {
                    // Width and height are read from the IntRefs at placement time, so values
                    // written during measurement are the ones used. Every child gets the policy's
                    // single alignment and the scope's layout direction.
                    BoxKt.`_access$placeInBox`(
                        placementScope,
                        placeable,
                        measurables[index] as Measurable,
                        measureScope.layoutDirection,
                        boxWidth.element,
                        boxHeight.element,
                        boxMeasurePolicy.alignment
                    )
                    index++
                }
            }
            2 -> {
                val usage = `f$0` as JSONObject?
                val colors = `f$5` as IosColors
                val action = `f$1` as Function0<*>
                val intState = `f$2` as ParcelableSnapshotMutableIntState
                val series = `f$3` as JSONArray
                val text = `f$4` as String
                val content = o as LazyListIntervalContent
                // A missing usage object produces exactly one placeholder item and none of the
                // sections below.
                if (usage == null) {
                    val emptyItem = `AiUsageScreenKt$$ExternalSyntheticLambda5`(colors)
                    LazyListIntervalContent.`item$default`(content, ComposableLambdaImpl(-1658203975, emptyItem, true))
                } else {
                    val headerItem = BridgeServiceExternalSyntheticLambda245(colors, action, intState, 3)
                    LazyListIntervalContent.`item$default`(content, ComposableLambdaImpl(-1532453602, headerItem, true))
                    val seriesItem = AiScreenKtExternalSyntheticLambda59(series, intState, text, colors, 2)
                    LazyListIntervalContent.`item$default`(content, ComposableLambdaImpl(-708324459, seriesItem, true))
                    // Each breakdown pairs a title resource, its rows and a key name. optJSONArray
                    // gives null for a missing or non-array field, and the empty JSONArray
                    // fallback turns that into a skipped section.
                    val byWho = Triple(R.string.ai_usage_by_who, usage.optJSONArray("by_who") ?: JSONArray(), "who")
                    val byKind = Triple(R.string.ai_usage_by_kind, usage.optJSONArray("by_kind") ?: JSONArray(), "kind")
                    val byModel = Triple(R.string.ai_usage_by_model, usage.optJSONArray("by_model") ?: JSONArray(), "model")
                    for ((titleRes, rows, key) in listOf(byWho, byKind, byModel)) {
                        // A section with no rows adds nothing, otherwise a title item and a rows
                        // item. With by_who holding 2 rows, by_kind empty and by_model holding 1
                        // row, the loop adds 4 items.
                        if (rows.length() != 0) {
                            val titleItem = `ProxyScreenKt$$ExternalSyntheticLambda17`(titleRes, colors, 1)
                            LazyListIntervalContent.`item$default`(content, ComposableLambdaImpl(1673796074, titleItem, true))
                            val rowsItem = `ExportUiKt$$ExternalSyntheticLambda0`(9, rows, key)
                            LazyListIntervalContent.`item$default`(content, ComposableLambdaImpl(1673796074, rowsItem, true))
                        }
                    }
                    // Totals are always added once usage exists, after the breakdowns, so the
                    // screen has at least header, series and totals.
                    val totalsItem = `ExportUiKt$$ExternalSyntheticLambda0`(7, usage, colors)
                    LazyListIntervalContent.`item$default`(content, ComposableLambdaImpl(1763455574, totalsItem, true))
                    val recent = usage.optJSONArray("recent") ?: JSONArray()
                    // The recent section, a title plus one item holding the whole array, is added
                    // only when that array has entries.
                    if (recent.length() > 0) {
                        val recentTitleItem = AiListLabels(colors, 7)
                        LazyListIntervalContent.`item$default`(content, ComposableLambdaImpl(-1295348624, recentTitleItem, true))
                        val recentItem = `ExportUiKt$$ExternalSyntheticLambda0`(8, recent, colors)
                        LazyListIntervalContent.`item$default`(content, ComposableLambdaImpl(-1347368857, recentItem, true))
                    }
                }
            }
            3 -> {
                val appState = `f$0` as AppState
                val onSelect = `f$1` as Function1<*, *>
                val onOpen = `f$2` as Function0<*>
                val onConfirm = `f$5` as Function0<*>
                val firstState = `f$3` as MutableState<*>
                val secondState = `f$4` as MutableState<*>
                val content = o as LazyListIntervalContent
                // Fixed guide items and built items alternate, and list position follows call
                // order, so moving a call moves that item on screen.
                LazyListIntervalContent.`item$default`(content, GuideKt.`_lambda$_897119981`)
                val selectItem = `ExportUiKt$$ExternalSyntheticLambda0`(17, appState, onSelect)
                LazyListIntervalContent.`item$default`(content, ComposableLambdaImpl(908529212, selectItem, true))
                val openItem = `ExportUiKt$$ExternalSyntheticLambda0`(18, appState, onOpen)
                LazyListIntervalContent.`item$default`(content, ComposableLambdaImpl(423583963, openItem, true))
                LazyListIntervalContent.`item$default`(content, GuideKt.`_lambda$_61361286`)
                // onConfirm comes from slot `f$5` for this id, as stored by the constructor taking
                // AppState.
                val confirmItem = BridgeServiceExternalSyntheticLambda245(onConfirm, firstState, secondState, 9)
                LazyListIntervalContent.`item$default`(content, ComposableLambdaImpl(-546306535, confirmItem, true))
                LazyListIntervalContent.`item$default`(content, GuideKt.`_lambda$_1031251784`)
            }
            4 -> {
                val appState = `f$0` as AppState
                val firstAction = `f$1` as Function0<*>
                val secondAction = `f$2` as Function0<*>
                val thirdAction = `f$3` as Function0<*>
                val fourthAction = `f$4` as Function0<*>
                val fifthAction = `f$5` as Function0<*>
                val content = o as LazyListIntervalContent
                val actionsItem = AiScreenKtExternalSyntheticLambda59(firstAction, secondAction, thirdAction, appState, 7)
                LazyListIntervalContent.`item$default`(content, ComposableLambdaImpl(665342477, actionsItem, true))
                val moreItem = `ExportUiKt$$ExternalSyntheticLambda0`(16, fourthAction, fifthAction)
                LazyListIntervalContent.`item$default`(content, ComposableLambdaImpl(-18360060, moreItem, true))
                LazyListIntervalContent.`item$default`(content, GuideKt.`_lambda$_378819771`)
                // Only the newest 150 log entries are listed
                val entries = appState.log.take(150)
                // take returns at most 150 entries from the front of appState.log. A log of 400
                // entries gives 150 items, and an empty log gives none.
                val size = entries.size
                // No keys are passed, so items are identified by position. The content-type and
                // item lambdas close over the same truncated list, so their indexes line up.
                val contentType = DndDialogItemContent(entries, 3)
                val entryContent = `LazyListIntervalContent$item$3`(1, entries)
                content.items(size, null, contentType, ComposableLambdaImpl(802480018, entryContent, true))
            }
            else -> {
                val scope = `f$0` as CoroutineScope
                val name = `f$1` as String
                val store = `f$2` as VoicemailStore
                val context = `f$4` as Context
                val state = `f$3` as MutableState<*>
                val progress = `f$5` as ParcelableSnapshotMutableIntState
                val uri = o as Uri?
                if (uri != null) {
                    JobKt.`launch$default`(
                        scope,
                        null,
                        `MutatorMutex$mutate$2`(name, store, context, uri, state, progress, null, 7),
                        3
                    )
                }
            }
        }
        // Every branch returns Unit, including the Uri branch that only launches work.
        return Unit
    }

    /**
     * For id 3, onConfirm is stored in `f$5` and the two states in `f$3` and `f$4`, matching the
     * reads in branch 3.
     */
    constructor(
        appState: AppState,
        onSelect: Function1<*, *>,
        onOpen: Function0<*>,
        onConfirm: Function0<*>,
        firstState: MutableState<*>,
        secondState: MutableState<*>
    ) {
        this.`$r8$classId` = 3
        this.`f$0` = appState
        this.`f$1` = onSelect
        this.`f$2` = onOpen
        this.`f$5` = onConfirm
        this.`f$3` = firstState
        this.`f$4` = secondState
    }

    /**
     * The caller picks classId and must pass values in the slot order its branch casts them from.
     * An id outside 0–4 routes to the Uri branch.
     */
    constructor(
        first: Any?,
        second: Any?,
        third: Any?,
        fourth: Any?,
        fifth: Any?,
        sixth: Any?,
        classId: Int
    ) {
        this.`$r8$classId` = classId
        this.`f$0` = first
        this.`f$1` = second
        this.`f$2` = third
        this.`f$3` = fourth
        this.`f$4` = fifth
        this.`f$5` = sixth
    }

    /**
     * For id 2, colors goes into `f$5`, while usage, action, intState, series and text fill
     * `f$0`–`f$4`, the layout branch 2 reads.
     */
    constructor(
        usage: JSONObject?,
        colors: IosColors,
        action: Function0<*>,
        intState: ParcelableSnapshotMutableIntState,
        series: JSONArray,
        text: String
    ) {
        this.`$r8$classId` = 2
        this.`f$0` = usage
        this.`f$5` = colors
        this.`f$1` = action
        this.`f$2` = intState
        this.`f$3` = series
        this.`f$4` = text
    }
}
