/*
 * Draws one lazy list row whose meaning depends on classId. The single Int value is either a port
 * number or a string resource id, and colors supplies the tint. Each branch draws its row only
 * when shouldExecute allows it and otherwise skips the group.
 */
package app.zenvavan.android.ui

import androidx.compose.foundation.layout.`padding_qDBjuR0$default`
import androidx.compose.foundation.lazy.LazyItemScopeImpl
import androidx.compose.material3.Text__4IGK_g
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.Modifier
import androidx.core.os.getSp
import androidx.core.os.stringResource

import app.zenvavan.android.client.IosColors
import app.zenvavan.android.global.R

// Lazy list item: classId 0 shows the "port busy" note for the port in value,
// any other value shows the string resource with id value as a section caption.
class ProxyScreenLambda17(
    val value: Int,
    val colors: IosColors,
    val classId: Int,
) : Function3<LazyItemScopeImpl, ComposerImpl, Int, Unit> {
    override fun invoke(scope: LazyItemScopeImpl, composer: ComposerImpl, changed: Int): Unit =
        when (classId) {
            0 ->
                if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
                    // The port is turned into decimal text and passed as the format argument of
                    // proxy_port_busy. For example, value 1080 becomes the argument "1080". The
                    // note is drawn in colors.red.
                    Note_iJQMabo(
                        stringResource(
                            R.string.proxy_port_busy,
                            arrayOf<Any>(value.toString()),
                            composer,
                        ),
                        colors.red,
                        composer,
                        0,
                        0,
                    )
                } else {
                    // Skipping leaves the note drawn last in place, so a later port change shows
                    // only after this row recomposes.
                    composer.skipToGroupEnd()
                }
            else ->
                if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
                    // In this branch value must be a valid string resource id, because
                    // stringResource looks it up directly. The caption uses colors.secondary at 13
                    // sp and gets two 4-unit paddings from the Modifier chain.
                    Text__4IGK_g(
                        stringResource(value, composer),
                        `padding_qDBjuR0$default`(Modifier, 4.0f, 4.0f, 0.0f, 0.0f, 12),
                        colors.secondary,
                        getSp(13),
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
                        3120,
                        0,
                        131056,
                    )
                } else {
                    // Same skip path as the note branch, so the earlier caption stays on screen.
                    composer.skipToGroupEnd()
                }
        }

}
