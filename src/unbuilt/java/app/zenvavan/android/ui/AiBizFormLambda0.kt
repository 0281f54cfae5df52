/*
 * Renders four settings blocks for the AI screens as composable content lambdas that share one
 * invoke, which branches on switchId: a notes list with an add row, a dashboard switch, a backup
 * switch with a device picker, and a routing switch with an optional record-all switch. The
 * composer and its changed flags arrive as the two invoke arguments. Each branch either skips to
 * its group end or emits rows through SwitchRow, LinkRow and RowDivider. Every row callback is
 * cached in the composer's slot table and rebuilt only when one of its captured inputs reports a
 * change, so recomposition keeps callback instances stable.
 */
package app.zenvavan.android.ui

import androidx.compose.foundation.ImageKt
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.LayoutWeightElement
import androidx.compose.foundation.layout.OffsetKt
import androidx.compose.foundation.layout.RowKt
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.layout.internal.InlineClassHelperKt
import androidx.compose.material.icons.filled.CallKt
import androidx.compose.material3.IconKt
import androidx.compose.material3.TextKt
import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.MutableState
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.node.ComposeUiNode
import androidx.core.os.BundleKt
import app.zenvavan.android.AppActivityLambda25
import app.zenvavan.android.AppActivityOutline3
import app.zenvavan.android.BridgeServiceLambda56
import app.zenvavan.android.ai.AiBiz
import app.zenvavan.android.ai.AiDevice
import app.zenvavan.android.ai.AiNote
import app.zenvavan.android.ai.AiSettings
import app.zenvavan.android.ai.DashInfo
import app.zenvavan.android.ai.OrgSettings
import app.zenvavan.android.client.IosColors
import app.zenvavan.android.client.RowDivider
import app.zenvavan.android.global.R

/** Composable content lambdas of the AI settings forms; [switchId] selects which body runs. */
@Suppress("UNCHECKED_CAST")
class AiBizFormLambda0 : Function2<Any?, Any?, Any?> {
    /**
     * Chooses the branch in invoke: 0 is the notes list, 1 the backup devices, 2 the dashboard,
     * and any other value the routing switches. The meaning and type of f0 to f4 depend on it, and
     * each branch casts them to its own types, so a mismatched constructor call fails with
     * ClassCastException during composition.
     */
    val switchId: Int
    /**
     * Model the branch reads: AiBiz for 0, AiSettings for 1, DashInfo for 2, OrgSettings
     * otherwise.
     */
    val f0: Any?
    val f1: Any?

    val f2: Any?
    val f3: MutableState<*>
    /**
     * Holds a MutableState in branch 0 and the routing branch, the IosColors palette in branch 1,
     * and the string key in branch 2.
     */
    val f4: Any?

    constructor(info: DashInfo, actions: DashActions, values: Map<*, *>, key: String, state: MutableState<*>) {
        switchId = 2
        f0 = info
        f1 = actions
        f2 = values
        f4 = key
        f3 = state
    }

    /**
     * General form used by the other branches; the arguments must match the casts of the chosen
     * switchId.
     */
    constructor(model: Any?, handler: Any?, extra: Any?, state: MutableState<*>, aux: Any?, switchId: Int) {
        this.switchId = switchId
        f0 = model
        f1 = handler
        f2 = extra
        f3 = state
        f4 = aux
    }

    /**
     * p1 is the ComposerImpl and p2 the changed-flags integer, and the result is always Unit. Each
     * branch follows the same frame: decide whether it may skip, emit its rows, and otherwise call
     * skipToGroupEnd so the previous output is reused.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        if (switchId == 0) {
            val biz = f0 as AiBiz
            val function = f1 as Function2<*, *, *>
            val function1 = f2 as Function2<*, *, *>?
            val state = f4 as MutableState<*>
            val impl = p1 as ComposerImpl
            val intValue = p2 as Int
            // Runs the body unless the low two bits of the flags equal 2 and the composer allows
            // skipping. For flags 2, (2 and 3) != 2 is false, so the body may be skipped; flags 0
            // or 3 make it run.
            if (impl.shouldExecute(intValue and 1, (intValue and 3) != 2)) {
                val s = BundleKt.stringResource(R.string.ai_notes_switch, impl)
                val notes = biz.notes
                // The detail text is formatted with the current note count and the cap of 20, for
                // example 5 and 20 when there are five notes.
                val s1 = BundleKt.stringResource(R.string.ai_notes_detail, arrayOf<Any>(notes.size, 20), impl)
                val notesOn = biz.notesOn
                val changed = impl.changed(function)
                var o2 = impl.rememberedValue()
                val policy = Composer.Companion.Empty
                // Slot-table cache: the toggle callback is rebuilt on first composition (Empty) or
                // when function changed; otherwise the stored instance is reused, so SwitchRow
                // gets a stable lambda.
                if (changed || o2 === policy) {
                    o2 = AiBizFormLambda22(4, function)
                    impl.updateRememberedValue(o2)
                }
                SwitchRow(s, s1, notesOn, o2 as Function1<Boolean, Unit>, impl, 0)
                // A keyed group wraps the variable-length note loop and is closed by end(false)
                // after it, so the slot layout stays balanced whatever the list size.
                impl.startReplaceGroup(308304047)
                val state1 = f3
                for (note: AiNote in notes) {
                    RowDivider(0.0f, impl, 0)
                    // An empty title falls back to the first 40 characters of the body, and the
                    // subtitle shows at most 120. A 300-character note with no title gives a
                    // 40-character title and a 120-character subtitle.
                    val title = note.title.ifEmpty { note.body.take(40) }
                    val s2 = note.body.take(120)
                    // Each note's click callback is keyed on that note, so editing one note
                    // rebuilds only its own callback.
                    val changed1 = impl.changed(note)
                    var o3 = impl.rememberedValue()
                    if (changed1 || o3 === policy) {
                        o3 = GuideLambda2(26, note, state1)
                        impl.updateRememberedValue(o3)
                    }
                    LinkRow(title, s2, o3 as Function0<Unit>, impl, 0)
                }
                impl.end(false)
                // The add row appears only while fewer than 20 notes exist. At 20 the else branch
                // opens an empty group instead, so both paths open exactly one group for the
                // end(false) below.
                if (notes.size < 20) {
                    impl.startReplaceGroup(967713633)
                    RowDivider(0.0f, impl, 0)
                    val s2 = BundleKt.stringResource(R.string.ai_notes_add, impl)
                    val s3 = BundleKt.stringResource(R.string.ai_notes_add_detail, impl)
                    var o3 = impl.rememberedValue()
                    // Only Empty is checked here, so the callback created on first composition,
                    // with state1 captured, is kept for the life of this slot.
                    if (o3 === policy) {
                        o3 = AppActivityLambda25(state1, 18)
                        impl.updateRememberedValue(o3)
                    }
                    LinkRow(s2, s3, o3 as Function0<Unit>, impl, 0x180)
                } else {
                    impl.startReplaceGroup(953664898)
                }
                impl.end(false)
                // The import row appears only when the optional second handler is non-null; with
                // null, only an empty group is opened.
                if (function1 != null) {
                    impl.startReplaceGroup(968001809)
                    RowDivider(0.0f, impl, 0)
                    val s2 = BundleKt.stringResource(R.string.ai_notes_from, impl)
                    val s3 = BundleKt.stringResource(R.string.ai_notes_from_detail, impl)
                    var o3 = impl.rememberedValue()
                    if (o3 === policy) {
                        o3 = AppActivityLambda25(state, 19)
                        impl.updateRememberedValue(o3)
                    }
                    LinkRow(s2, s3, o3 as Function0<Unit>, impl, 0x180)
                } else {
                    impl.startReplaceGroup(953664898)
                }
                impl.end(false)
            } else {
                impl.skipToGroupEnd()
            }
        } else {
            // Dashboard branch: a single switch bound to info.on.
            if (switchId == 2) {
                val info = f0 as DashInfo
                val actions = f1 as DashActions
                val s = f4 as String
                val impl = p1 as ComposerImpl
                val intValue = p2 as Int
                if (impl.shouldExecute(intValue and 1, (intValue and 3) != 2)) {
                    val s1 = BundleKt.stringResource(R.string.dash_switch, impl)
                    val s2 = BundleKt.stringResource(R.string.dash_switch_detail, impl)
                    val on = info.on
                    val changed = impl.changed(actions)
                    val o2 = f2
                    // The callback captures actions, the values map and the key, so a change in
                    // any of the three rebuilds it. changedInstance compares the map by identity,
                    // not by contents.
                    val z = changed or impl.changedInstance(o2) or impl.changed(s)
                    var o3 = impl.rememberedValue()
                    if (z || o3 === Composer.Companion.Empty) {
                        o3 = AiScreenLambda7(actions, f3, s, o2 as Map<*, *>)
                        impl.updateRememberedValue(o3)
                    }
                    SwitchRow(s1, s2, on, o3 as Function1<Boolean, Unit>, impl, 0)
                } else {
                    impl.skipToGroupEnd()
                }
            } else {
                // Backup branch: the switch shows on whenever settings.backup is a non-empty
                // string; no separate boolean is read.
                if (switchId == 1) {
                    val settings = f0 as AiSettings
                    val target = f1
                    val colors = f4 as IosColors
                    val impl = p1 as ComposerImpl
                    val intValue = p2 as Int
                    if (impl.shouldExecute(intValue and 1, (intValue and 3) != 2)) {
                        val s = BundleKt.stringResource(R.string.ai_backup_switch, impl)
                        val s1 = BundleKt.stringResource(R.string.ai_backup_detail, impl)
                        val backup = settings.backup
                        val z = backup.length > 0
                        val changedInstance = impl.changedInstance(target)
                        val o3 = f2
                        val z1 = changedInstance or impl.changedInstance(o3) or impl.changedInstance(settings)
                        var o4 = impl.rememberedValue()
                        val state = f3
                        val policy = Composer.Companion.Empty
                        if (z1 || o4 === policy) {
                            o4 = AiScreenLambda7(settings, target, state, o3, 0)
                            impl.updateRememberedValue(o4)
                        }
                        SwitchRow(s, s1, z, o4 as Function1<Boolean, Unit>, impl, 0)
                        // Device rows are emitted only while a backup id is set, so turning the
                        // switch off removes every device row in one replace group.
                        if (backup.length > 0) {
                            impl.startReplaceGroup(-1797519175)
                            for (device: AiDevice in settings.backupOptions) {
                                RowDivider(0.0f, impl, 0)
                                val element = SizeKt.FillWholeMaxWidth
                                // Each device row's click callback depends on the device and the
                                // three captured objects, and is rebuilt when any of them changes.
                                val z2 = impl.changed(device) or impl.changedInstance(settings) or
                                    impl.changedInstance(target) or impl.changedInstance(o3)
                                var o5 = impl.rememberedValue()
                                if (z2 || o5 === policy) {
                                    o5 = AiScreenLambda8(device, settings, target, state, o3, 0)
                                    impl.updateRememberedValue(o5)
                                }
                                // Row modifier: full width, clickable with the remembered
                                // callback, then 20 horizontal and 14 vertical padding applied
                                // inside the clickable area.
                                val modifier = OffsetKt.padding_VpY3zN4(
                                    ImageKt.`clickable_oSLSa3U$default`(element, null, o5 as Function0<Unit>, 15),
                                    20.0f,
                                    14.0f,
                                )
                                val vertical = Alignment.Companion.CenterVertically
                                val rowPolicy = RowKt.rowMeasurePolicy(Arrangement.Start, vertical, impl, 48)
                                val hashCode = impl.compositeKeyHashCode.hashCode()
                                val localMap = impl.currentCompositionLocalScope()
                                val materialized = AbsoluteAlignment.materializeModifier(impl, modifier)
                                val constructor = ComposeUiNode.Companion.Constructor
                                // Emit the Row layout node by hand
                                impl.startReusableNode()
                                // A new layout node is created on first insertion. On
                                // recomposition the existing node is reused and only its
                                // properties are updated below.
                                if (impl.inserting) {
                                    impl.createNode(constructor)
                                } else {
                                    impl.useNode()
                                }
                                // Measure policy, composition locals, key hash and modifier are
                                // written into the node in this order; end(true) below closes the
                                // node group opened by startReusableNode.
                                AnchoredGroupPath.set_impl(impl, rowPolicy, ComposeUiNode.Companion.SetMeasurePolicy)
                                AnchoredGroupPath.set_impl(impl, localMap, ComposeUiNode.Companion.SetResolvedCompositionLocals)
                                val setHash = ComposeUiNode.Companion.SetCompositeKeyHash
                                // The hash is written only when inserting or when the stored value
                                // differs from the current compositeKeyHashCode, which avoids
                                // redundant node updates.
                                if (impl.inserting || impl.rememberedValue() != hashCode) {
                                    AppActivityOutline3.m(hashCode, impl, hashCode, setHash)
                                }
                                AnchoredGroupPath.set_impl(impl, materialized, ComposeUiNode.Companion.SetModifier)
                                val name = device.name
                                val label = colors.label
                                val sp = BundleKt.getSp(17)
                                // The constant weight 1.0 passes this positive-weight check, so
                                // the throw is never reached.
                                if (!(1.0f > 0.0)) {
                                    InlineClassHelperKt.throwIllegalArgumentException("invalid weight; must be greater than zero")
                                }
                                // Device name in 17 sp and the label color, weighted 1 with fill,
                                // so it takes all free width and pushes any check icon to the
                                // row's end.
                                TextKt.Text__4IGK_g(
                                    name,
                                    LayoutWeightElement(1.0f, true),
                                    label,
                                    sp,
                                    null,
                                    null,
                                    0L,
                                    null,
                                    0L,
                                    0,
                                    false,
                                    0,
                                    0,
                                    null,
                                    impl,
                                    3072,
                                    0,
                                    131056,
                                )
                                // Only the device whose id equals settings.backup gets the check
                                // icon, tinted with colors.brand. Other rows open an empty group
                                // so every row has the same slot shape.
                                if (device.id == backup) {
                                    impl.startReplaceGroup(-1516237479)
                                    IconKt.Icon_ww6aTOc(CallKt.getCheck(), null, null, colors.brand, impl, 0x30, 4)
                                } else {
                                    impl.startReplaceGroup(216533527)
                                }
                                impl.end(false)
                                // Closes the node started by startReusableNode; the end(false)
                                // above closed the icon's replace group.
                                impl.end(true)
                            }
                        } else {
                            impl.startReplaceGroup(-1797519176)
                        }
                        impl.end(false)
                    } else {
                        impl.skipToGroupEnd()
                    }
                } else {
                    // Any switchId other than 0, 1 or 2 lands here and shows the routing switch
                    // for OrgSettings.
                    val settings = f0 as OrgSettings
                    val function = f1 as Function2<*, *, *>
                    val state = f4 as MutableState<*>
                    val impl = p1 as ComposerImpl
                    val intValue = p2 as Int
                    if (impl.shouldExecute(intValue and 1, (intValue and 3) != 2)) {
                        val s = BundleKt.stringResource(R.string.ai_routing_switch, impl)
                        val s1 = BundleKt.stringResource(R.string.ai_routing_detail, impl)
                        val routing = settings.routing
                        val changed = impl.changed(function)
                        val o2 = f2
                        val z = changed or impl.changedInstance(o2)
                        var o3 = impl.rememberedValue()
                        val state1 = f3
                        val policy = Composer.Companion.Empty
                        if (z || o3 === policy) {
                            o3 = OrgSettingsScreenLambda0(function, state1, o2 as Map<*, *>, 2)
                            impl.updateRememberedValue(o3)
                        }
                        SwitchRow(s, s1, routing, o3 as Function1<Boolean, Unit>, impl, 0)
                        // The record-all switch appears only when settings.record is true. Its
                        // callback captures both states and the values map, and it is rebuilt when
                        // settings, function or the map changes.
                        if (settings.record) {
                            impl.startReplaceGroup(-1594973548)
                            RowDivider(0.0f, impl, 0)
                            val s2 = BundleKt.stringResource(R.string.ai_record_all_switch, impl)
                            val s3 = BundleKt.stringResource(R.string.ai_record_all_detail, impl)
                            val recordAll = settings.recordAll
                            val z1 = impl.changedInstance(settings) or impl.changed(function) or
                                impl.changedInstance(o2) or impl.changed(false)
                            var o4 = impl.rememberedValue()
                            if (z1 || o4 === policy) {
                                o4 = BridgeServiceLambda56(settings, o2, function, state1, state, 7)
                                impl.updateRememberedValue(o4)
                            }
                            SwitchRow(s2, s3, recordAll, o4 as Function1<Boolean, Unit>, impl, 0)
                        } else {
                            impl.startReplaceGroup(-1602005867)
                        }
                        impl.end(false)
                    } else {
                        impl.skipToGroupEnd()
                    }
                }
            }
        }
        return Unit
    }
}
