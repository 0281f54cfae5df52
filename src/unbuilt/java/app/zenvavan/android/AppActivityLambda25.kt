/*
 * Wraps one MutableState and, by classId, either writes a fixed value into it and returns Unit, or
 * reads it back cast to the type the caller expects. Some readers go further, calling a stored
 * function or wrapping a stored lambda as lazy-list content. Several instances with different ids
 * can share one holder and coordinate only through its value.
 */
package app.zenvavan.android

import androidx.compose.foundation.internal.throwIllegalStateExceptionForNullCheck
import androidx.compose.foundation.lazy.LazyListIntervalContent
import androidx.compose.foundation.lazy.LazyListItemProviderImpl
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.ripple.RippleAlpha
import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.LayoutCoordinates
import app.zenvavan.android.ai.AiNote

/**
 * Every id except 3 dereferences state with !!, so a null holder makes them throw
 * NullPointerException; only id 3 tolerates it.
 */
class AppActivityLambda25(
    val state: MutableState<Any?>?,
    val classId: Int
) : Function0<Any?> {
    override fun invoke(): Any? {
        when (classId) {
            16 -> {
                // Ids 0, 16, 21, 28 and any unlisted id clear the value to null.
                state!!.value = null
                return Unit
            }
            21 -> {
              state!!.value = null
              return Unit
            }
            17 -> {
              // Ids 14, 15, 17, 20, 22, 23 and 26 write false; ids 19, 24, 25 and 27 write true.
              state!!.value = false
              return Unit
            }
            6 -> {
              // Ids 5, 6 and 7 refuse null: the helper throws IllegalStateException with this
              // message, and a value of another type fails the cast.
              val value = state!!.value as LayoutCoordinates?
              if (value == null) {
                throwIllegalStateExceptionForNullCheck("Required value was null.")
              }
              return value
            }
            7 -> {
              val value = state!!.value as LayoutCoordinates?
              if (value == null) {
                throwIllegalStateExceptionForNullCheck("Required value was null.")
              }
              return value
            }
            5 -> {
              val value = state!!.value as LayoutCoordinates?
              if (value == null) {
                throwIllegalStateExceptionForNullCheck("Required value was null.")
              }
              return value
            }
            23 -> {
              state!!.value = false
              return Unit
            }
            9 -> {
              state!!.value = AppActivity.Sub.RECORDINGS
              return Unit
            }
            24 -> {
              state!!.value = true
              return Unit
            }
            15 -> {
              state!!.value = false
              return Unit
            }
            3 -> {
              // The safe call makes a null holder yield null instead of throwing.
              val list: List<String>? = state?.value as List<String>?
              return list
            }
            4 -> {
              // A null or non-Boolean stored value makes this cast throw.
              return state!!.value as Boolean
            }
            12 -> {
              state!!.value = AppActivity.Sub.NONE
              return Unit
            }
            18 -> {
              // The new note's first field is the current epoch time in milliseconds as a decimal
              // string; the other two are empty.
              state!!.value = AiNote(
                  System.currentTimeMillis().toString(), "", ""
              )
              return Unit
            }
            2 -> {
              // The stored function is called on every invoke, so each call may build a fresh item
              // provider.
              return (state!!.value as Function0<LazyListItemProviderImpl>).invoke()
            }
            10 -> {
              state!!.value = AppActivity.Sub.ADVANCED
              return Unit
            }
            1 -> {
              // Each call wraps the stored lambda in a new LazyListIntervalContent, which applies
              // it to itself as the LazyListScope to record the items.
              return LazyListIntervalContent(state!!.value as Function1<LazyListScope, Unit>)
            }
            11 -> {
              state!!.value = AppActivity.Sub.NONE
              return Unit
            }
            0 -> {
              state!!.value = null
              return Unit
            }
            13 -> {
              // Id 13 writes a Tab rather than a Sub, so its holder must be one read as
              // AppActivity.Tab.
              state!!.value = AppActivity.Tab.DEVICES
              return Unit
            }
            19 -> {
              state!!.value = true
              return Unit
            }
            14 -> {
              state!!.value = false
              return Unit
            }
            22 -> {
              state!!.value = false
              return Unit
            }
            8 -> {
              // Null passes through here, unlike ids 5 to 7.
              return state!!.value as RippleAlpha?
            }
            20 -> {
              state!!.value = false
              return Unit
            }
            25 -> {
              state!!.value = true
              return Unit
            }
            26 -> {
              state!!.value = false
              return Unit
            }
            28 -> {
              state!!.value = null
              return Unit
            }
            27 -> {
              state!!.value = true
              return Unit
            }
            else -> {
              state!!.value = null
              return Unit
            }
        }
    }
}
