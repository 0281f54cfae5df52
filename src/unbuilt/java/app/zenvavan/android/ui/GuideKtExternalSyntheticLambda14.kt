/*
 * Wraps one deferred composable call: a constructor stores up to two objects and one int, and
 * invoke casts them back and calls the composable that classId picks, with the composer as
 * invoke's first argument. The second invoke argument is ignored and the result is always Unit.
 * The stored objects must have the types that the chosen branch casts them to, or invoke throws
 * ClassCastException.
 */
package app.zenvavan.android.ui

import androidx.compose.animation.core.Transition
import androidx.compose.foundation.ImageKt
import androidx.compose.foundation.layout.BoxScopeInstance
import androidx.compose.foundation.lazy.LazyListItemProviderImpl
import androidx.compose.foundation.text.AnnotatedStringResolveInlineContentKt
import androidx.compose.foundation.text.BasicTextKt
import androidx.compose.foundation.text.selection.TextFieldSelectionManager
import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.ProvidedValue
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import app.zenvavan.android.client.IosStyleKt

// Shared composable callback; classId selects which body runs.
@Suppress("UNCHECKED_CAST")
class GuideKtExternalSyntheticLambda14 : Function2<Any?, Any?, Any?> {
    /**
     * Set to 11 or 3 by the two typed constructors, or to any value through the third; any value
     * outside 0 to 10, including 11, falls to the else branch.
     */
    val classId: Int
    /**
     * Holds the caller's changed flags in most branches, but a plain data value in branch 3 (the
     * item index) and in the else branch (the first argument of DevicesSetAsideCard), where the
     * flags are built from 1 alone.
     */
    val intArg: Int
    val first: Any?
    val second: Any?

    constructor(value: Int, firstAction: Function0<Unit>, secondAction: Function0<Unit>, marker: Int) {
        this.classId = 11
        this.intArg = value
        this.first = firstAction
        this.second = secondAction
    }

    constructor(provider: LazyListItemProviderImpl, index: Int, key: Any?, marker: Int) {
        this.classId = 3
        this.first = provider
        this.intArg = index
        this.second = key
    }

    constructor(target: Any?, argument: Any?, changed: Int, id: Int) {
        this.classId = id
        this.first = target
        this.second = argument
        this.intArg = changed
    }

    override fun invoke(p1: Any?, p2: Any?): Any? {
        val composer = p1 as ComposerImpl
        when (this.classId) {
            // Bit 0 is set before updateChangedFlags adjusts the flags, so a stored 6 goes in as
            // 7; the branches below repeat this pattern.
            0 -> GuideKt.MockToast(this.first as BoxScopeInstance, this.second as String, composer, AnchoredGroupPath.updateChangedFlags(this.intArg or 1))
            1 -> {
                val changedFlags = AnchoredGroupPath.updateChangedFlags(this.intArg or 1)
                (this.first as Transition<Any?>).`animateTo$animation_core`(this.second, composer, changedFlags)
            }
            2 -> ImageKt.Canvas(this.first as Modifier, this.second as Function1<Any?, Unit>, composer, AnchoredGroupPath.updateChangedFlags(this.intArg or 1))
            3 -> {
                val changedFlags = AnchoredGroupPath.updateChangedFlags(1)
                (this.first as LazyListItemProviderImpl).Item(this.intArg, this.second, composer, changedFlags)
            }
            4 -> AnnotatedStringResolveInlineContentKt.InlineChildren(this.first as AnnotatedString, this.second as List<Any?>, composer, AnchoredGroupPath.updateChangedFlags(this.intArg or 1))
            5 -> BasicTextKt.ContextMenuArea(this.first as TextFieldSelectionManager, this.second as ComposableLambdaImpl, composer, AnchoredGroupPath.updateChangedFlags(this.intArg or 1))
            6 -> AnchoredGroupPath.CompositionLocalProvider(this.first as ProvidedValue<*>, this.second as Function2<Any?, Any?, Unit>, composer, AnchoredGroupPath.updateChangedFlags(this.intArg or 1))
            7 -> AnchoredGroupPath.CompositionLocalProvider(this.first as Array<ProvidedValue<*>>, this.second as Function2<Any?, Any?, Unit>, composer, AnchoredGroupPath.updateChangedFlags(this.intArg or 1))
            8 -> {
                // Unlike the other branches, bit 0 is set after updateChangedFlags runs, so it
                // stays in the result whatever the adjustment does.
                val changedFlags = AnchoredGroupPath.updateChangedFlags(this.intArg) or 1
                (this.first as ComposableLambdaImpl).invoke(this.second, composer, changedFlags)
            }
            9 -> IosStyleKt.BarButton(this.first as Function0<Unit>, this.second as ComposableLambdaImpl, composer, AnchoredGroupPath.updateChangedFlags(this.intArg or 1))
            10 -> GuideKt.ApproveDialog(this.first as DashActions, this.second as Function1<Any?, Unit>, composer, AnchoredGroupPath.updateChangedFlags(this.intArg or 1))
            else -> {
                val changedFlags = AnchoredGroupPath.updateChangedFlags(1)
                GuideKt.DevicesSetAsideCard(this.intArg, this.first as Function0<Unit>, this.second as Function0<Unit>, composer, changedFlags)
            }
        }
        return Unit
    }
}
