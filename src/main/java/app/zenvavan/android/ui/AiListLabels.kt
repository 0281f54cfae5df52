/*
 * Renders one short Compose Text label, picked by the integer classId fixed at construction, using
 * the shared IosColors palette for its colour. Each call to invoke reads classId and emits exactly
 * one branch, so one class serves many different slots, and the caller chooses the label by the
 * number it passes in. Headers use the secondary colour at 13sp, delete labels use red at the
 * default size, and ids without a branch draw nothing.
 */
package app.zenvavan.android.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zenvavan.android.client.IosColors
import app.zenvavan.android.global.R

// Section headers and delete-button labels of the settings lists, chosen by classId.
class AiListLabels(
    private val colors: IosColors,
    private val classId: Int
) : @Composable (Any) -> Unit {
  @Composable
  override fun invoke(p1: Any) {
    // classId never changes after construction, so a given instance draws the same label on every
    // recomposition, while stringResource resolves the text for the current locale each time.
    when (classId) {
      0 -> {
        // Most headers use a 20dp start and 8dp top inset: classId 0, 5, 6 and 9 through 14 share
        // that layout and differ only in their string.
        Text(
            stringResource(R.string.ai_backup_title),
            modifier = Modifier.padding(start = 20.dp, top = 8.dp),
            color = colors.secondary,
            fontSize = 13.sp,
        )
      }
      1 -> {
        // Delete labels set no modifier or size, so they take the size and padding of the row that
        // hosts them, shown in red.
        Text(stringResource(R.string.ai_notes_delete), color = colors.red)
      }
      2 -> {
        Text(
            stringResource(R.string.labels_note),
            modifier = Modifier.padding(horizontal = 4.dp, vertical = 8.dp),
            color = colors.secondary,
            fontSize = 13.sp,
            lineHeight = 18.sp,
        )
      }
      3 -> {
        // Cases 3 and 4 render the same red label from labels_delete.
        Text(stringResource(R.string.labels_delete), color = colors.red)
      }
      4 -> {
        Text(stringResource(R.string.labels_delete), color = colors.red)
      }
      5 -> {
        Text(
            stringResource(R.string.ai_service),
            modifier = Modifier.padding(start = 20.dp, top = 8.dp),
            color = colors.secondary,
            fontSize = 13.sp,
        )
      }
      6 -> {
        Text(
            stringResource(R.string.ai_pay_title),
            modifier = Modifier.padding(start = 20.dp, top = 8.dp),
            color = colors.secondary,
            fontSize = 13.sp,
        )
      }
      7 -> {
        // The usage header sits closer to its content, with only a 4dp start and top inset instead
        // of 20dp and 8dp.
        Text(
            stringResource(R.string.ai_usage_recent),
            modifier = Modifier.padding(start = 4.dp, top = 4.dp),
            color = colors.secondary,
            fontSize = 13.sp,
        )
      }
      8 -> {
        Text(
            stringResource(R.string.org_detail),
            modifier = Modifier.padding(horizontal = 4.dp),
            color = colors.secondary,
            fontSize = 13.sp,
        )
      }
      9 -> {
        Text(
            stringResource(R.string.org_history_title),
            modifier = Modifier.padding(start = 20.dp, top = 8.dp),
            color = colors.secondary,
            fontSize = 13.sp,
        )
      }
      10 -> {
        Text(
            stringResource(R.string.org_statuses_title),
            modifier = Modifier.padding(start = 20.dp, top = 8.dp),
            color = colors.secondary,
            fontSize = 13.sp,
        )
      }
      11 -> {
        Text(
            stringResource(R.string.ai_hours_title),
            modifier = Modifier.padding(start = 20.dp, top = 8.dp),
            color = colors.secondary,
            fontSize = 13.sp,
        )
      }
      12 -> {
        Text(
            stringResource(R.string.org_calls_title),
            modifier = Modifier.padding(start = 20.dp, top = 8.dp),
            color = colors.secondary,
            fontSize = 13.sp,
        )
      }
      13 -> {
        Text(
            stringResource(R.string.dnd_title),
            modifier = Modifier.padding(start = 20.dp, top = 8.dp),
            color = colors.secondary,
            fontSize = 13.sp,
        )
      }
      14 -> {
        Text(
            stringResource(R.string.survey_title),
            modifier = Modifier.padding(start = 20.dp, top = 8.dp),
            color = colors.secondary,
            fontSize = 13.sp,
        )
      }
      15 -> {
        // This is the only branch that sets 15sp, and it pads 4dp on every side rather than using
        // a header inset.
        Text(
            stringResource(R.string.perf_none),
            modifier = Modifier.padding(4.dp),
            color = colors.secondary,
            fontSize = 15.sp,
        )
      }
    }
  }
}
