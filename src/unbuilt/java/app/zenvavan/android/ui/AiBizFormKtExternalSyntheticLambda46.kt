/*
 * Each instance is a one-argument callback whose four behaviours draw on the same fields, which
 * the constructors fill with different kinds of object. For ids 0–2 the argument is a Boolean
 * toggle that either starts an update, handing on the loading state, or records an audit change
 * that carries the toggle's value. For id 3 the argument is a draw scope: the content is drawn,
 * then an image is drawn over it, mirrored when flag is set. The fields never change after
 * construction, and invoke casts them back to the types its branch expects, so an id that does not
 * match the constructor used fails with a ClassCastException.
 */
package app.zenvavan.android.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.draw.DrawResult
import androidx.compose.ui.graphics.AndroidImageBitmap
import androidx.compose.ui.graphics.BlendModeColorFilter
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.node.LayoutNodeDrawScope

import app.zenvavan.android.AppActivityExternalSyntheticLambda25
import app.zenvavan.android.Prefs
import app.zenvavan.android.ai.AiChange

// One class serves several lambdas; classId selects which body runs.
class AiBizFormKtExternalSyntheticLambda46 : Function1<Any?, Any?> {
    @JvmField val classId: Int
    @JvmField val flag: Boolean
    @JvmField val function: Function<*>
    @JvmField val target: Any?
    @JvmField val extra: Any?

    constructor(z: Boolean, function2: Function2<Any?, Any?, Any?>, function22: Function2<Any?, Any?, Any?>, mutableState: MutableState<Any?>, i: Int) {
        // This constructor takes classId from the caller, but only ids 0–2 match the casts that
        // invoke applies to these fields.
        this.classId = i
        this.flag = z
        this.function = function2
        this.target = function22
        this.extra = mutableState
    }

    constructor(function0: Function0<Any?>, z: Boolean, androidImageBitmap: AndroidImageBitmap, blendModeColorFilter: BlendModeColorFilter) {
        // This constructor always fixes classId at 3, so its instances always take the drawing
        // branch.
        this.classId = 3
        this.function = function0
        this.flag = z
        this.target = androidImageBitmap
        this.extra = blendModeColorFilter
    }

    @Suppress("UNCHECKED_CAST")
    override fun invoke(obj: Any?): Any? {
        when (this.classId) {
            0 -> {
                val doUpdate = this.function as Function2<Any?, Any?, Any?>
                val doAudit = this.target as Function2<Any?, Any?, Any?>
                val loading = this.extra as MutableState<Any?>
                val booleanValue = obj as Boolean
                // The update runs only when the toggle turns on and flag is false. For example,
                // obj=true with flag=false calls doUpdate("auto", …), while obj=true with
                // flag=true, or any obj=false, calls doAudit and passes the value along.
                if (booleanValue && !this.flag) {
                    doUpdate.invoke("auto", AppActivityExternalSyntheticLambda25(loading, 27))
                } else {
                    // Every slot of the AiChange is null except the toggle value in the tenth
                    // position and false in the twenty-fourth; the two trailing ints are passed
                    // through as given.
                    doAudit.invoke("auto", AiChange(null, null, null, null, null, null, null, null, null, booleanValue, null, null, null, null, null, null, null, null, null, null, null, null, null, false, null, null, null, null, null, null, null, null, null, -4097, 255))
                }
                return Unit
            }
            1 -> {
                val doUpdate2 = this.function as Function2<Any?, Any?, Any?>
                val doAudit2 = this.target as Function2<Any?, Any?, Any?>
                val loading2 = this.extra as MutableState<Any?>
                val booleanValue2 = obj as Boolean
                if (booleanValue2 && !this.flag) {
                    doUpdate2.invoke("more", AppActivityExternalSyntheticLambda25(loading2, 25))
                } else {
                    // Same rule as case 0 under the key "more", with the toggle value in the
                    // fourteenth slot instead.
                    doAudit2.invoke("more", AiChange(null, null, null, null, null, null, null, null, null, null, null, null, null, booleanValue2, null, null, null, null, null, null, null, null, null, false, null, null, null, null, null, null, null, null, null, -131073, 255))
                }
                return Unit
            }
            2 -> {
                val doUpdate3 = this.function as Function2<Any?, Any?, Any?>
                val doAudit3 = this.target as Function2<Any?, Any?, Any?>
                val loading3 = this.extra as MutableState<Any?>
                val booleanValue3 = obj as Boolean
                if (booleanValue3 && !this.flag) {
                    doUpdate3.invoke("more", AppActivityExternalSyntheticLambda25(loading3, 24))
                } else {
                    // Cases 1 and 2 share the key "more" but put the toggle value in different
                    // slots: the fourteenth for case 1 and the seventeenth here.
                    doAudit3.invoke("more", AiChange(null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, booleanValue3, null, null, null, null, null, null, false, null, null, null, null, null, null, null, null, null, -2097153, 255))
                }
                return Unit
            }
            else -> {
                val showUser = this.function as Function0<Any?>
                val bmpUser = this.target as AndroidImageBitmap
                val mirrorFilter = this.extra as BlendModeColorFilter
                val drawWithContent = obj as LayoutNodeDrawScope
                // The content is drawn first so the image lands on top of it.
                drawWithContent.drawContent()
                val canvasDrawScope: CanvasDrawScope = drawWithContent.canvasDrawScope
                // showUser is asked again on every draw, so its current answer decides whether the
                // image appears in that frame.
                if (showUser.invoke() as Boolean) {
                    if (this.flag) {
                        // Draw the image mirrored horizontally around the center.
                        val center = canvasDrawScope.getCenter_F1C5BW0()
                        val drawContext: Prefs = canvasDrawScope.drawContext
                        val size = drawContext.getSize_NH_jbRc()
                        // The canvas state is saved before scaling so the restore in finally
                        // undoes the flip even if drawImage throws.
                        drawContext.getCanvas().save()
                        try {
                            (drawContext.context as DrawResult).scale_0AR0LA0(-1.0f, 1.0f, center)
                            canvasDrawScope.drawImage_gbVJVH8(bmpUser, mirrorFilter)
                        } finally {
                            drawContext.getCanvas().restore()
                            // The size captured before the transform is written back after the
                            // restore.
                            drawContext.setSize_uvyYCjk(size)
                        }
                    } else {
                        canvasDrawScope.drawImage_gbVJVH8(bmpUser, mirrorFilter)
                    }
                }
                return Unit
            }
        }
    }
}
