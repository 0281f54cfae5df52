/*
 * One kept recording as the recordings screen lists it: its id (name), length, size, the code of
 * a failed report and the report itself when one was made.
 */
package app.zenvavan.android.ai

import app.zenvavan.android.ui.ShownReport

internal data class AiRecording(
    val name: String,
    val seconds: Int,
    val sizeMb: Long,
    val error: String?,
    val report: ShownReport?,
)
