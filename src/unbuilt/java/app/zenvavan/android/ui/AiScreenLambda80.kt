/*
 * Renders one of three switch rows on the AI settings screen, chosen by classId: enable, classify
 * or relay. Each row shows a localized title, a detail line and the matching AiSettings flag. All
 * three follow the same pattern. The row group is skipped when the composer reports no change.
 * Otherwise the row is drawn with a remembered toggle handler (AiScreenLambda4 with id 1, 0 or 2),
 * rebuilt only when settings, map or target change. The two states, settings, target and map are
 * passed through to that handler unchanged.
 */
package app.zenvavan.android.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.MutableState
import androidx.core.os.stringResource

import app.zenvavan.android.ai.AiSettings
import app.zenvavan.android.global.R

/** Switch rows of the AI settings screen; [classId] picks which one is shown. */
class AiScreenLambda80(
    private val classId: Int,
    private val state: MutableState<*>,
    private val state1: MutableState<*>,
    private val settings: AiSettings,
    private val target: LocalAiSettingsTarget,
    private val map: Map<String, Any?>,
) : (Any?, Any?) -> Any? {
    override fun invoke(composer: Any?, changed: Any?): Any? = when (classId) {
        0 -> {
            val c2 = composer as ComposerImpl
            val condition = changed as Int
            // shouldExecute receives bit 0 of the changed flags and whether the low two bits
            // differ from 2. When it returns false, the previous output of the row's group is
            // kept.
            if (c2.shouldExecute(condition and 1, condition and 3 != 2)) {
                val title = stringResource(R.string.ai_enable_title, c2)
                val detail = stringResource(R.string.ai_enable_detail, c2)
                // A non-short-circuit or is used, so every changed and changedInstance call runs
                // on each composition and the composer's stored comparisons stay in the same
                // order.
                val invalid = c2.changedInstance(settings) or c2.changed(false) or
                    c2.changedInstance(map) or c2.changedInstance(target)
                SwitchRow(
                    title,
                    detail,
                    settings.enabled,
                    c2.rememberedValue().let { v ->
                        if (invalid || v == Composer.Empty) {
                            AiScreenLambda4(1, state, state1, settings, target, map).apply {
                                c2.updateRememberedValue(this)
                            }
                        } else {
                            v
                        }
                    } as (Boolean) -> Unit,
                    c2,
                    0,
                )
            } else {
                c2.skipToGroupEnd()
            }
            Unit
        }

        1 -> {
            val c2 = composer as ComposerImpl
            val condition = changed as Int
            if (c2.shouldExecute(condition and 1, condition and 3 != 2)) {
                val title = stringResource(R.string.ai_classify_title, c2)
                // The detail string is formatted with classifiedToday and classifyPerDay in that
                // order. For example, 3 and 20 fill its first and second arguments.
                val detail = stringResource(
                    R.string.ai_classify_detail,
                    arrayOf<Any?>(settings.classifiedToday, settings.classifyPerDay),
                    c2,
                )
                val invalid = c2.changedInstance(settings) or c2.changed(false) or
                    c2.changedInstance(map) or c2.changedInstance(target)
                SwitchRow(
                    title,
                    detail,
                    settings.classify,
                    c2.rememberedValue().let { v ->
                        if (invalid || v == Composer.Empty) {
                            // Same remember pattern as the other rows; this row's handler uses id
                            // 0.
                            AiScreenLambda4(0, state, state1, settings, target, map).apply {
                                c2.updateRememberedValue(this)
                            }
                        } else {
                            v
                        }
                    } as (Boolean) -> Unit,
                    c2,
                    0,
                )
            } else {
                c2.skipToGroupEnd()
            }
            Unit
        }

        else -> {
            val c2 = composer as ComposerImpl
            val condition = changed as Int
            if (c2.shouldExecute(condition and 1, condition and 3 != 2)) {
                val title = stringResource(R.string.ai_relay_title, c2)
                val detail = stringResource(R.string.ai_relay_detail, c2)
                val invalid = c2.changedInstance(settings) or c2.changed(false) or
                    c2.changedInstance(map) or c2.changedInstance(target)
                SwitchRow(
                    title,
                    detail,
                    settings.relay,
                    c2.rememberedValue().let { v ->
                        if (invalid || v == Composer.Empty) {
                            // Same remember pattern; this row's handler uses id 2.
                            AiScreenLambda4(2, state, state1, settings, target, map).apply {
                                c2.updateRememberedValue(this)
                            }
                        } else {
                            v
                        }
                    } as (Boolean) -> Unit,
                    c2,
                    0,
                )
            } else {
                c2.skipToGroupEnd()
            }
            Unit
        }
    }
}
