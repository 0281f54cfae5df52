/*
 * Composes either the list of AI services on the settings screen or, for the other ids, the
 * SettingsScreen and AdvancedScreen content with their callbacks. Branch 0 walks settings.services
 * and draws a divider before every row except the first. It builds each row's layout node by hand:
 * a remembered click handler, a measure policy, composition locals, a key hash and a modifier,
 * then the service name and a check icon on the selected service. Branches 1 and 2 only cast the
 * seven slots and forward them. The first constructor fixes classId 0. The second takes classId
 * from its caller and drops its ignored argument.
 */
package app.zenvavan.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.LayoutWeightElement
import androidx.compose.foundation.layout.PaddingValuesImpl
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.rowMeasurePolicy
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Updater
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.materializeModifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.zenvavan.android.AppActivityComposeOutline
import app.zenvavan.android.ai.AiSettings
import app.zenvavan.android.client.IosColors
import app.zenvavan.android.client.RowDivider

/** The AI service list and the settings screens' content; [classId] picks which one is shown. */
class AiScreenLambda81 private constructor(
    private val classId: Int,
    private val slot0: Any?,
    private val slot1: Any?,
    private val slot2: Any?,
    private val slot3: Any?,
    private val slot4: Any?,
    private val slot5: Any?,
    private val slot6: Any?,
) : (Any?, Any?) -> Any? {
    /**
     * The slots receive settings, target, map, the three states and colors, in that order.
     */
    constructor(
        settings: AiSettings,
        target: LocalAiSettingsTarget,
        map: Map<String, Any?>,
        state: MutableState<*>,
        state1: MutableState<*>,
        state2: MutableState<*>,
        colors: IosColors,
    ) : this(
        0,
        settings,
        target,
        map,
        state,
        state1,
        state2,
        colors,
    )

    /**
     * classId 1 selects SettingsScreen and any other value except 0 selects AdvancedScreen.
     * ignored is not stored.
     */
    constructor(
        state: AppState,
        padding: PaddingValuesImpl,
        function: Function<*>,
        function1: () -> Unit,
        function2: () -> Unit,
        function3: Function<*>,
        function4: () -> Unit,
        ignored: Int,
        classId: Int,
    ) : this(
        classId,
        state,
        padding,
        function,
        function1,
        function2,
        function3,
        function4,
    )

    override fun invoke(composer: Any?, changed: Any?): Any? = when (classId) {
        0 -> {
            val settings = slot0 as AiSettings
            val target = slot1 as LocalAiSettingsTarget
            val colors = slot6 as IosColors
            val c2 = composer as ComposerImpl
            val condition = changed as Int
            if (c2.shouldExecute(condition and 3 != 2, condition and 1)) {
                var i = 0
                for (s in settings.services) {
                    // index counts from 0, so n services get n - 1 dividers. For example, three
                    // services give two dividers.
                    val index = i++
                    if (index > 0) {
                        // Each side of the divider condition opens its own replace group and
                        // closes it right after. Whether a divider appears then does not disturb
                        // the remembered values of the row that follows.
                        c2.startReplaceGroup(-1818060057)
                        RowDivider(0.dp, c2, 0)
                    } else {
                        c2.startReplaceGroup(-540549209)
                    }
                    c2.end(false)
                    val element = Modifier.fillMaxWidth()
                    // The click handler is remembered per row and rebuilt when the service,
                    // settings, target or map changes.
                    val invalid =
                        c2.changed(s) or c2.changedInstance(settings) or c2.changedInstance(target) or
                            c2.changedInstance(slot2)
                    val v = c2.rememberedValue()
                    val onClick = if (invalid || v == Composer.Empty) {
                        AiScreenLambda2(
                            s,
                            settings,
                            slot3 as MutableState<*>,
                            slot4 as MutableState<*>,
                            target,
                            slot5 as MutableState<*>,
                            slot2 as Map<String, Any?>,
                        ).apply { c2.updateRememberedValue(this) }
                    } else {
                        v
                    }
                    // clickable comes before padding, so the 20 dp by 16 dp padding lies inside
                    // the tappable area.
                    val modifier = element
                        .clickable(onClick = onClick as () -> Unit)
                        .padding(horizontal = 20.dp, vertical = 16.dp)
                    // The row lays out its children from the start edge and centers them
                    // vertically.
                    val policy = rowMeasurePolicy(
                        Arrangement.Start,
                        Alignment.CenterVertically,
                        c2,
                        48,
                    )
                    val hide = c2.compositeKeyHashCode.hashCode()
                    val sc = c2.currentCompositionLocalScope()
                    // The modifier is materialized against the current composition locals before
                    // it is set on the node.
                    val modifier1 = c2.materializeModifier(modifier)
                    val constructor = ComposeUiNode.Constructor
                    c2.startReusableNode()
                    // A new node is created only while inserting, as on first composition.
                    // Otherwise the existing node is reused.
                    if (c2.inserting) {
                        c2.createNode(constructor)
                    } else {
                        c2.useNode()
                    }
                    Updater<ComposeUiNode>(c2).set(policy, ComposeUiNode.SetMeasurePolicy)
                    Updater<ComposeUiNode>(c2).set(sc, ComposeUiNode.SetResolvedCompositionLocals)
                    val setMinHeight = ComposeUiNode.SetCompositeKeyHash
                    // The key hash is written only for a new node or when the remembered value
                    // differs from hide.
                    if (c2.inserting || c2.rememberedValue() != hide) {
                        AppActivityComposeOutline.setKeyHash(
                            hide,
                            c2,
                            hide,
                            setMinHeight,
                        )
                    }
                    Updater<ComposeUiNode>(c2).set(modifier1, ComposeUiNode.SetModifier)
                    // LayoutWeightElement(1.0f, true) makes the name fill the remaining width,
                    // which pushes the check icon to the end of the row.
                    Text(
                        s.name,
                        LayoutWeightElement(1.0f, true),
                        colors.label,
                        17.sp,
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
                        c2,
                        3072,
                        0,
                        131056,
                    )
                    // Only the row whose id equals settings.service gets the check icon. Both
                    // sides open a group that is closed straight after.
                    if (s.id == settings.service) {
                        c2.startReplaceGroup(-2143503867)
                        Icon(
                            Icons.Filled.Check,
                            null,
                            null,
                            colors.brand,
                            c2,
                            48,
                            4,
                        )
                    } else {
                        c2.startReplaceGroup(-2039910453)
                    }
                    c2.end(false)
                    // Closes the node opened by startReusableNode for this service row.
                    c2.end(true)
                }
            } else {
                c2.skipToGroupEnd()
            }
            Unit
        }

        1 -> {
            // Slots are cast back to the screen's parameter types and passed in constructor order.
            SettingsScreen(
                slot0 as AppState,
                slot1 as PaddingValuesImpl,
                slot2 as (Any?) -> Unit,
                slot3 as () -> Unit,
                slot4 as () -> Unit,
                slot5 as (Any?) -> Unit,
                slot6 as () -> Unit,
                composer as ComposerImpl,
                updateChangedFlags(1),
            )
            Unit
        }

        else -> {
            AdvancedScreen(
                slot0 as AppState,
                slot1 as PaddingValuesImpl,
                slot2 as () -> Unit,
                slot3 as () -> Unit,
                slot4 as () -> Unit,
                slot5 as () -> Unit,
                slot6 as () -> Unit,
                composer as ComposerImpl,
                updateChangedFlags(1),
            )
            Unit
        }
    }
}
