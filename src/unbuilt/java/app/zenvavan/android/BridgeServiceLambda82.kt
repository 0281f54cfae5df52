/*
 * Packs many unrelated zero-argument actions into one Function0, and the arity id picks the branch
 * when invoke runs. The single captured value is cast to whatever type that branch expects, so an
 * id paired with the wrong kind of value throws ClassCastException. Branches read a file, keep
 * Compose nodes up to date (overscroll, ripple, text substitution, context-menu data), save state,
 * resume recomposer frames, drain snapshot notifications and turn voicemail messages into JSON.
 * Nothing is stored beyond the id and the captured value, so each call works only on what was
 * captured.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.zenvavan.android

import android.app.ActivityOptions
import android.app.PendingIntent
import android.app.RemoteAction
import android.content.SharedPreferences
import android.os.Build
import android.util.Log
import android.view.View
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.InputMethodManager
import androidx.compose.animation.core.durationScale
import androidx.compose.foundation.AndroidEdgeEffectOverscrollEffect
import androidx.compose.foundation.AndroidEdgeEffectOverscrollFactory
import androidx.compose.foundation.LocalOverscrollFactory
import androidx.compose.foundation.ScrollingContainerNode
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.ScrollableNode
import androidx.compose.foundation.selection.ToggleableNode
import androidx.compose.foundation.text.LegacyTextFieldState
import androidx.compose.foundation.text.TextFieldScrollerPosition
import androidx.compose.foundation.text.contextmenu.data.TextContextMenuData
import androidx.compose.foundation.text.contextmenu.data.TextContextMenuSession
import androidx.compose.foundation.text.contextmenu.modifier.collectTextContextMenuData
import androidx.compose.foundation.text.contextmenu.modifier.TextContextMenuToolbarHandlerNode
import androidx.compose.foundation.text.contextmenu.provider.TextContextMenuDataProvider
import androidx.compose.foundation.text.input.internal.LegacyTextInputMethodRequest
import androidx.compose.foundation.text.modifiers.TextAnnotatedStringNode
import androidx.compose.foundation.text.modifiers.TextStringSimpleNode
import androidx.compose.material.ripple.AndroidRippleIndicationInstance
import androidx.compose.material.ripple.AndroidRippleNode
import androidx.compose.runtime.Recomposer
import androidx.compose.runtime.saveable.SaveableHolder
import androidx.compose.runtime.saveable.SaveableStateRegistryWrapper
import androidx.compose.runtime.snapshots.SnapshotStateObserver
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.isSpecified
import androidx.compose.ui.node.currentValueOf
import androidx.compose.ui.node.invalidateDraw
import androidx.compose.ui.node.invalidateMeasurement
import androidx.compose.ui.node.invalidateSemantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.platform.style.ShaderBrushSpan
import androidx.compose.ui.unit.IntRect
import androidx.core.os.bundleOf
import androidx.savedstate.Recreator
import androidx.savedstate.SavedStateRegistryOwner
import app.zenvavan.android.ai.AiBudget
import app.zenvavan.android.ai.VoicemailMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import org.json.JSONArray
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume

// Each id selects one of the deferred actions bundled into this class; the captured value depends on the id.
class BridgeServiceLambda82(
    @JvmField val arity: Int,
    @JvmField val `$receiver`: Any?,
) : Function0<Any?> {
    /**
     * The BridgeService argument is not kept. Only the file is stored, and id 0 makes invoke read
     * it.
     */
    constructor(`$receiver`: BridgeService, previous: File?) : this(0, previous)

    override fun invoke(): Any? = when (arity) {
        0 -> {
            val file = `$receiver` as File?
            // Missing or unreadable files yield null
            runCatching { file?.takeIf { it.exists() }?.readText() }.getOrNull()
        }
        // Reads the animation duration scale from the scope's coroutine context.
        1 -> (`$receiver` as CoroutineScope).coroutineContext.durationScale
        2 -> {
            val node = `$receiver` as ScrollingContainerNode
            // A provided factory of another type makes this cast throw, while null stays null.
            val factory = node.currentValueOf(LocalOverscrollFactory) as AndroidEdgeEffectOverscrollFactory?
            node.localOverscrollFactory = factory
            // An effect is built from the factory's context, density, glow color and padding only
            // when a factory was found. Otherwise both fields end up null.
            node.localOverscrollFactoryCreatedOverscrollEffect = factory?.let {
                AndroidEdgeEffectOverscrollEffect(it.context, it.density, it.glowColor, it.glowDrawPadding)
            }
            Unit
        }
        3 -> {
            (`$receiver` as Function0<*>).invoke()
            Unit
        }
        // Does not suspend. Gives null when the channel is empty or closed.
        4 -> (`$receiver` as Channel<*>).tryReceive().getOrNull()
        5 -> (`$receiver` as ScrollableNode).isAttached
        6 -> `$receiver` as Rect
        7 -> {
            val node = `$receiver` as ToggleableNode
            // Passes the flipped value to the callback. The node's value field itself is not
            // changed here.
            node.onValueChange.invoke(!node.value)
            Unit
        }
        8 -> `$receiver` as AnnotatedString
        // The new scroller starts at offset 0.
        9 -> TextFieldScrollerPosition(`$receiver` as Orientation, 0f)
        10 -> (`$receiver` as LegacyTextFieldState).layoutResult
        11 -> (`$receiver` as IntRect).topLeft
        12 -> (`$receiver` as TextContextMenuDataProvider).data()
        13 -> {
            (`$receiver` as TextContextMenuSession).close()
            Unit
        }
        14 -> {
            val actionIntent = (`$receiver` as RemoteAction).actionIntent
            // On API 34 and above, the intent is sent with options that allow a background
            // activity start, and a cancelled intent is only logged. Below 34, it is sent without
            // options, so CanceledException reaches the caller.
            if (Build.VERSION.SDK_INT >= 34) {
                try {
                    actionIntent.send(
                        ActivityOptions.makeBasic()
                            .setPendingIntentBackgroundActivityStartMode(ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED)
                            .toBundle()
                    )
                } catch (e: PendingIntent.CanceledException) {
                    Log.e("TextClassification", "error sending pendingIntent: $actionIntent error: $e")
                }
            } else {
                actionIntent.send()
            }
            Unit
        }
        15 -> {
            val node = `$receiver` as TextContextMenuToolbarHandlerNode
            // A detached node yields empty menu data instead of collecting it.
            if (node.isAttached) node.collectTextContextMenuData() else TextContextMenuData.Empty
        }
        // The value held in now is cast to a View, and that view's context supplies the input
        // method service.
        16 -> ((`$receiver` as AiBudget).now as View).context.getSystemService("input_method") as InputMethodManager
        // Passing false makes the connection a non-full editor for the request's view.
        17 -> BaseInputConnection((`$receiver` as LegacyTextInputMethodRequest).view, false)
        18 -> {
            // Drops any substituted text and then invalidates semantics, measurement and draw so
            // each layer is recomputed; returns true.
            val node = `$receiver` as TextAnnotatedStringNode
            node.textSubstitution = null
            node.invalidateSemantics()
            node.invalidateMeasurement()
            node.invalidateDraw()
            true
        }
        19 -> {
            // Same steps as the annotated-string node, applied to the simple string node.
            val node = `$receiver` as TextStringSimpleNode
            node.textSubstitution = null
            node.invalidateSemantics()
            node.invalidateMeasurement()
            node.invalidateDraw()
            true
        }
        20 -> {
            val instance = `$receiver` as AndroidRippleIndicationInstance
            // Flipping the flag, rather than setting a fixed value, makes every call change it.
            instance.invalidateTick = !instance.invalidateTick
            Unit
        }
        21 -> {
            (`$receiver` as AndroidRippleNode).invalidateDraw()
            Unit
        }
        22 -> {
            val recomposer = `$receiver` as Recomposer
            // The continuation is derived under stateLock. A recomposer at or below ShuttingDown
            // throws CancellationException carrying closeCause as its cause, so no continuation is
            // returned.
            val continuation = synchronized(recomposer.stateLock) {
                val derived = recomposer.deriveStateLocked()
                if (recomposer._state.value <= Recomposer.State.ShuttingDown) {
                    val e = CancellationException("Recomposer shutdown; frame clock awaiter will never resume")
                    e.initCause(recomposer.closeCause)
                    throw e
                }
                derived
            }
            // Resumed after the lock is released; there is nothing to resume when none was
            // derived.
            continuation?.resume(Unit)
            Unit
        }
        23 -> {
            @Suppress("UNCHECKED_CAST")
            val holder = `$receiver` as SaveableHolder<Any?>
            val saver = holder.saver
            // Throws IllegalArgumentException with this message when the holder has no value yet.
            val value = requireNotNull(holder.value) { "Value should be initialized" }
            // The saver's save runs with the holder as its scope.
            with(saver) { holder.save(value) }
        }
        24 -> {
            val wrapper = `$receiver` as SaveableStateRegistryWrapper
            val bundle = bundleOf()
            wrapper.controller.performSave(bundle)
            // An empty bundle gives null, so nothing is reported when no state was saved.
            if (!bundle.isEmpty) bundle else null
        }
        25 -> {
            val observer = `$receiver` as SnapshotStateObserver
            // Deliver pending change notifications until no more changes are queued
            do {
                // Under the lock, each map's onChanged gets every invalidated entry and the set is
                // then cleared. The sendingNotifications flag blocks re-entrant delivery, and
                // finally resets it even if a callback throws. The loop repeats while drainChanges
                // reports more changes.
                synchronized(observer.observedScopeMapsLock) {
                    if (!observer.sendingNotifications) {
                        observer.sendingNotifications = true
                        try {
                            observer.observedScopeMaps.forEach { map ->
                                val invalidated = map.invalidated
                                val onChanged = map.onChanged
                                invalidated.forEach { onChanged.invoke(it) }
                                // Clearing after delivery means each entry is reported only once
                                // per pass.
                                invalidated.clear()
                            }
                        } finally {
                            observer.sendingNotifications = false
                        }
                    }
                }
            } while (observer.drainChanges())
            Unit
        }
        26 -> {
            val span = `$receiver` as ShaderBrushSpan
            // An unspecified size, or one with zero width or height, returns null and builds no
            // shader.
            val size = span.size
            // A shader is only built once a non-empty size is known
            if (size.isSpecified && !size.isEmpty()) span.shaderBrush.createShader(size) else null
        }
        27 -> {
            val owner = `$receiver` as SavedStateRegistryOwner
            // Adds a Recreator as an observer of the owner's lifecycle.
            owner.lifecycle.addObserver(Recreator(0, owner))
            Unit
        }
        28 -> {
            @Suppress("UNCHECKED_CAST")
            val messages = `$receiver` as List<VoicemailMessage>
            // Each message becomes a JSON value through toJson, in list order.
            JSONArray(messages.map { it.toJson() })
        }
        else -> ((`$receiver` as Prefs).prefs as SharedPreferences).getString("devices", null)
    }
}
