/*
 * Defines matching light and dark Material 3 color schemes. The root theme picks one of them from
 * the night-mode bits of the current configuration.
 */
package app.zenvavan.android.ui

import android.content.res.Configuration
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration

// ────────────────────────────── Marca ─────────────────────────────────────────

/** Brand colors shared by both schemes and by the iOS-style palettes. */
object Brand {
    val Primary = Color(0xFF6B2BD9)
    val Indigo = Color(0xFF4B3FD1)
    val Magenta = Color(0xFFB8128F)
    val Error = Color(0xFFBA1A1A)
}

// ────────────────────────────── Esquemas Material ─────────────────────────────

val Light = lightColorScheme(
    primary = Brand.Primary,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFEDDCFF),
    onPrimaryContainer = Color(0xFF2A0066),
    secondaryContainer = Color(0xFFEDE4F8),
    onSecondaryContainer = Color(0xFF241A34),
    tertiary = Color(0xFFB8128F),
    tertiaryContainer = Color(0xFFFFD8EF),
    onTertiaryContainer = Color(0xFF3D0030),
    surface = Color(0xFFFDF9FF),
    error = Brand.Error,
    surfaceContainer = Color(0xFFF4EEFB),
    surfaceContainerHigh = Color(0xFFEEE7F7),
)

/**
 * Dark sets exactly the same thirteen roles as Light, so switching schemes changes the same slots;
 * unlisted roles keep darkColorScheme defaults.
 */
val Dark = darkColorScheme(
    primary = Color(0xFFD6BCFF),
    onPrimary = Color(0xFF41008F),
    primaryContainer = Color(0xFF5A12C4),
    onPrimaryContainer = Color(0xFFEDDCFF),
    secondaryContainer = Color(0xFF372D49),
    onSecondaryContainer = Color(0xFFEDE4F8),
    tertiary = Color(0xFFFFADE1),
    tertiaryContainer = Color(0xFF8A0069),
    onTertiaryContainer = Color(0xFFFFD8EF),
    surface = Color(0xFF15111C),
    error = Color(0xFFFFB4AB),
    surfaceContainer = Color(0xFF211C29),
    surfaceContainerHigh = Color(0xFF2B2634),
)

// ────────────────────────────── Tema raíz ────────────────────────────────────

@Composable
internal fun ZenvavanTheme(
    content: @Composable () -> Unit,
) {
    // uiMode packs several fields, so masking isolates the night bits. Only UI_MODE_NIGHT_YES
    // selects Dark, while NO or UNDEFINED select Light.
    val dark = (LocalConfiguration.current.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
    val colors = if (dark) Dark else Light

    // Because the configuration is read during composition, a night-mode change recomposes this
    // theme and swaps the scheme for all content.
    MaterialTheme(
        colorScheme = colors,
    ) {
        content()
    }
}
