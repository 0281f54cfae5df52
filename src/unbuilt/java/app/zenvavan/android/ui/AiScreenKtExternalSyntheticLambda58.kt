/*
 * Fills one lazy-list item of the AI settings screen, chosen by classId. Id 0 shows a grouped
 * business form followed by a saved-state note for "backup", and every other id shows the
 * knowledge section built from settings.biz.
 */
package app.zenvavan.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import app.zenvavan.android.ai.AiSettings
import app.zenvavan.android.client.IosColors

class AiScreenKtExternalSyntheticLambda58(
    private val settings: AiSettings,
    private val target: AiScreenKtLocalAiSettingsTarget11,
    private val map: Map<*, *>,
    private val state: MutableState<Boolean?>,
    private val colors: IosColors,
    private val classId: Int
) : @Composable (LazyItemScope) -> Unit {
  @Composable
  override fun invoke(p1: LazyItemScope) {
    when (classId) {
      0 -> {
        Group(AiBizFormKtExternalSyntheticLambda0(settings, target, map, state, colors, 1))
        AiSettingsFormSaid(state, colors, "backup")
      }
      else -> {
        // remember keeps the same callback object across recompositions until target or map
        // changes, so the section is not handed a new lambda on every recomposition.
        AiKnowledgeSection(
            settings.biz,
            remember(target, map) { AiScreenKtExternalSyntheticLambda82(target, state, map, 1) },
            AiScreenKtExternalSyntheticLambda84(state, colors, 1),
            // Notes import is only offered once the AI is fully set up
            if (settings.enabled && !settings.model.isBlank() && (settings.hasKey || settings.wallet)) {
              // Keyed on target alone, so the bound reference to notesFrom is rebuilt only when a
              // different target arrives.
              remember(target) { target::notesFrom }
            } else {
              null
            },
        )
      }
    }
  }
}
