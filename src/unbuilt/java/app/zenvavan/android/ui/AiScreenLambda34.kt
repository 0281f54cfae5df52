/*
 * Supplies four composable bodies, chosen by classId, that a Compose parent calls with its
 * composer and an Int of changed flags. Three of them draw a TextButton whose click handler is an
 * AiScreenLambda3 built from the captured values. The fourth lays out a vertical stack holding a
 * detail text, a launcher button, a divider, a text field and an optional error line. Each public
 * constructor fixes classId and stores its arguments in the generic first, second and
 * state0..state3 slots. invoke casts those slots back in the same layout, so a constructor and its
 * when branch must change together. Click handlers live in the composer's remembered slot and are
 * rebuilt only when one of their keys changes.
 */
package app.zenvavan.android.ui

/**
 * The constructor is private, so classId and slot layout always come from one of the four public
 * constructors. Slot names do not describe content: state3 holds a MutableState for classId 0, a
 * Function1 for classId 1 and a String for classIds 2 and 3.
 */
class AiScreenLambda34 private constructor(
    // Selects which of the composable bodies invoke() runs.
    val classId: kotlin.Int,
    val first: Any?,
    val second: Any?,
    val state0: androidx.compose.runtime.MutableState<*>,
    val state1: Any?,
    val state2: Any?,
    val state3: Any?,
) : kotlin.jvm.functions.Function2<Any?, Any?, Unit> {


    /**
     * classId 0: first is the settings target, second the map, and the four states fill
     * state0..state3 in order. All six become arguments of the AiScreenLambda3 click handler.
     */
    constructor(
        state: androidx.compose.runtime.MutableState<*>,
        state1: androidx.compose.runtime.MutableState<*>,
        state2: androidx.compose.runtime.MutableState<*>,
        state3: androidx.compose.runtime.MutableState<*>,
        target: app.zenvavan.android.ui.LocalAiSettingsTargetLambda,
        map: kotlin.collections.Map<*, *>
    ) : this(
        0,
        target,
        map,
        state,
        state1,
        state2,
        state3,
    )

    /**
     * classId 1: the three states fill state0..state2 and the Function1 goes to state3. invoke
     * reads state0's value as a String and state1's as a Boolean to decide whether the button is
     * enabled, so those states must hold those types.
     */
    constructor(
        state: androidx.compose.runtime.MutableState<*>,
        state1: androidx.compose.runtime.MutableState<*>,
        state2: androidx.compose.runtime.MutableState<*>,
        actions: app.zenvavan.android.ui.DashActions,
        map: kotlin.collections.Map<*, *>,
        function: kotlin.jvm.functions.Function1<*, *>
    ) : this(
        1,
        actions,
        map,
        state,
        state1,
        state2,
        function,
    )

    /**
     * Declared third but uses classId 3: first is the row, second the Function1, state0 the state,
     * and the three strings go to state1..state3 in order. The strings are plain vals, so new
     * strings need a new instance.
     */
    constructor(
        state: androidx.compose.runtime.MutableState<*>,
        row: app.zenvavan.android.BridgeService.DeviceRow,
        s: kotlin.String,
        s1: kotlin.String,
        s2: kotlin.String,
        function: kotlin.jvm.functions.Function1<*, *>
    ) : this(
        3,
        row,
        function,
        state,
        s,
        s1,
        s2,
    )

    /**
     * classId 2: the string goes last, into state3, after the three states. invoke reads state0 as
     * a Boolean, state1 as a String and state2 as a nullable String, so the states must hold those
     * types.
     */
    constructor(
        colors: app.zenvavan.android.client.IosColors,
        launcher: androidx.activity.compose.ManagedActivityResultLauncher<*, *>,
        s: kotlin.String,
        state: androidx.compose.runtime.MutableState<*>,
        state1: androidx.compose.runtime.MutableState<*>,
        state2: androidx.compose.runtime.MutableState<*>
    ) : this(
        2,
        colors,
        launcher,
        state,
        state1,
        state2,
        s,
    )

    /**
     * p1 must be the ComposerImpl and p2 the changed-flags Int. A slot holding the wrong type
     * fails with ClassCastException at its cast in the chosen branch.
     */
    override fun invoke(p1: Any?, p2: Any?) {
        when (this.classId) {
            0 -> {
                val target = this.first as app.zenvavan.android.ui.LocalAiSettingsTargetLambda
                val state = this.state1 as androidx.compose.runtime.MutableState<*>
                val state1 = this.state2 as androidx.compose.runtime.MutableState<*>
                val state2 = this.state3 as androidx.compose.runtime.MutableState<*>
                val composer = p1 as androidx.compose.runtime.ComposerImpl
                val intValue = p2 as kotlin.Int
                // The low two bits of p2 feed shouldExecute. p2 = 2 gives (0, false), which lets
                // the composer skip the whole group through skipToGroupEnd; p2 = 3 gives (1,
                // true).
                if (!composer.shouldExecute(intValue and 1, (intValue and 3) != 2)) {
                    composer.skipToGroupEnd()
                } else {
                    // Both changedInstance calls run on every pass, before rememberedValue,
                    // because each one consumes its own slot in order. Skipping either call would
                    // shift the slots read on later passes.
                    val changedInstance = composer.changedInstance(target)
                    val mapChanged = composer.changedInstance(this.second)
                    var onClick = composer.rememberedValue()
                    // Only the target and map instances are keys here; the four MutableState slots
                    // are not compared. A missing remembered value shows up as Composer.Empty on
                    // the first pass.
                    if (changedInstance || mapChanged || onClick == androidx.compose.runtime.Composer.Companion.Empty) {
                        onClick = AiScreenLambda3(
                            this.state0,
                            state,
                            state1,
                            state2,
                            target,
                            this.second as kotlin.collections.Map<*, *>,
                        )
                        // Storing the handler makes rememberedValue return this same object on the
                        // next pass, unless a key changes.
                        composer.updateRememberedValue(onClick)
                    }
                    androidx.compose.material3.TextButton(
                        onClick as kotlin.jvm.functions.Function0<*>,
                        null,
                        false,
                        null,
                        null,
                        null,
                        app.zenvavan.android.ui.GuideKt.lambda926070653,
                        composer,
                        805306368,
                        510,
                    )
                }
            }

            // Same remember-and-draw flow as classId 0, with the actions object and the Function1
            // added as keys.
            1 -> {
                val actions = this.first as app.zenvavan.android.ui.DashActions
                val function = this.state3 as kotlin.jvm.functions.Function1<*, *>
                val state = this.state1 as androidx.compose.runtime.MutableState<*>
                val state1 = this.state2 as androidx.compose.runtime.MutableState<*>
                val composer = p1 as androidx.compose.runtime.ComposerImpl
                val intValue = p2 as kotlin.Int
                if (!composer.shouldExecute(intValue and 1, (intValue and 3) != 2)) {
                    composer.skipToGroupEnd()
                } else {
                    // or is used rather than ||, so both changed calls always execute and keep
                    // their slots aligned. changed compares by equality, while changedInstance on
                    // the map compares by reference.
                    val changed = composer.changed(actions) or composer.changed(function)
                    val mapChanged = composer.changedInstance(this.second)
                    var onClick = composer.rememberedValue()
                    if (changed || mapChanged || onClick == androidx.compose.runtime.Composer.Companion.Empty) {
                        onClick = AiScreenLambda3(
                            this.state0, state,
                            state1, actions,
                            this.second as kotlin.collections.Map<*, *>,
                            function,
                        )
                        composer.updateRememberedValue(onClick)
                    }
                    // Enabled only when state1 holds false and DashAuth.cleanCode returns non-null
                    // for state0's text. With state1 true the button is disabled whatever the text
                    // is; with state1 false and cleanCode returning null it is also disabled.
                    androidx.compose.material3.TextButton(
                        onClick as kotlin.jvm.functions.Function0<*>,
                        null, !(state.value as kotlin.Boolean) && app.zenvavan.android.dashboard.DashAuth.cleanCode(
                            this.state0.value as kotlin.String) != null,
                        null,
                        null,
                        null,
                        app.zenvavan.android.ui.GuideKt.lambda184994614,
                        composer,
                        805306368,
                        506,
                    )
                }
            }

            // Emits a layout node directly: a vertical stack with 10 spacing and start alignment
            // holding the children below, in order.
            2 -> {
                val colors = this.first as app.zenvavan.android.client.IosColors
                val launcher =
                    this.second as androidx.activity.compose.ManagedActivityResultLauncher<*, *>
                val s = this.state3 as kotlin.String
                val state = this.state0
                val state1 = this.state1 as androidx.compose.runtime.MutableState<*>
                // Only read in this branch, through its value, which may be null.
                val errorState: androidx.compose.runtime.State<*> =
                    this.state2 as androidx.compose.runtime.MutableState<*>
                val composer = p1 as androidx.compose.runtime.ComposerImpl
                val intValue = p2 as kotlin.Int
                if (!composer.shouldExecute(intValue and 1, (intValue and 3) != 2)) {
                    composer.skipToGroupEnd()
                } else {
                    val verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy_0680j_4(
                        10)
                    val start = androidx.compose.ui.Alignment.Companion.Start
                    val columnMeasurePolicy = androidx.compose.foundation.layout.columnMeasurePolicy(
                        verticalArrangement,
                        start,
                        composer,
                        6,
                    )
                    // The key hash, the current composition locals and the materialized modifier
                    // are collected before the node starts and are written into it below.
                    val hashCode = composer.compositeKeyHashCode.hashCode()
                    val map: androidx.compose.runtime.PersistentCompositionLocalMap = composer.currentCompositionLocalScope()
                    val materializeModifier = androidx.compose.ui.AbsoluteAlignment.materializeModifier(composer, androidx.compose.ui.Modifier.Companion)
                    val nodeFactory = androidx.compose.ui.node.ComposeUiNode.Companion.Constructor
                    // startReusableNode opens the node group. The node is created only while
                    // inserting and reused on later passes, and the end(true) at the bottom of
                    // this branch closes the group.
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(nodeFactory)
                    } else {
                        composer.useNode()
                    }
                    androidx.compose.runtime.AnchoredGroupPath.set_impl(composer,
                        columnMeasurePolicy,
                        androidx.compose.ui.node.ComposeUiNode.Companion.SetMeasurePolicy)
                    androidx.compose.runtime.AnchoredGroupPath.set_impl(composer,
                        map,
                        androidx.compose.ui.node.ComposeUiNode.Companion.SetResolvedCompositionLocals)
                    val setCompositeKeyHash = androidx.compose.ui.node.ComposeUiNode.Companion.SetCompositeKeyHash
                    // Runs when inserting or when the remembered value differs from hashCode, so
                    // an unchanged hash on recomposition skips AppActivityOutline3.m.
                    if (composer.inserting || composer.rememberedValue() != hashCode) {
                        app.zenvavan.android.AppActivityOutline3.m(hashCode, composer, hashCode, setCompositeKeyHash)
                    }
                    androidx.compose.runtime.AnchoredGroupPath.set_impl(composer,
                        materializeModifier,
                        androidx.compose.ui.node.ComposeUiNode.Companion.SetModifier)
                    // Detail text from dash_let_in_detail, 14 sp in colors.secondary, placed above
                    // the button.
                    androidx.compose.material3.TextKt.Text__4IGK_g(
                        androidx.core.os.stringResource(app.zenvavan.android.global.R.string.dash_let_in_detail,
                            composer), null, colors.secondary,
                        androidx.core.os.getSp(14), null, null, 0L, null, 0L, 0, false, 0, 0, null,
                        composer, 3072, 0, 131058)
                    // The button is disabled while state0 holds true.
                    val enabled = !(state.value as kotlin.Boolean)
                    val fillWholeMaxWidth = androidx.compose.foundation.layout.FillWholeMaxWidth
                    // The handler is rebuilt when the launcher instance or the string s changes.
                    // or keeps both calls running so their slots stay aligned.
                    val changedInstance = composer.changedInstance(launcher) or composer.changed(s)
                    var onClick = composer.rememberedValue()
                    if (changedInstance || onClick == androidx.compose.runtime.Composer.Companion.Empty) {
                        onClick = DashSettingsLambda18(
                            launcher,
                            s, 0,
                        )
                        composer.updateRememberedValue(onClick)
                    }
                    androidx.compose.material3.Button(
                        onClick as kotlin.jvm.functions.Function0<*>,
                        fillWholeMaxWidth,
                        enabled,
                        null,
                        null,
                        null,
                        null,
                        null,
                        app.zenvavan.android.ui.GuideKt.lambda61339464,
                        composer,
                        805306416,
                        504,
                    )
                    // Divider between the launcher button and the text field.
                    app.zenvavan.android.client.RowDivider_kHDZbjc(0.0f, composer, 0)
                    // The field shows state1's text. Its remembered onValueChange has no keys, so
                    // it is built once for this group and reused on every later pass.
                    val value = state1.value as kotlin.String
                    val keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(2,
                        122)
                    var onValueChange = composer.rememberedValue()
                    if (onValueChange == androidx.compose.runtime.Composer.Companion.Empty) {
                        onValueChange = AiBizFormLambda9(
                            state1, 20,
                        )
                        composer.updateRememberedValue(onValueChange)
                    }
                    androidx.compose.material3.OutlinedTextField(
                        value,
                        onValueChange as kotlin.jvm.functions.Function1<*, *>,
                        fillWholeMaxWidth,
                        false,
                        null,
                        app.zenvavan.android.ui.GuideKt.lambda1601248738,
                        null,
                        null,
                        false,
                        null,
                        keyboardOptions,
                        null,
                        true,
                        0,
                        0,
                        null,
                        null,
                        composer,
                        1573296,
                        12779520,
                        8224696,
                    )
                    // When errorState holds null no text is drawn, but a replace group is still
                    // opened under a different key than the error branch. That way, showing and
                    // hiding the error swaps whole groups rather than misreading slots.
                    val errorText = errorState.value as kotlin.String?
                    if (errorText == null) {
                        composer.startReplaceGroup(1974991592)
                    } else {
                        composer.startReplaceGroup(1974991593)
                        // The error line uses the same 14 sp style as the detail text, but in
                        // colors.red.
                        androidx.compose.material3.TextKt.Text__4IGK_g(
                            errorText,
                            null,
                            colors.red,
                            androidx.core.os.getSp(14),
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
                            composer,
                            3072,
                            0,
                            131058,
                        )
                    }
                    // end(false) closes whichever replace group was opened above, and end(true)
                    // then closes the node group from startReusableNode. Both must stay paired
                    // with their starts.
                    composer.end(false)
                    composer.end(true)
                }
            }

            else -> {
                // classId 3, and any other value: unlike classIds 0 and 1, every captured value
                // except state0 is a key. changedInstance checks the row and changed checks the
                // function and the three strings, so any new string rebuilds the handler.
                val row = this.first as app.zenvavan.android.BridgeService.DeviceRow
                val s = this.state1 as kotlin.String
                val function = this.second as kotlin.jvm.functions.Function1<*, *>
                val s2 = this.state2 as kotlin.String
                val s3 = this.state3 as kotlin.String
                val state = this.state0
                val composer = p1 as androidx.compose.runtime.ComposerImpl
                val intValue = p2 as kotlin.Int
                if (!composer.shouldExecute(intValue and 1, (intValue and 3) != 2)) {
                    composer.skipToGroupEnd()
                } else {
                    val changed = composer.changedInstance(row) or composer.changed(function) or
                        composer.changed(s) or composer.changed(s2) or composer.changed(s3)
                    var onClick = composer.rememberedValue()
                    if (changed || onClick == androidx.compose.runtime.Composer.Companion.Empty) {
                        // Argument order differs from the other branches: state0 comes first, then
                        // the row, the three strings and the function.
                        onClick = AiScreenLambda3(
                            state, row, s, s2,
                            s3,
                            function,
                        )
                        composer.updateRememberedValue(onClick)
                    }
                    androidx.compose.material3.TextButton(
                        onClick as kotlin.jvm.functions.Function0<*>,
                        null,
                        false,
                        null,
                        null,
                        null,
                        app.zenvavan.android.ui.GuideKt.lambda1724245893,
                        composer,
                        805306368,
                        510,
                    )
                }
            }
        }
    }
}
