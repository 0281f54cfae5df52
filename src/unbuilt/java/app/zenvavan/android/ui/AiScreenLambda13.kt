package app.zenvavan.android.ui

import androidx.compose.foundation.layout.PaddingValuesImpl
import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl

/**
 * Renders one of seven settings screens, picked by classId, inside the captured padding. It acts
 * as a composable body that takes a composer and changed flags. The incoming p2 is not forwarded,
 * and each screen gets updateChangedFlags(1) instead.
 */
class AiScreenLambda13(
    val padding: PaddingValuesImpl,
    changed: Int,
    val classId: Int,
) : Function2<ComposerImpl, Int, Unit> {

    override fun invoke(p1: ComposerImpl, p2: Int) = when (classId) {
        0 -> AiScreen(padding, p1, AnchoredGroupPath.updateChangedFlags(1))
        1 -> AiLabelsScreen(padding, p1, AnchoredGroupPath.updateChangedFlags(1))
        2 -> AiRecordingsScreen(padding, p1, AnchoredGroupPath.updateChangedFlags(1))
        3 -> AiKnowledgeScreen(padding, p1, AnchoredGroupPath.updateChangedFlags(1))
        4 -> AiUsageScreen(padding, p1, AnchoredGroupPath.updateChangedFlags(1))
        5 -> OrgSettingsScreen(padding, p1, AnchoredGroupPath.updateChangedFlags(1))
        else -> PerformanceScreen(padding, p1, AnchoredGroupPath.updateChangedFlags(1))
    }
}
