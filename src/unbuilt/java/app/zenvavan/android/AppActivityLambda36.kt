/*
 * Provides six small composable bodies selected by classId, each drawn with the composer in p2 and
 * the change mask in p3, while p1 is never read. Modes 0 to 4 take an IosColors palette from
 * captured and use flag either to pick between two strings or to configure the icon's graphics
 * layer. The fallback mode treats captured as a list and passes it, together with flag, to
 * GuideKt.ExportButtons. Icon vectors are built lazily and stored in CallKt fields, so later
 * compositions reuse them. Every mode returns Unit and skips to the group end when the composer
 * says it need not run.
 */
package app.zenvavan.android

import androidx.compose.foundation.layout.OffsetKt
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.material.icons.filled.CallKt
import androidx.compose.material3.IconKt
import androidx.compose.material3.TextKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.DrawResult
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorKt
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathNode
import androidx.core.os.BundleKt
import app.zenvavan.android.client.IosColors
import app.zenvavan.android.global.R
import app.zenvavan.android.ui.GuideKt

class AppActivityLambda36 : (Any?, Any?, Any?) -> Any? {
    // Selects which composable body this instance renders.
    @JvmField
    val classId: Int

    /**
     * This is an IosColors for modes 0 to 4 and a List for the fallback mode; invoke casts it
     * accordingly.
     */
    @JvmField
    val captured: Any?

    @JvmField
    val flag: Boolean

    /**
     * This is the general constructor, where the caller chooses both the mode and the payload.
     */
    constructor(classId: Int, captured: Any?, flag: Boolean) {
        this.classId = classId
        this.captured = captured
        this.flag = flag
    }

    /**
     * Gives the same result as the first constructor with the colors as payload; only the argument
     * order differs.
     */
    constructor(flag: Boolean, colors: IosColors, classId: Int) {
        this.classId = classId
        this.flag = flag
        this.captured = colors
    }

    /**
     * p1 is ignored, p2 is cast to ComposerImpl and p3 to Int in every mode.
     */
    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        val companion = Modifier.Companion
        val unit = Unit
        when (classId) {
            0 -> {
                val colors = captured as IosColors
                val composer = p2 as ComposerImpl
                val changed = p3 as Int
                // The composer decides from bit 1 and the 0x11 bits of the mask whether the body
                // must run.
                if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
                    // The vector is built only while the cached field is still null; after the
                    // first build every composition reuses the stored vector.
                    var vector = CallKt._menu
                    if (vector == null) {
                        // Uses a 24 by 24 viewport, and the path is filled black before the Icon
                        // tints it with colors.label.
                        val builder = ImageVector.Builder("Filled.Menu", 24.0f, 24.0f, 24.0f,
                                24.0f, 0L, 0, false, 96)
                        val color = SolidColor(Color.Black)
                        val path = DrawResult(24)
                        // Draws three bars, each 18 wide and 2 tall, spanning x 3 to 21 at y 16 to
                        // 18, 11 to 13 and 6 to 8.
                        path.moveTo(3.0f, 18.0f)
                        path.horizontalLineToRelative(18.0f)
                        path.verticalLineToRelative(-2.0f)
                        path.lineTo(3.0f, 16.0f)
                        path.verticalLineToRelative(2.0f)
                        path.close()
                        path.moveTo(3.0f, 13.0f)
                        path.horizontalLineToRelative(18.0f)
                        path.verticalLineToRelative(-2.0f)
                        path.lineTo(3.0f, 11.0f)
                        path.verticalLineToRelative(2.0f)
                        path.close()
                        path.moveTo(3.0f, 6.0f)
                        path.verticalLineToRelative(2.0f)
                        path.horizontalLineToRelative(18.0f)
                        path.lineTo(21.0f, 6.0f)
                        path.lineTo(3.0f, 6.0f)
                        path.close()
                        ImageVector.Builder.`addPath_oIyEayM$default`(builder, path.block as ArrayList<*>, color)
                        vector = builder.build()
                        CallKt._menu = vector
                    }
                    // The content description depends on flag: ai_menu_title when true,
                    // enterprise_menu_title otherwise.
                    IconKt.Icon_ww6aTOc(vector,
                            BundleKt.stringResource(if (flag) R.string.ai_menu_title else R.string.enterprise_menu_title,
                                    composer), null, colors.label, composer, 0, 4)
                } else {
                    composer.skipToGroupEnd()
                }
                return unit
            }

            1 -> {
                val colors = captured as IosColors
                val composer = p2 as ComposerImpl
                val changed = p3 as Int
                if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
                    var vector = CallKt._arrowBackIosNew
                    if (vector == null) {
                        val builder = ImageVector.Builder("Filled.ArrowBackIosNew", 24.0f,
                                24.0f, 24.0f, 24.0f, 0L, 0, false, 96)
                        val color = SolidColor(Color.Black)
                        // Traced from (17.77, 3.77), the path runs to (16, 2), then to the tip at
                        // (6, 12), then to (16, 22) and (17.77, 20.23), then in to (9.54, 12) and
                        // closes back, which forms a left-pointing chevron.
                        val list = ArrayList<PathNode>(32)
                        list.add(PathNode.MoveTo(17.77f, 3.77f))
                        list.add(PathNode.RelativeLineTo(-1.77f, -1.77f))
                        list.add(PathNode.RelativeLineTo(-10.0f, 10.0f))
                        list.add(PathNode.RelativeLineTo(10.0f, 10.0f))
                        list.add(PathNode.RelativeLineTo(1.77f, -1.77f))
                        list.add(PathNode.RelativeLineTo(-8.23f, -8.23f))
                        list.add(PathNode.Close)
                        ImageVector.Builder.`addPath_oIyEayM$default`(builder, list, color)
                        vector = builder.build()
                        CallKt._arrowBackIosNew = vector
                    }
                    val description = BundleKt.stringResource(R.string.action_back, composer)
                    val label = colors.label
                    // The icon is fixed at 22 dp.
                    val modifier = SizeKt.size_3ABfNKs(companion, 22f)
                    // The graphics-layer block depends only on flag, so it is remembered and
                    // rebuilt only when flag changes.
                    val flagChanged = composer.changed(flag)
                    var layerBlock = composer.rememberedValue()
                    if (flagChanged || layerBlock === Composer.Companion.Empty) {
                        layerBlock = `BridgeService$$ExternalSyntheticLambda130`(1, flag)
                        composer.updateRememberedValue(layerBlock)
                    }
                    IconKt.Icon_ww6aTOc(vector, description, ColorKt.graphicsLayer(modifier, layerBlock as Function1<*, *>),
                            label, composer, 0, 0)
                } else {
                    composer.skipToGroupEnd()
                }
                return unit
            }

            2 -> {
                val colors = captured as IosColors
                val composer = p2 as ComposerImpl
                val changed = p3 as Int
                if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
                    // flag picks the contacts caption and otherwise the texts caption, drawn as 13
                    // sp secondary text with 4 dp start and 8 dp top padding.
                    val string = BundleKt.stringResource(if (flag) R.string.labels_contacts_title
                            else R.string.labels_texts_title, composer)
                    val secondary = colors.secondary
                    val sp = BundleKt.getSp(13)
                    TextKt.Text__4IGK_g(string,
                            OffsetKt.`padding_qDBjuR0$default`(Modifier.Companion, 4f, 8f, 0.0f, 0.0f, 12),
                            secondary, sp, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 3120, 0, 131056)
                } else {
                    composer.skipToGroupEnd()
                }
                return unit
            }

            3 -> {
                val colors = captured as IosColors
                val composer = p2 as ComposerImpl
                val changed = p3 as Int
                if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
                    // Follows the same pattern with the detail strings, plus an 18 sp line height
                    // and 4 dp horizontal padding.
                    val string2 = BundleKt.stringResource(if (flag) R.string.labels_contacts_detail
                            else R.string.labels_texts_detail, composer)
                    val secondary = colors.secondary
                    val sp = BundleKt.getSp(13)
                    val lineHeight = BundleKt.getSp(18)
                    TextKt.Text__4IGK_g(string2, OffsetKt.`padding_VpY3zN4$default`(companion, 4f, 0.0f, 2), secondary, sp,
                            null, null, 0L, null, lineHeight, 0, false, 0, 0, null, composer, 3120, 6, 130032)
                } else {
                    composer.skipToGroupEnd()
                }
                return unit
            }

            4 -> {
                val colors = captured as IosColors
                val composer = p2 as ComposerImpl
                val changed = p3 as Int
                if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
                    // flag selects ai_footer_regular and otherwise ai_footer; the 19 sp line
                    // height spaces lines slightly wider than mode 3.
                    val string3 = BundleKt.stringResource(if (flag) R.string.ai_footer_regular else R.string.ai_footer,
                            composer)
                    val secondary = colors.secondary
                    val sp = BundleKt.getSp(13)
                    val lineHeight = BundleKt.getSp(19)
                    TextKt.Text__4IGK_g(string3, OffsetKt.`padding_VpY3zN4$default`(companion, 4f, 0.0f, 2), secondary, sp,
                            null, null, 0L, null, lineHeight, 0, false, 0, 0, null, composer, 3120, 6, 130032)
                } else {
                    composer.skipToGroupEnd()
                }
                return unit
            }

            else -> {
                // Every classId outside 0 to 4 lands here, so captured must be a List for such
                // instances or the cast throws ClassCastException.
                val list = captured as List<*>
                val composer = p2 as ComposerImpl
                val changed = p3 as Int
                if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
                    GuideKt.ExportButtons(list, flag, composer, 0)
                } else {
                    composer.skipToGroupEnd()
                }
                return unit
            }
        }
    }
}
