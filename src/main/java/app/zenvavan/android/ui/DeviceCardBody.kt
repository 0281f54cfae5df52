/*
 * Draws a device card row: a tinted circular badge holding an icon, a 16dp gap, then a column with
 * a title, a subtitle and an optional line listing SIMs. Like the call card body, the class
 * implements Function3 over ColumnScope, Composer and the change flags. invoke forwards those
 * arguments to the stored content lambda, so an instance can be used as a ColumnScope composable
 * content block. The SIM line appears only when status is non-null and its sims are not empty.
 */
package app.zenvavan.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.zenvavan.android.BridgeService.Status
import app.zenvavan.android.global.R

/**
 * tint is used twice: a copy at 15% alpha fills the badge, and the full color tints the icon.
 * status may be null, which hides the SIM line.
 */
class DeviceCardBody(
    private val tint: Color,
    private val icon: ImageVector,
    private val title: String,
    private val subtitle: String,
    private val status: Status?
) : Function3<ColumnScope, Composer, Int, Unit> {

    /**
     * In the Box modifier, clip comes before background, so the fill is painted inside the circle.
     * With background first, the whole 52dp square would be filled. The 30dp icon sits centered in
     * that 52dp circle.
     */
    private val content: @Composable ColumnScope.() -> Unit = {
        Row(
            modifier = Modifier.Companion.padding(20.dp),
            verticalAlignment = Alignment.Companion.CenterVertically,
            content = {
                Box(
                    modifier = Modifier.Companion.size(52.dp).clip(CircleShape).background(
                        color = tint.copy(alpha = 0.15f)
                    ),
                    contentAlignment = Alignment.Companion.Center,
                    content = {
                        Icon(
                            imageVector = icon,
                            contentDescription = null,
                            modifier = Modifier.Companion.size(30.dp),
                            tint = tint
                        )
                    }
                )
                Spacer(modifier = Modifier.Companion.width(16.dp))
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Companion.Start,
                    content = {
                        Text(
                            text = title,
                            style = MaterialTheme.typography.titleLarge,
                            fontWeight = FontWeight.SemiBold
                        )
                        Text(
                            text = subtitle,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium
                        )
                        val sims = status?.sims?.takeIf { it.isNotEmpty() }
                        if (sims != null) {
                            // Each SIM entry is formatted through sim_label with a 1-based index,
                            // and the results are joined by three spaces. Two entries A and B give
                            // label(1, A), three spaces, then label(2, B). An empty list is turned
                            // into null by takeIf, so it renders nothing, just as a null status
                            // does.
                            Text(
                                text = sims.mapIndexed { i, sim ->
                                    stringResource(R.string.sim_label, i + 1, sim)
                                }.joinToString(separator = "   "),
                                modifier = Modifier.Companion.padding(top = 6.dp),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.labelMedium
                            )
                        }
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
