/*
 * Supplies light and dark iOS-like color sets and the Compose building blocks that draw with them.
 * ios() picks a set from the night-mode bits of the current configuration, and every composable
 * here calls it itself, so colors follow the system theme without any theme provider around them.
 * IosColors is built from positional arguments, so both sets must list their colors in the same
 * order. SubBar reuses BarButton as its back button, and GroupRow and RowDivider are sized to line
 * up with each other in inset grouped lists.
 */
package app.zenvavan.android.client

import android.content.res.Configuration

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.ArrowForward
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.zenvavan.android.ui.Brand

// iOS-style semantic palettes (light and dark) and the shared primitives built on them.
val Light = IosColors(
    false,
    Color.White,
    Color(0xFFF2F2F7),
    Color.White,
    Color(0xFFEEEEF0),
    Color(0xFFE5E5EA),
    Color(0xFFD8D8DC),
    Color.Black,
    Color(0xFF8A8A8E),
    Color(0xFFC4C4C7),
    Brand.Primary,
    Color(0xFFFF3B30),
    Color(0xFF34C759),
    Color(0xFFFF9500),
    Color(0xFFB8740F),
    Color(0xFFE9E9EB),
    Color(0xF7FBFBFD),
)

/**
 * Each position matches Light one for one and only the values change; for example, the slot that
 * holds Brand.Primary in Light holds a fixed color here.
 */
val Dark = IosColors(
    true,
    Color.Black,
    Color.Black,
    Color(0xFF1C1C1E),
    Color(0xFF242426),
    Color(0xFF333336),
    Color(0xFF38383A),
    Color.White,
    Color(0xFF98989F),
    Color(0xFF48484A),
    Color(0xFFB78CFF),
    Color(0xFFFF453A),
    Color(0xFF30D158),
    Color(0xFFFF9F0A),
    Color(0xFFD9A04A),
    Color(0xFF26252A),
    Color(0xF21C1C1E),
)

@Composable
fun ios(): IosColors {
    // Only the night bits of uiMode are compared, so both NIGHT_NO and an undefined night mode
    // fall through to Light, which makes light the default.
    val dark = (LocalConfiguration.current.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
        Configuration.UI_MODE_NIGHT_YES
    return if (dark) Dark else Light
}

// Brand palette: indigo, primary, magenta.
private val palette = listOf(Brand.Indigo, Brand.Primary, Brand.Magenta)

// Capsule bar button with a soft shadow.
@Composable
fun BarButton(onClick: () -> Unit, content: @Composable RowScope.() -> Unit) {
	// In dark mode the capsule takes the card color; in light mode it is white whatever the
	// palette says.
	val c = ios()
	val capsule = CircleShape
	// The shadow comes before clip so it draws outside the capsule, and reversing them would cut
	// it off. The clickable sits inside the clip so its ripple stays capsule-shaped, and heightIn
	// keeps the tap target at least 48dp tall.
	Row(
		modifier =
			Modifier
				.shadow(
					10.dp,
					capsule,
					ambientColor = Color.Black.copy(alpha = 0.1f),
					spotColor = Color.Black.copy(alpha = 0.1f),
				).clip(capsule)
				.background(if (c.dark) c.card else Color.White)
				.clickable(onClick = onClick)
				.heightIn(min = 48.dp)
				.padding(horizontal = 12.dp),
		verticalAlignment = Alignment.CenterVertically,
		horizontalArrangement = Arrangement.spacedBy(20.dp),
		content = content,
	)
}

/** Inset grouped list row: [title (+ optional subtitle on the right)]. */
@Composable
fun GroupRow(
	title: String,
	subtitle: String? = null,
	color: Color = ios().label,
	onClick: (() -> Unit)? = null,
) {
	val c = ios()
	// The clickable is attached only when onClick is non-null, so rows without a handler show no
	// ripple.
	Row(
		modifier =
			Modifier
				.fillMaxWidth()
				.then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
				.heightIn(min = 54.dp)
				.padding(horizontal = 20.dp, vertical = 12.dp),
		verticalAlignment = Alignment.CenterVertically,
	) {
		// weight(1f) gives the title all leftover width, which keeps the subtitle pinned to the
		// end. A long subtitle ellipsizes on one line rather than wrapping.
		Text(title, color = color, fontSize = 17.sp, modifier = Modifier.weight(1f))
		if (subtitle != null) {
			Text(
				subtitle,
				color = c.secondary,
				fontSize = 17.sp,
				modifier = Modifier.padding(start = 12.dp),
				overflow = TextOverflow.Ellipsis,
				maxLines = 1,
			)
		}
	}
}

/**
 * The default inset equals GroupRow's 20dp horizontal padding, so the line starts under the row's
 * text and stops 20dp short of the end.
 */
@Composable
fun RowDivider(inset: Dp = 20.dp) {
	HorizontalDivider(
		color = ios().separator,
		thickness = 0.5.dp,
		modifier = Modifier.padding(start = inset, end = 20.dp),
	)
}

@Composable
fun IosSwitch(
	checked: Boolean,
	onChange: (Boolean) -> Unit,
) {
	// Delegates with orange off, so the checked track uses the brand color.
	IosSwitch(checked, false, onChange)
}

/** Switch tinted with the brand color, or orange when [orange] is set. */
@Composable
fun IosSwitch(
	checked: Boolean,
	orange: Boolean,
	onChange: (Boolean) -> Unit,
) {
	val c = ios()
	// Each border color matches its track color in both states, so no separate outline shows.
	Switch(
		checked = checked,
		onCheckedChange = onChange,
		colors =
			SwitchDefaults.colors(
				checkedThumbColor = Color.White,
				checkedTrackColor = if (orange) c.orange else c.brand,
				checkedBorderColor = if (orange) c.orange else c.brand,
				uncheckedThumbColor = Color.White,
				uncheckedTrackColor = c.fill,
				uncheckedBorderColor = c.fill,
			),
	)
}

/** Sub-screen header: capsule back button at the start, centered content, trailing items at the end. */
@Composable
fun SubBar(
	content: @Composable () -> Unit,
	onBack: () -> Unit,
	trailing: @Composable RowScope.() -> Unit = {},
) {
	val c = ios()
	Box(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp).height(52.dp)) {
		Box(Modifier.align(Alignment.CenterStart)) {
			// In right-to-left layouts the forward arrow is used, so the glyph still points toward
			// the start edge where the button sits.
			val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
			BarButton(onClick = onBack) {
				Icon(
					imageVector = if (rtl) Icons.Outlined.ArrowForward else Icons.Outlined.ArrowBack,
					contentDescription = null,
					tint = c.label,
					modifier = Modifier.size(17.dp),
				)
			}
		}
		// The 72dp side padding keeps the centered content clear of the back button at the start
		// and the trailing row at the end.
		Box(Modifier.align(Alignment.Center).padding(horizontal = 72.dp)) { content() }
		Row(
			Modifier.align(Alignment.CenterEnd),
		) { trailing() }
	}
}

/** Floating glass tab bar: a capsule tray of icon + label tabs; the selected tab sits on a filled pill. */
@Composable
fun FloatingTabBar(
	tabs: List<TabItem>,
	selected: Int,
	onSelect: (Int) -> Unit,
	modifier: Modifier,
) {
	val c = ios()
	// The order matters here. Outer padding first gives the tray a margin inside the caller's
	// modifier. Shadow, clip, background and border then all follow the capsule, and the last 5dp
	// padding insets the tab pills from the tray edge.
	Row(
		modifier =
			modifier
				.padding(horizontal = 20.dp, vertical = 8.dp)
				.shadow(
					16.dp,
					CircleShape,
					ambientColor = Color.Black.copy(alpha = 0.12f),
					spotColor = Color.Black.copy(alpha = 0.12f),
				).clip(CircleShape)
				.background(c.bar)
				.border(0.5.dp, c.separator.copy(alpha = 0.6f), CircleShape)
				.padding(5.dp),
	) {
		// selected is matched by index, so a value outside 0 until tabs.size leaves every tab
		// drawn as inactive.
		tabs.forEachIndexed { i, item ->
			val active = i == selected
			// Each tab takes an equal share of the width. The clickable has no indication, so the
			// filled pill and the brand tint are the only selection feedback, and onSelect fires
			// even for the tab that is already active.
			Column(
				Modifier
					.weight(1f)
					.clip(CircleShape)
					.background(if (active) c.fill else Color.Transparent)
					.clickable(indication = null, interactionSource = remember { MutableInteractionSource() }) { onSelect(i) }
					.padding(vertical = 7.dp),
				horizontalAlignment = Alignment.CenterHorizontally,
			) {
				Box {
					Icon(
						item.icon,
						contentDescription = null,
						modifier = Modifier.size(26.dp),
						tint = if (active) c.brand else c.label,
					)
				}
				Text(
					item.label,
					color = if (active) c.brand else c.label,
					fontSize = 10.sp,
					fontWeight = FontWeight.Medium,
					maxLines = 1,
				)
			}
		}
	}
}
