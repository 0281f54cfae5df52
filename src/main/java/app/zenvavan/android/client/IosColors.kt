/*
 * Immutable palette for one appearance: a dark flag plus sixteen colors. The constructor copies
 * each argument into the field of the same position. equals, hashCode and toString all walk the
 * fields in that declared order.
 */
package app.zenvavan.android.client

import androidx.compose.ui.graphics.Color

/**
 * The color set of one appearance.
 *
 * Seventeen positional parameters, sixteen of them colors. Swapping two colors still compiles,
 * so callers must keep the declared order exactly.
 */
data class IosColors(
    /**
     * The only field that is not a color; equals compares it with == and checks it first.
     */
    val dark: Boolean,
    val background: Color,
    val grouped: Color,
    val card: Color,
    val fill: Color,
    val key: Color,
    val separator: Color,
    val label: Color,
    val secondary: Color,
    val tertiary: Color,
    val brand: Color,
    val red: Color,
    val green: Color,
    val orange: Color,
    val warnText: Color,
    val incoming: Color,
    val bar: Color,
)
