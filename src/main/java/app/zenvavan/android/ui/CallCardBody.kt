/*
 * Draws a call card row: a phone-style vector icon, a 16dp gap, then a column with a status line
 * above a line naming the other party. The icon is built on first composition and kept in the
 * file-level callIcon, so every later card and every instance reuses that one ImageVector. The
 * class implements Function3 over ColumnScope, Composer and the change flags, so an instance can
 * stand in for a ColumnScope composable content block. invoke passes those three arguments
 * straight to the stored content lambda, which then reads the constructor values.
 */
package app.zenvavan.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import app.zenvavan.android.global.R

// Built once on first use and shared afterwards.
private var callIcon: ImageVector? = null

/**
 * The three constructor values are fixed for the instance and only read inside content. status is
 * compared against exact lowercase strings, and audioOnIphone only decides whether a second
 * segment joins the name.
 */
class CallCardBody(
    private val status: String,
    private val name: String,
    private val audioOnIphone: Boolean
) : Function3<ColumnScope, Composer, Int, Unit> {

    /**
     * Any status other than "dialing", "ringing" or "active" shows the ended label, so "busy" or
     * "" read as ended. The second line is built with listOfNotNull, which drops the null when
     * audioOnIphone is false. For "Ana" with true it shows "Ana · " followed by the audio label;
     * with false it shows "Ana" alone. An empty name is still kept, giving " · " plus the label.
     * TextDirection.Content takes the direction from the text itself, so a right-to-left name is
     * laid out right to left.
     */
    private val content: @Composable ColumnScope.() -> Unit = {
        Row(
            modifier = Modifier.padding(20.dp),
            verticalAlignment = Alignment.Companion.CenterVertically,
            content = {
                Icon(
                    imageVector = callIcon ?: ImageVector.Builder(
                        name = "Filled.Call",
                        defaultWidth = 24.0.dp,
                        defaultHeight = 24.0.dp,
                        viewportWidth = 24.0f,
                        viewportHeight = 24.0f
                    ).path(
                        fill = SolidColor(Color.Black)
                    ) {
                        // The path starts at an absolute point in the 24 by 24 viewport. The
                        // Relative commands offset from the previous end point, while
                        // horizontalLineTo and curveTo take absolute viewport coordinates.
                        moveTo(20.01f, 15.38f)
                        curveToRelative(-1.23f, 0.0f, -2.42f, -0.2f, -3.53f, -0.56f)
                        curveToRelative(-0.35f, -0.12f, -0.74f, -0.03f, -1.01f, 0.24f)
                        lineToRelative(-1.57f, 1.97f)
                        curveToRelative(-2.83f, -1.35f, -5.48f, -3.9f, -6.89f, -6.83f)
                        lineToRelative(1.95f, -1.66f)
                        curveToRelative(0.27f, -0.28f, 0.35f, -0.67f, 0.24f, -1.02f)
                        curveToRelative(-0.37f, -1.11f, -0.56f, -2.3f, -0.56f, -3.53f)
                        curveToRelative(0.0f, -0.54f, -0.45f, -0.99f, -0.99f, -0.99f)
                        horizontalLineTo(4.19f)
                        curveTo(3.65f, 3.0f, 3.0f, 3.24f, 3.0f, 3.99f)
                        curveTo(3.0f, 13.28f, 10.73f, 21.0f, 20.01f, 21.0f)
                        curveToRelative(0.71f, 0.0f, 0.99f, -0.63f, 0.99f, -1.18f)
                        verticalLineToRelative(-3.45f)
                        curveToRelative(0.0f, -0.54f, -0.45f, -0.99f, -0.99f, -0.99f)
                        // close() joins the last point back to the moveTo start, so the fill
                        // covers a closed region.
                        close()
                    }.build().also { callIcon = it },
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.onPrimaryContainer
                )
                Spacer(modifier = Modifier.Companion.width(16.dp))
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Companion.Start,
                    content = {
                        Text(
                            text = when (status) {
                                "dialing" -> stringResource(R.string.call_dialing)
                                "ringing" -> stringResource(R.string.call_ringing)
                                "active" -> stringResource(R.string.call_active)
                                else -> stringResource(R.string.call_ended)
                            },
                            color = MaterialTheme.colorScheme.onPrimaryContainer,
                            style = MaterialTheme.typography.titleMedium
                        )
                        val parts = listOfNotNull(
                            name,
                            if (audioOnIphone) stringResource(R.string.call_audio_on_iphone)
                            else null
                        )
                        Text(
                            text = parts.joinToString(" · "),
                            color = MaterialTheme.colorScheme.onPrimaryContainer,
                            style = MaterialTheme.typography.bodyMedium.copy(
                                textDirection = TextDirection.Content
                            )
                        )
                    }
                )
            }
        )
    }

    // A composable lambda runs as a function that also takes the composer and the change flags.
    // It is held as a ComposableLambda, which a cast to Function3 refuses (it counts as arity 2).
    override fun invoke(outer: ColumnScope, composer: Composer, changed: Int) {
        (content as Any as ComposableLambda).invoke(outer, composer, changed)
    }
}
