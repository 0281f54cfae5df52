/*
 * Renders one recording from a JSON object as a card: a title, a line with kind, time and device,
 * an optional bolded snippet or full text, then playback and report controls. Missing JSON fields
 * read as empty strings, zero or false, so the layout degrades rather than fails. Delete and
 * report taps write the item's id into the caller's MutableState holders, and report failures go
 * into the shared errors map, so the caller reacts to those values.
 */
package app.zenvavan.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zenvavan.android.client.IosColors
import app.zenvavan.android.global.R
import org.json.JSONObject
import java.text.DateFormat
import java.util.Date

@Composable
internal fun RecordingsItemContent(
  items: List<JSONObject>,
  index: Int,
  colors: IosColors,
  name: @Composable (String) -> String,
  deleting: MutableState<String?>,
  play: @Composable (String, Int) -> Unit,
  reports: Boolean,
  onReport: (String, () -> Unit, (String) -> Unit) -> Unit,
  errors: MutableMap<String, String>,
  report: MutableState<String?>
) {
  // The index must be valid for items, or this throws; a missing id reads as an empty string and
  // is still written on delete or report.
  val o = items[index]
  val id = o.optString("id")
  Column(
    modifier = Modifier.fillMaxWidth()
      .clip(RoundedCornerShape(12.dp))
      .background(colors.card)
      .padding(12.dp),
    verticalArrangement = Arrangement.spacedBy(6.dp)
  ) {
    Row(verticalAlignment = Alignment.CenterVertically) {
      Column(modifier = Modifier.weight(1f)) {
        val address = o.optString("address")
        // Only group recordings carry a usable title
        val title = if (o.optString("kind") == "group") o.optString("title").takeIf { it.isNotBlank() } else null
        // With an address, a group title is formatted together with the resolved name, otherwise
        // the name stands alone; without an address, the title or the hidden-number text is shown.
        val t = if (address.isNotEmpty()) {
          title?.let { stringResource(R.string.rec_group_title, name(address), it) } ?: name(address)
        } else {
          title ?: stringResource(R.string.rec_hidden_number)
        }
        Text(
          text = t,
          color = colors.label,
          fontSize = 16.sp,
          style = TextStyle(textDirection = TextDirection.Content)
        )
        // The device name is dropped for messages, so the second line never names a phone for
        // them.
        val phone = o.optString("device_name").takeIf { it.isNotBlank() && o.optString("kind") != "message" }
        val kk = o.optString("kind")
        val kindRes = if (kk == "message") R.string.rec_kind_message else if (kk == "group") R.string.rec_kind_group else R.string.rec_kind_call
        // Style 3 is DateFormat.SHORT for both date and time; a missing time reads as 0, which
        // formats as the epoch.
        val tm = DateFormat.getDateTimeInstance(3, 3).format(Date(o.optLong("time")))
        val cu = stringResource(R.string.dnd_by_when, stringResource(kindRes), tm)
        // The same format string nests, first joining kind and time, then appending the device to
        // that result.
        val by = phone?.let { stringResource(R.string.dnd_by_when, cu, it) }
        Text(
          text = by ?: cu,
          color = colors.secondary,
          fontSize = 13.sp
        )
      }
      // The tap only records the id; the actual deletion is left to whoever observes deleting.
      IconButton(onClick = { deleting.value = id }) {
        Icon(Icons.Outlined.Delete, contentDescription = null, tint = colors.secondary)
      }
    }
    val `in` = o.optString("in")
    // A snippet is only shown when it comes from the transcript or the message text
    val sn = o.optString("snip").takeIf { it.isNotBlank() && (`in` == "transcript" || `in` == "text") }
    // For transcript matches the full text is shown first, capped at three lines, followed by a
    // label.
    if (sn != null && `in` == "transcript") {
      o.optString("text").takeIf { it.isNotBlank() }?.let {
        Text(
          text = it,
          color = colors.label,
          fontSize = 14.sp,
          lineHeight = 19.sp,
          maxLines = 3,
          style = TextStyle(textDirection = TextDirection.Content)
        )
      }
      Text(
        text = stringResource(R.string.rec_in_transcript),
        color = colors.secondary,
        fontSize = 13.sp
      )
    }
    if (sn != null) {
      val hit = o.optJSONArray("hit")
      // A missing hit array gives 0 and 0, which leaves nothing bold.
      val hs = hit?.optInt(0) ?: 0
      val he = hit?.optInt(1) ?: 0
      Text(
        text = buildAnnotatedString {
          append(sn)
          // The hit range is clamped to the snippet before it is bolded
          val s = hs.coerceIn(0, sn.length)
          // For example, hit [5, 50] on a 20-character snippet bolds 5 to 20, while [30, 40]
          // collapses to 20 to 20 and bolds nothing.
          val e = he.coerceIn(s, sn.length)
          if (e > s) {
            addStyle(SpanStyle(fontWeight = FontWeight.Bold), s, e)
          }
        },
        color = colors.label,
        fontSize = 14.sp,
        lineHeight = 19.sp,
        style = TextStyle(textDirection = TextDirection.Content)
      )
    } else {
      // Without a qualifying snippet the plain text is shown with no line limit.
      o.optString("text").takeIf { it.isNotBlank() }?.let {
        Text(
          text = it,
          color = colors.label,
          fontSize = 14.sp,
          lineHeight = 19.sp,
          style = TextStyle(textDirection = TextDirection.Content)
        )
      }
    }
    Row(
      horizontalArrangement = Arrangement.spacedBy(8.dp),
      verticalAlignment = Alignment.CenterVertically
    ) {
      val seconds = o.optInt("seconds")
      // The play slot gets the id and the duration in seconds.
      play(id, seconds)
      if (reports) {
        // An existing report or text opens the report straight away; otherwise onReport runs
        // first, opening it on success or storing the error message under this id.
        if (o.optBoolean("report") || o.optString("text").isNotBlank()) {
          TextButton(onClick = { report.value = id }) {
            Text(stringResource(R.string.rec_report))
          }
        } else {
          TextButton(onClick = { onReport(id, { report.value = id }, { errors[id] = it }) }) {
            Text(stringResource(R.string.rec_make_report))
          }
        }
      }
    }
  }
}
