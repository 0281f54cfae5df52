/*
 * Holds two composable bodies behind one invoke, chosen by switchId. For 0 it renders the
 * automation card with an auto-reply switch and an auto-notes switch. For 1 it recomposes
 * DetailRow with the arguments stored at construction. The composer and changed flags arrive as
 * invoke's arguments, and each switch callback stays cached in the slot table until one of its
 * inputs changes.
 */
package app.zenvavan.android.ui

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.Modifier
import androidx.core.os.BundleKt
import app.zenvavan.android.ai.AiBiz
import app.zenvavan.android.client.RowDivider
import app.zenvavan.android.global.R

/** Composable content lambdas for the AI automation card and detail rows; [switchId] selects which body runs. */
@Suppress("UNCHECKED_CAST")
class AiBizFormLambda13 : Function2<Any?, Any?, Any?> {
    /**
     * 0 selects the automation switches and 1 the DetailRow call; the meaning of f0 to f5 follows
     * from which constructor set it.
     */
    val switchId: Int
    /**
     * In branch 0 this is the count shown in the auto detail text; in branch 1 it is the defaults
     * bitmask passed on to DetailRow.
     */
    val f0: Int
    val f3: Any?
    val f5: Any?
    val f4: Any?
    val f2: Boolean

    val f1: Any?

    constructor(count: Int, prefs: AiBiz, enabled: Boolean, onSave: Function2<*, *, *>, state: Function2<*, *, *>, error: MutableState<*>) {
        switchId = 0
        f0 = count
        f1 = prefs
        f2 = enabled
        f3 = onSave
        f4 = state
        f5 = error
    }

    /**
     * Only defaults is kept from the flag arguments; invoke computes the changed flags for
     * DetailRow itself.
     */
    constructor(label: String, value: String, modifier: Modifier, copied: Boolean, content: ComposableLambdaImpl, changed: Int, defaults: Int) {
        switchId = 1
        f1 = label
        f3 = value
        f4 = modifier
        f2 = copied
        f5 = content
        f0 = defaults
    }

    override fun invoke(p1: Any?, p2: Any?): Any? {
        if (switchId == 1) {
            val impl1 = p1 as ComposerImpl
            val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(24577)
            DetailRow(f1 as String, f3 as String, f4 as Modifier, f2, f5 as ComposableLambdaImpl, impl1, updateChangedFlags, f0)
        } else {
            val biz = f1 as AiBiz
            val function = f3 as Function2<*, *, *>
            val function1 = f4 as Function2<*, *, *>
            val state = f5 as MutableState<*>
            val impl = p1 as ComposerImpl
            val intValue = p2 as Int
            if (impl.shouldExecute(intValue and 1, (intValue and 3) != 2)) {
                val s = BundleKt.stringResource(R.string.ai_auto_switch, impl)
                // The detail text is formatted with f0 and biz.autoPerDay, for example 4 and 10.
                val s1 = BundleKt.stringResource(R.string.ai_auto_detail, arrayOf<Any>(f0, biz.autoPerDay), impl)
                val auto = biz.auto
                val z = f2
                // The auto toggle captures the enabled flag and both handlers, so a change in any
                // of them rebuilds it. The auto-notes toggle below depends only on function1.
                val z1 = impl.changed(z) or impl.changed(function) or impl.changed(function1)
                var o2 = impl.rememberedValue()
                val policy = Composer.Companion.Empty
                if (z1 || o2 === policy) {
                    o2 = AiBizFormLambda46(z, function, function1, state, 0)
                    impl.updateRememberedValue(o2)
                }
                SwitchRow(s, s1, auto, o2 as Function1<Boolean, Unit>, impl, 0)
                RowDivider(0.0f, impl, 0)
                val s2 = BundleKt.stringResource(R.string.ai_auto_notes, impl)
                val s3 = BundleKt.stringResource(R.string.ai_auto_notes_detail, impl)
                val autoNotes = biz.autoNotes
                val changed = impl.changed(function1)
                var o3 = impl.rememberedValue()
                if (changed || o3 === policy) {
                    o3 = AiBizFormLambda22(5, function1)
                    impl.updateRememberedValue(o3)
                }
                SwitchRow(s2, s3, autoNotes, o3 as Function1<Boolean, Unit>, impl, 0)
            } else {
                impl.skipToGroupEnd()
            }
        }
        return Unit
    }
}
