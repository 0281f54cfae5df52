/*
 * Shows a recording room picker: a label with the previewed room size, a slider over RECORD_STEPS
 * positions, the used storage, a detail note and, when storageFull is set, a red warning. The
 * slider position is local state that is rebuilt whenever roomIndex changes, and the caller hears
 * of a new choice only through onRoomChange once a slider gesture ends.
 */
package app.zenvavan.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.zenvavan.android.client.IosColors
import app.zenvavan.android.global.R

/**
 * roomIndex is compared with step values, not with list positions, both when seeding the slider
 * and before calling onRoomChange.
 */
@Composable
internal fun AiRecordingsRoomContent(
    roomIndex: Int,
    colors: IosColors,
    onRoomChange: (Int) -> Unit,
    usedBytes: Long,
    storageFull: Boolean,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Slider position is the index of the first step that is at least the current room
        var idx by remember(roomIndex) { mutableStateOf(RECORD_STEPS.indexOfFirst { it >= roomIndex }.coerceAtLeast(0).toFloat()) }
        // toInt truncates a position between stops, so 2.7 shows the step at index 2; coerceIn
        // keeps it in bounds.
        val preview = RECORD_STEPS[idx.toInt().coerceIn(0, RECORD_STEPS.lastIndex)]
        Text(stringResource(R.string.rec_room, roomText(preview.toLong())), color = colors.label, fontSize = 17.sp)

        // steps = size - 2 yields exactly size stops; for example, five entries give three inner
        // ticks plus both ends, one per index.
        Slider(
            value = idx,
            onValueChange = { idx = it },
            enabled = true,
            valueRange = 0f..RECORD_STEPS.lastIndex.toFloat(),
            steps = RECORD_STEPS.size - 2,
            onValueChangeFinished = {
                if (preview != roomIndex) onRoomChange(preview)
            },
        )

        // Integer division truncates toward whole MiB, so 1,572,864 bytes is passed as 1.
        Text(
            stringResource(R.string.rec_used, roomText(usedBytes / (1024 * 1024))),
            color = colors.secondary,
            fontSize = 14.sp,
        )

        Text(
            stringResource(R.string.rec_room_detail),
            color = colors.secondary,
            fontSize = 13.sp,
            lineHeight = 18.sp,
        )
        // The flag only adds this warning and leaves the slider and texts above unchanged.
        if (storageFull) {
            Text(
                stringResource(R.string.rec_storage_full_now),
                color = colors.red,
                fontSize = 13.sp,
                lineHeight = 18.sp,
            )
        }
    }
}
