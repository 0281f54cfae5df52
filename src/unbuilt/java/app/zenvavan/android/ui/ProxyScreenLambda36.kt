/*
 * Draws one of two pieces of proxy screen content, both tinted from the captured IosColors.
 * classId 0 draws the help paragraph. Any other classId draws a search icon whose vector is built
 * on the first use and then reused from the shared _search field. Both branches let the composer
 * skip the work when shouldExecute says nothing changed.
 */
package app.zenvavan.android.ui

import androidx.compose.foundation.layout.padding_3ABfNKs
import androidx.compose.material.icons.filled._search
import androidx.compose.material3.Icon_ww6aTOc
import androidx.compose.material3.Text__4IGK_g
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.DrawResult
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.core.os.getSp
import androidx.core.os.stringResource

import app.zenvavan.android.client.IosColors
import app.zenvavan.android.global.R

import java.util.ArrayList

// classId 0 shows the proxy help text, any other value the search icon.
class ProxyScreenLambda36(
    val colors: IosColors,
    val classId: Int,
) : Function2<ComposerImpl, Int, Unit> {
    override fun invoke(composer: ComposerImpl, changed: Int): Unit =
        when (classId) {
            0 ->
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    // The help text uses a padding of 20 on every side and colors.label. Its size
                    // comes from getSp(15), and getSp(22) is passed in a later slot.
                    Text__4IGK_g(
                        stringResource(R.string.proxy_help_text, composer),
                        padding_3ABfNKs(Modifier, 20.0f),
                        colors.label,
                        getSp(15),
                        null,
                        null,
                        0L,
                        null,
                        getSp(22),
                        0,
                        false,
                        0,
                        0,
                        null,
                        composer,
                        3120,
                        6,
                        130032,
                    )
                } else {
                    composer.skipToGroupEnd()
                }
            else ->
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    Icon_ww6aTOc(
                        // The icon is built once and cached in _search.
                        _search ?: run {
                            // The builder is named "Filled.Search" and uses a 24 by 24 size and
                            // viewport. The path coordinates below are in that space.
                            val group = ImageVector.Builder("Filled.Search", 24.0f, 24.0f, 24.0f, 24.0f, 0L, 0, false, 96)
                            val fill = SolidColor(Color.Black)
                            // DrawResult collects the path commands. Its block is later handed to
                            // addPath as the node list.
                            val path = DrawResult(24)
                            // The first subpath traces the outer outline. It is a ring through (3,
                            // 9.5) and (16, 9.5), so about 6.5 around (9.5, 9.5), with a handle
                            // that runs out to (20.49, 19) and back.
                            path.moveTo(15.5f, 14.0f)
                            path.horizontalLineToRelative(-0.79f)
                            path.lineToRelative(-0.28f, -0.27f)
                            path.curveTo(15.41f, 12.59f, 16.0f, 11.11f, 16.0f, 9.5f)
                            path.curveTo(16.0f, 5.91f, 13.09f, 3.0f, 9.5f, 3.0f)
                            path.reflectiveCurveTo(3.0f, 5.91f, 3.0f, 9.5f)
                            path.reflectiveCurveTo(5.91f, 16.0f, 9.5f, 16.0f)
                            path.curveToRelative(1.61f, 0.0f, 3.09f, -0.59f, 4.23f, -1.57f)
                            path.lineToRelative(0.27f, 0.28f)
                            path.verticalLineToRelative(0.79f)
                            path.lineToRelative(5.0f, 4.99f)
                            path.lineTo(20.49f, 19.0f)
                            path.lineToRelative(-4.99f, -5.0f)
                            path.close()
                            // The second subpath is a loop through (5, 9.5), (9.5, 5), (14, 9.5)
                            // and (9.5, 14), so a radius of 4.5 around the same centre.
                            path.moveTo(9.5f, 14.0f)
                            path.curveTo(7.01f, 14.0f, 5.0f, 11.99f, 5.0f, 9.5f)
                            path.reflectiveCurveTo(7.01f, 5.0f, 9.5f, 5.0f)
                            path.reflectiveCurveTo(14.0f, 7.01f, 14.0f, 9.5f)
                            path.reflectiveCurveTo(11.99f, 14.0f, 9.5f, 14.0f)
                            path.close()
                            // Both subpaths go into one path with a solid black fill. The icon
                            // tint given below is applied when the icon is drawn.
                            ImageVector.Builder.`addPath_oIyEayM$default`(group, path.block as ArrayList<*>, fill)
                            // The built vector is stored in _search, so later compositions take
                            // the cached value and skip this builder.
                            group.build().also { imageVector ->
                                _search = imageVector
                            }
                        },
                        null,
                        null,
                        colors.secondary,
                        composer,
                        48,
                        4,
                    )
                } else {
                    composer.skipToGroupEnd()
                }
        }

}
