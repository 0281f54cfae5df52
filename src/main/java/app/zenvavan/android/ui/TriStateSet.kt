/*
 * Writes a fixed value into a shared three-state Boolean? holder, picked by classId, so many
 * no-argument callbacks can drive the same MutableState. Whatever reads the state sees true, false
 * or null depending on which callback ran last.
 */
package app.zenvavan.android.ui

import androidx.compose.runtime.MutableState

class TriStateSet(
    private val state: MutableState<Boolean?>,
    private val classId: Int
) : () -> Unit {
  override fun invoke() {
    // Ids 0, 5, 6, 23 and 27 set true, and 2, 3, 4, 9, 18, 21, 22 and 25 set null. Every other id
    // sets false, including any above 28, so classId 29 behaves like 1.
    when (classId) {
      0 -> {
        state.value = true
      }
      1 -> {
        state.value = false
      }
      2 -> {
        state.value = null
      }
      3 -> {
        state.value = null
      }
      4 -> {
        state.value = null
      }
      5 -> {
        state.value = true
      }
      6 -> {
        state.value = true
      }
      7 -> {
        state.value = false
      }
      8 -> {
        state.value = false
      }
      9 -> {
        state.value = null
      }
      10 -> {
        state.value = false
      }
      11 -> {
        state.value = false
      }
      12 -> {
        state.value = false
      }
      13 -> {
        state.value = false
      }
      14 -> {
        state.value = false
      }
      15 -> {
        state.value = false
      }
      16 -> {
        state.value = false
      }
      17 -> {
        state.value = false
      }
      18 -> {
        state.value = null
      }
      19 -> {
        state.value = false
      }
      20 -> {
        state.value = false
      }
      21 -> {
        state.value = null
      }
      22 -> {
        state.value = null
      }
      23 -> {
        state.value = true
      }
      24 -> {
        state.value = false
      }
      25 -> {
        state.value = null
      }
      26 -> {
        state.value = false
      }
      27 -> {
        state.value = true
      }
      28 -> {
        state.value = false
      }
      else -> {
        state.value = false
      }
    }
  }
}
