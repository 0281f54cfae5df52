/*
 * Wraps one deferred call that holds up to three objects and one int fixed at construction, and
 * runs it when invoked. Most branches treat the first invoke argument as the composer and call a
 * composable with the stored values. Branch 15 instead acts as a result callback: it takes a list
 * and a flag and writes them into two states. Each typed constructor fixes classId and puts its
 * values in the fields the matching branch casts back from, while the two generic constructors
 * accept any id; the result is always Unit.
 */
package app.zenvavan.android.ui

import androidx.compose.foundation.contextmenu.ContextMenuColors
import androidx.compose.foundation.contextmenu.ContextMenuUi_androidKt
import androidx.compose.foundation.layout.PaddingValuesImpl
import androidx.compose.foundation.lazy.LazyListItemProviderImpl
import androidx.compose.foundation.lazy.layout.LazyLayoutKt
import androidx.compose.foundation.lazy.layout.LazySaveableStateHolder
import androidx.compose.foundation.text.TextLinkScope
import androidx.compose.foundation.text.contextmenu.data.TextContextMenuSession
import androidx.compose.foundation.text.contextmenu.internal.`ComposableSingletons$DefaultTextContextMenuDropdownProvider_androidKt`
import androidx.compose.foundation.text.contextmenu.internal.DefaultTextContextMenuDropdownProvider_androidKt
import androidx.compose.foundation.text.contextmenu.provider.TextContextMenuDataProvider
import androidx.compose.foundation.text.selection.OffsetProvider
import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ParcelableSnapshotMutableIntState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.runtime.saveable.SaveableStateHolderImpl
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.zenvavan.android.ai.AiSettings
import app.zenvavan.android.client.IosStyleKt
import org.json.JSONObject
import kotlin.math.MathKt

// Shared callback with up to three captured objects and one int; classId selects which body runs.
@Suppress("UNCHECKED_CAST")
class GuideKtExternalSyntheticLambda4 : Function2<Any?, Any?, Any?> {
    /**
     * Branches 0 to 16 are explicit; any other value runs MethodPicker.
     */
    val classId: Int
    /**
     * Holds the caller's changed flags in most branches. Branches 0, 1, 3, 11 and the else branch
     * pass it on as a separate argument and build their flags from 1, and branch 15 compares it
     * with the current index.
     */
    val intArg: Int
    val first: Any?
    val second: Any?
    val third: Any?

    constructor(index: Int, currentIndex: ParcelableSnapshotMutableIntState, listState: MutableState<Any?>, flagState: MutableState<Any?>) {
        // Sets up the guard in branch 15: index is the position this request was made for, and on
        // delivery it is compared with the live value in currentIndex.
        this.classId = 15
        this.intArg = index
        this.first = currentIndex
        this.second = listState
        this.third = flagState
    }

    constructor(modifier: Modifier, colors: ContextMenuColors, builder: Function1<Any?, Unit>, marker: Int, changed: Int) {
        // changed is stored in intArg, but branch 1 passes it as the last argument of
        // ContextMenuColumnBuilder, not as flags.
        this.classId = 1
        this.first = modifier
        this.second = colors
        this.third = builder
        this.intArg = changed
    }

    constructor(modifier: Modifier, local: ProvidableCompositionLocal<*>, content: ComposableLambdaImpl, changed: Int) {
        this.classId = 7
        val defaultMenu = `ComposableSingletons$DefaultTextContextMenuDropdownProvider_androidKt`.`lambda$636288403`
        this.first = modifier
        this.second = local
        this.third = content
        this.intArg = changed
    }

    constructor(settings: AiSettings, target: AiScreenKtLocalAiSettingsTarget11, padding: PaddingValuesImpl, changed: Int) {
        this.classId = 12
        // Padding goes to first and settings to second, the reverse of the parameter order; branch
        // 12 casts from this same placement, so the two must change together.
        this.second = settings
        this.third = target
        this.first = padding
        this.intArg = changed
    }

    /**
     * The two generic constructors differ only in where intArg sits among the parameters; both
     * fill the same fields.
     */
    constructor(first: Any?, second: Any?, intArg: Int, third: Any?, marker: Int, id: Int) {
        this.classId = id
        this.first = first
        this.second = second
        this.intArg = intArg
        this.third = third
    }

    constructor(first: Any?, second: Any?, third: Any?, intArg: Int, id: Int) {
        this.classId = id
        this.first = first
        this.second = second
        this.third = third
        this.intArg = intArg
    }

    constructor(tabs: ArrayList<Any?>, selected: Int, onSelect: Function1<Any?, Unit>, modifier: Modifier, marker: Int) {
        this.classId = 11
        this.first = tabs
        this.intArg = selected
        this.second = onSelect
        this.third = modifier
    }

    constructor(usage: JSONObject, padding: PaddingValuesImpl, onBack: Function0<Unit>, changed: Int) {
        // As with the settings constructor, padding goes to first and the usage object to second,
        // matching the casts in branch 13.
        this.classId = 13
        this.second = usage
        this.first = padding
        this.third = onBack
        this.intArg = changed
    }

    override fun invoke(p1: Any?, p2: Any?): Any? {
        val unit = Unit
        when (this.classId) {
            0 -> {
                val changedFlags = AnchoredGroupPath.updateChangedFlags(1)
                GuideKt.GuideScreen(this.first as PaddingValuesImpl, this.second as GuideBrand, this.intArg, this.third as Function0<Unit>, p1 as ComposerImpl, changedFlags)
                return unit
            }
            1 -> {
                ContextMenuUi_androidKt.ContextMenuColumnBuilder(this.first as Modifier, this.second as ContextMenuColors, this.third as Function1<Any?, Unit>, p1 as ComposerImpl, AnchoredGroupPath.updateChangedFlags(1), this.intArg)
                return unit
            }
            2 -> {
                // Here intArg is the caller's changed flags; bit 0 is set before
                // updateChangedFlags, so a stored 4 goes in as 5, and branches 4 to 8, 10, 12 to
                // 14 and 16 follow the same pattern.
                ContextMenuUi_androidKt.ContextMenuColumn(this.first as ContextMenuColors, this.second as Modifier, this.third as ComposableLambdaImpl, p1 as ComposerImpl, AnchoredGroupPath.updateChangedFlags(this.intArg or 1))
                return unit
            }
            3 -> {
                val changedFlags = AnchoredGroupPath.updateChangedFlags(1)
                LazyLayoutKt.SkippableItem_JVlU9Rs(this.first as LazyListItemProviderImpl, this.second, this.intArg, this.third, p1 as ComposerImpl, changedFlags)
                return unit
            }
            4 -> {
                (this.first as LazySaveableStateHolder).SaveableStateProvider(this.second, this.third as ComposableLambdaImpl, p1 as ComposerImpl, AnchoredGroupPath.updateChangedFlags(this.intArg or 1))
                return unit
            }
            5 -> {
                (this.first as TextLinkScope).StyleAnnotation(this.second as Array<Any?>, this.third as Function1<Any?, Unit>, p1 as ComposerImpl, AnchoredGroupPath.updateChangedFlags(this.intArg or 1))
                return unit
            }
            6 -> {
                DefaultTextContextMenuDropdownProvider_androidKt.OpenContextMenu(this.first as TextContextMenuSession, this.second as TextContextMenuDataProvider, this.third as Function0<Unit>, p1 as ComposerImpl, AnchoredGroupPath.updateChangedFlags(this.intArg or 1))
                return unit
            }
            7 -> {
                val defaultMenu = `ComposableSingletons$DefaultTextContextMenuDropdownProvider_androidKt`.`lambda$636288403`
                MathKt.ProvideBasicTextContextMenu(this.first as Modifier, this.second as ProvidableCompositionLocal<*>, this.third as ComposableLambdaImpl, p1 as ComposerImpl, AnchoredGroupPath.updateChangedFlags(this.intArg or 1))
                return unit
            }
            8 -> {
                MathKt.HandlePopup(this.first as OffsetProvider, this.second as Alignment, this.third as ComposableLambdaImpl, p1 as ComposerImpl, AnchoredGroupPath.updateChangedFlags(this.intArg or 1))
                return unit
            }
            9 -> {
                (this.first as ComposableLambdaImpl).invoke(this.second, this.third, p1 as ComposerImpl, AnchoredGroupPath.updateChangedFlags(this.intArg) or 1)
                return unit
            }
            10 -> {
                (this.first as SaveableStateHolderImpl).SaveableStateProvider(this.second, this.third as ComposableLambdaImpl, p1 as ComposerImpl, AnchoredGroupPath.updateChangedFlags(this.intArg or 1))
                return unit
            }
            11 -> {
                val changedFlags2 = AnchoredGroupPath.updateChangedFlags(1)
                IosStyleKt.FloatingTabBar(this.first as ArrayList<Any?>, this.intArg, this.second as Function1<Any?, Unit>, this.third as Modifier, p1 as ComposerImpl, changedFlags2)
                return unit
            }
            12 -> {
                GuideKt.AiKnowledgeForm(this.second as AiSettings, this.third as AiScreenKtLocalAiSettingsTarget11, this.first as PaddingValuesImpl, p1 as ComposerImpl, AnchoredGroupPath.updateChangedFlags(this.intArg or 1))
                return unit
            }
            13 -> {
                GuideKt.AiUsageView(this.second as JSONObject, this.first as PaddingValuesImpl, this.third as Function0<Unit>, p1 as ComposerImpl, AnchoredGroupPath.updateChangedFlags(this.intArg or 1))
                return unit
            }
            14 -> {
                GuideKt.DndDialog(this.first as List<Any?>, this.second as Function2<Any?, Any?, Unit>, this.third as Function0<Unit>, p1 as ComposerImpl, AnchoredGroupPath.updateChangedFlags(this.intArg or 1))
                return unit
            }
            15 -> {
                val parcelableSnapshotMutableIntState = this.first as ParcelableSnapshotMutableIntState
                val listState = this.second as MutableState<Any?>
                val flagState = this.third as MutableState<Any?>
                // A null list is accepted and stored as is; p2 must be a Boolean, or the cast
                // throws.
                val list = p1 as List<Any?>?
                val flag = p2 as Boolean
                // Apply the result only while the captured index is still the current one.
                if (this.intArg == parcelableSnapshotMutableIntState.intValue) {
                    // Example: a request made at index 2 that arrives after the index has moved to
                    // 3 is dropped, and both states keep their old values; when the indexes match,
                    // the list is written before the flag.
                    listState.value = list
                    flagState.value = flag
                }
                return unit
            }
            16 -> {
                SettingsScreensKt.LinkRow(this.first as String, this.second as String, this.third as Function0<Unit>, p1 as ComposerImpl, AnchoredGroupPath.updateChangedFlags(this.intArg or 1))
                return unit
            }
            else -> {
                val changedFlags = AnchoredGroupPath.updateChangedFlags(1)
                // Every id not listed above reaches this branch, and the casts below then decide
                // whether the call succeeds.
                SettingsScreensKt.MethodPicker(this.first as String, this.second as List<Any?>, this.intArg, this.third as Function1<Any?, Unit>, p1 as ComposerImpl, changedFlags)
                return unit
            }
        }
    }
}
