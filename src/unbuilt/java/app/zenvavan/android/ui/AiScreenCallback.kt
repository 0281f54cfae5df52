/*
 * Bundles many unrelated callbacks into one function object. Each instance carries up to four
 * captured values and an integer kind, and invoke casts those values back to their expected types
 * and runs the branch for that kind on its single argument. The secondary constructors fix the
 * kind and reorder their arguments into the first to fourth slots that the matching branch reads,
 * so each constructor's slot order must stay in step with its branch's casts. Mutable state lives
 * only in the captured refs and Compose states, not in the instance. Most branches return Unit;
 * two return a disposal object that the caller keeps.
 */
package app.zenvavan.android.ui

import androidx.activity.compose.`BackHandlerKt$BackHandler$2$1$invoke$$inlined$onDispose$1`
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationScope
import androidx.compose.animation.core.AnimationState
import androidx.compose.animation.core.AnimationVector
import androidx.compose.animation.core.InfiniteTransition
import androidx.compose.animation.core.getDurationScale
import androidx.compose.animation.core.updateState
import androidx.compose.foundation.gestures.DefaultFlingBehavior
import androidx.compose.foundation.gestures.`ScrollingLogic$doFlingAnimation$2$reverseScope$1`
import androidx.compose.foundation.gestures.`ScrollingLogic$nestedScrollScope$1`
import androidx.compose.foundation.gestures.isLowScrollingDelta
import androidx.compose.foundation.lazy.layout.LazyLayoutItemContentFactory
import androidx.compose.foundation.lazy.layout.LazyLayoutPrefetchState
import androidx.compose.foundation.lazy.layout.PrefetchScheduler
import androidx.compose.foundation.text.`CoreTextFieldKt$CoreTextField$lambda$36$lambda$35$$inlined$onDispose$1`
import androidx.compose.foundation.text.LegacyTextFieldState
import androidx.compose.runtime.Latch
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.layout.SubcomposeLayoutState
import androidx.compose.ui.text.input.ImeOptions
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.TextInputService
import androidx.compose.ui.text.input.TextInputSession
import androidx.profileinstaller.DeviceProfileWriter

import app.zenvavan.android.BridgeService
import app.zenvavan.android.BridgeServiceAction
import app.zenvavan.android.BridgeServiceCondition
import app.zenvavan.android.ai.AiBudget
import app.zenvavan.android.ai.AiChange
import app.zenvavan.android.ai.AiDevice
import app.zenvavan.android.ai.AiSettings

import kotlin.jvm.internal.Ref

import kotlin.math.abs

import kotlinx.coroutines.CoroutineScope

/**
 * Shared callback for several screens; [kind] selects which behaviour [invoke] runs
 * on the four captured values.
 */
class AiScreenCallback(
    @JvmField val first: Any?,
    @JvmField val second: Any?,
    @JvmField val third: Any?,
    @JvmField val fourth: Any?,
    @JvmField val kind: Int,
) : Function1<Any?, Any?> {

    /**
     * Kind 2 is the per-frame driver of an infinite transition. The transition goes to first, the
     * duration-scale ref to second and the frame-time state to third, matching the casts in branch
     * 2.
     */
    constructor(
        frameTimeState: MutableState<*>,
        transition: InfiniteTransition,
        durationScale: Ref.FloatRef,
        scope: CoroutineScope,
    ) : this(transition, durationScale, frameTimeState, scope, 2)

    /**
     * Kind 7 stores the key in second and the error state in third, the reverse of the parameter
     * order, and branch 7 reads them back from those slots.
     */
    constructor(
        actions: DashActions,
        errorState: MutableState<*>,
        key: String,
        messages: Map<*, *>,
    ) : this(actions, key, errorState, messages, 7)

    /**
     * Kind 8 puts errorState in second and busyState in third, again swapping the parameter order
     * to match branch 8.
     */
    constructor(
        onDone: Function1<*, *>,
        messages: Map<*, *>,
        busyState: MutableState<*>,
        errorState: MutableState<*>,
    ) : this(onDone, errorState, busyState, messages, 8)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(o: Any?): Any? {
        // Every branch casts its slots without checks, so an instance built with values that do
        // not fit its kind throws ClassCastException on the first call.
        when (kind) {
            0 -> {
                val settings = first as AiSettings
                val target = second as LocalAiSettingsTarget
                val state = third as MutableState<*>
                // The argument is the toggle's new Boolean; any other type throws.
                val enabled = o as Boolean
                val values = fourth
                val change: AiChange
                if (!enabled) {
                    // Switching off sends a change that carries an empty string in the position
                    // where the on branch puts the device id; the trailing two ints are the same
                    // in both branches.
                    change = AiChange(
                        null, null, null, null, null, null, "", null, null, null, null, null,
                        null, null, null, null, null, null, null, null, null, null, null, false, null, null,
                        null, null, null, null, null, null, null, -257, 255,
                    )
                    // Both branches write under the fixed key "backup" through the same form
                    // helper, so the off and on paths differ only in the change they pass.
                    `AiSettingsForm$change$default`(target, state, values as Map<*, *>, "backup", change)
                } else {
                    // Switching on picks the first backup option; with no options no change is
                    // sent and the call just returns Unit.
                    val device: AiDevice? = settings.backupOptions.firstOrNull()
                    if (device != null) {
                        change = AiChange(
                            null, null, null, null, null, null, device.id, null, null, null, null,
                            null, null, null, null, null, null, null, null, null, null, null, null, false, null,
                            null, null, null, null, null, null, null, null, -257, 255,
                        )
                        `AiSettingsForm$change$default`(target, state, values as Map<*, *>, "backup", change)
                    }
                }
                return Unit
            }
            1 -> {
                val animatable = first as Animatable<Any?, AnimationVector>
                val animationState = second as AnimationState<Any?, AnimationVector>
                val onUpdate = third as Function1<Any?, Any?>?
                val hasCompleted = fourth as Ref.BooleanRef
                val scope = o as AnimationScope<Any?, AnimationVector>
                // Syncs the Animatable's internal state from this frame's scope before the bounds
                // check, so clamping sees the current value.
                updateState(scope, animatable.internalState)
                val valueState = scope.`value$delegate`
                // With bounds 0..100, a frame value of 104 clamps to 100, which differs and takes
                // the bounded path; a value of 60 clamps to itself and the animation continues.
                val clamped = animatable.clampToBounds(valueState.value)
                if (clamped != valueState.value) {
                    // The value left the bounds: snap to the bound and stop the animation.
                    animatable.internalState.`value$delegate`.value = clamped
                    animationState.`value$delegate`.value = clamped
                    onUpdate?.invoke(animatable)
                    scope.`isRunning$delegate`.value = false
                    scope.onCancel.invoke()
                    // Signals through the shared ref that this run stopped at a bound.
                    hasCompleted.element = true
                } else {
                    // Within bounds the listener still receives every frame.
                    onUpdate?.invoke(animatable)
                }
                return Unit
            }
            2 -> {
                val frameTimeState = third as MutableState<*>
                val transition = first as InfiniteTransition
                val durationScale = second as Ref.FloatRef
                val scope = fourth as CoroutineScope
                val frameTime = o as Long
                // When the frame-time state holds a State, its value replaces the raw frame time
                // for computing play time; otherwise the frame time passed in is used.
                val pendingFrameTime = frameTimeState.value as State<*>?
                val playTime = if (pendingFrameTime != null) (pendingFrameTime.value as Number).toLong() else frameTime
                val startTimeNanos = transition.startTimeNanos
                val animations = transition._animations
                // Restart every animation on the first frame or when the duration scale changed.
                if (startTimeNanos == Long.MIN_VALUE ||
                    durationScale.element != getDurationScale(scope.coroutineContext)
                ) {
                    // A restart sets the start to this frame and flags every animation, so each
                    // one captures its offset on the pass below.
                    transition.startTimeNanos = frameTime
                    val content = animations.content
                    val size = animations.size
                    for (i in 0 until size) {
                        (content[i] as InfiniteTransition.TransitionAnimationState<*, *>).startOnTheNextFrame = true
                    }
                    // Remembers the current scale so the next frame restarts only if the scale
                    // changes again.
                    durationScale.element = getDurationScale(scope.coroutineContext)
                }
                val scale = durationScale.element
                // A scale of exactly zero would make the division below infinite, so it is handled
                // separately.
                if (scale == 0.0f) {
                    // Animations are disabled: jump straight to the target values.
                    val content = animations.content
                    val size = animations.size
                    for (i in 0 until size) {
                        val entry = content[i] as InfiniteTransition.TransitionAnimationState<Any?, *>
                        val targetValue = entry.animation.mutableTargetValue
                        entry.`value$delegate`.value = targetValue
                        // The flags stay set so that animations restart from their own beginning
                        // once the scale becomes nonzero.
                        entry.startOnTheNextFrame = true
                    }
                } else {
                    // Elapsed time is divided by the scale: 1,000,000 ns elapsed at scale 2.0
                    // gives 500,000 ns, so a larger scale slows the animations.
                    val scaledPlayTime = ((playTime - transition.startTimeNanos) / scale).toLong()
                    val content = animations.content
                    val size = animations.size
                    var allFinished = true
                    for (i in 0 until size) {
                        val entry = content[i] as InfiniteTransition.TransitionAnimationState<Any?, *>
                        if (!entry.isFinished) {
                            entry.`this$0`.`refreshChildNeeded$delegate`.value = false
                            if (entry.startOnTheNextFrame) {
                                entry.startOnTheNextFrame = false
                                // A freshly started entry takes the current scaled time as its
                                // offset, so its own play time begins at zero.
                                entry.playTimeNanosOffset = scaledPlayTime
                            }
                            val entryPlayTime = scaledPlayTime - entry.playTimeNanosOffset
                            val valueFromNanos = entry.animation.getValueFromNanos(entryPlayTime)
                            entry.`value$delegate`.value = valueFromNanos
                            // Finished entries are skipped on later frames and keep their last
                            // value.
                            entry.isFinished = entry.animation.isFinishedFromNanos(entryPlayTime)
                        }
                        if (!entry.isFinished) {
                            allFinished = false
                        }
                    }
                    // The transition counts as running while any entry is unfinished; an empty
                    // list counts as finished.
                    transition.`isRunning$delegate`.value = !allFinished
                }
                return Unit
            }
            3 -> {
                val lastValue = first as Ref.FloatRef
                val reverseScope = second as `ScrollingLogic$doFlingAnimation$2$reverseScope$1`
                val velocity = third as Ref.FloatRef
                fourth as DefaultFlingBehavior
                val scope = o as AnimationScope<Any?, AnimationVector>
                // The delta is the movement since the previous frame, measured against the stored
                // last value.
                val delta = (scope.`value$delegate`.value as Number).toFloat() - lastValue.element
                val consumed = reverseScope.scrollBy(delta)
                // The last value and velocity are stored after scrolling, so the caller can read
                // the final velocity when the fling stops.
                lastValue.element = (scope.`value$delegate`.value as Number).toFloat()
                velocity.element = (scope.typeConverter.convertFromVector.invoke(scope.velocityVector) as Number)
                    .toFloat()
                // Stop flinging once the scroll no longer consumes the delta.
                if (abs(delta - consumed) > 0.5f) {
                    scope.`isRunning$delegate`.value = false
                    scope.onCancel.invoke()
                }
                return Unit
            }
            4 -> {
                val lastValue = first as Ref.FloatRef
                val writer = second as DeviceProfileWriter
                val nestedScope = third as `ScrollingLogic$nestedScrollScope$1`
                val shouldStop = fourth as BridgeServiceCondition
                val scope = o as AnimationScope<*, *>
                val valueState = scope.`value$delegate`
                val onCancel = scope.onCancel
                val runningState = scope.`isRunning$delegate`
                val delta = (valueState.value as Number).toFloat() - lastValue.element
                // Tiny deltas skip dispatch and leave lastValue unchanged, so they add up into the
                // next frame's delta.
                if (!isLowScrollingDelta(delta)) {
                    // If the dispatched scroll leaves a noticeable remainder, the animation is
                    // cancelled at once and the stop condition is not checked.
                    if (!isLowScrollingDelta(delta - writer.dispatchMouseWheelScroll(nestedScope, delta))) {
                        runningState.value = false
                        onCancel.invoke()
                        return Unit
                    }
                    // Only a delta that was dispatched and mostly consumed advances lastValue.
                    lastValue.element += delta
                }
                // The condition receives the accumulated value and stops the animation when it
                // returns true; a non-Boolean result throws.
                if (shouldStop.invoke(lastValue.element) as Boolean) {
                    runningState.value = false
                    onCancel.invoke()
                }
                return Unit
            }
            5 -> {
                val prefetchState = first as LazyLayoutPrefetchState
                val factory = second as LazyLayoutItemContentFactory
                val subcomposeState = third as SubcomposeLayoutState
                val scheduler = fourth as PrefetchScheduler
                // Installs a handle provider built from the factory, subcompose state and
                // scheduler on the prefetch state.
                prefetchState.prefetchHandleProvider = Latch(factory, subcomposeState, scheduler)
                // Returns a disposal object built around the prefetch state, which the caller
                // keeps for when it is done.
                return `BackHandlerKt$BackHandler$2$1$invoke$$inlined$onDispose$1`(3, prefetchState)
            }
            6 -> {
                val fieldState = first as LegacyTextFieldState
                val service = second as TextInputService
                val value = third as TextFieldValue
                val options = fourth as ImeOptions
                // An input session starts only while the field has focus; otherwise only the
                // disposal object is returned.
                if (fieldState.hasFocus) {
                    val processor: AiBudget = fieldState.processor
                    val onValueChange = fieldState.onValueChange
                    val onImeActionPerformed = fieldState.onImeActionPerformed
                    // The ref is created empty and handed to the edit callback before the session
                    // exists. It is filled after startInput, so the callback can reach the session
                    // once it is set.
                    val sessionRef = Ref.ObjectRef<Any?>()
                    val onEditCommand = BridgeServiceAction(processor, onValueChange, sessionRef, 7)
                    val platformTextInputService = service.platformTextInputService
                    platformTextInputService.startInput(value, options, onEditCommand, onImeActionPerformed)
                    val session = TextInputSession(service, platformTextInputService)
                    // The new session is recorded on the service, in the ref and on the field
                    // state, in that order.
                    service._currentInputSession.set(session)
                    sessionRef.element = session
                    fieldState.inputSession = session
                }
                // A fresh disposal object is returned whether or not a session was started.
                return `CoreTextFieldKt$CoreTextField$lambda$36$lambda$35$$inlined$onDispose$1`()
            }
            7 -> {
                val actions = first as DashActions
                val errorState = third as MutableState<Any?>
                val key = second as String
                val enabled = o as Boolean
                // Clears any earlier error before the new request starts, so a stale message does
                // not stay visible.
                errorState.value = null
                // The completion callback gets the key, the messages and the error state, so a
                // failure can write its message back.
                actions.set.invoke(enabled, null, DashSettingsCallback(key, fourth as Map<*, *>, errorState, 2))
                return Unit
            }
            8 -> {
                val onDone = first as Function1<Any?, Any?>
                val busyState = third as MutableState<Any?>
                val errorState = second as MutableState<Any?>
                val errorKey = o as String?
                busyState.value = false
                // A null key means success: onDone is called with null and the error state is left
                // as it was.
                if (errorKey == null) {
                    onDone.invoke(null)
                } else {
                    val messages = fourth as Map<Any?, Any?>
                    // Looks up the message for the key; if neither it nor "failed" is present,
                    // getValue throws NoSuchElementException.
                    val message = messages[errorKey] as String?
                    // Unknown error keys fall back to the generic failure message.
                    errorState.value = message ?: messages.getValue("failed") as String
                }
                return Unit
            }
            else -> {
                val onResult = first as Function1<Any?, Any?>
                val sharedFormat = second as String
                var message = third as String
                val pairingHint = fourth as String
                // Any other kind, including negative kinds and kinds above 8, lands here, and the
                // argument must be a removal result.
                val done = o as BridgeService.RemovalDone
                val stillShared = done.stillShared
                // When items are still shared, they are joined with the separator into one string
                // and passed as the single format argument, replacing the default message.
                if (!(stillShared as Collection<*>).isEmpty()) {
                    message = String.format(
                        sharedFormat,
                        *arrayOf<Any?>((stillShared as Iterable<*>).joinToString("\u060c ")),
                    )
                } else if (done.backByPairing) {
                    message = message + " " + pairingHint
                }
                // The result callback always receives a message: the formatted one, the message
                // plus the hint, or the message as given.
                onResult.invoke(message)
                return Unit
            }
        }
    }
}
