/*
 * Builds the rows of the AI settings list. Each invoke appends items to the given
 * LazyListIntervalContent in on-screen order, and each item is wrapped in a ComposableLambdaImpl
 * with a fixed key. The captured settings decide which optional rows appear. The many MutableState
 * fields are shared edit and dialog states, handed to the row lambdas so that rows can open
 * editors and report results back.
 */
package app.zenvavan.android.ui

import androidx.compose.foundation.lazy.LazyListIntervalContent
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.ComposableLambdaImpl
import app.zenvavan.android.AppActivityLambda36
import app.zenvavan.android.ai.AiSettings
import app.zenvavan.android.ai.AiVersion
import app.zenvavan.android.client.IosColors

class AiScreenLambda15(
    val settings: AiSettings,
    val recentVersions: List<AiVersion>,
    val texts: Map<String, Any?>,
    val target: LocalAiSettingsTarget,
    val selected: MutableState<Any?>,
    val editing: MutableState<Any?>,
    val colors: IosColors,
    val testing: MutableState<Any?>,
    val message: MutableState<Any?>,
    val walletEdit: MutableState<Any?>,
    val modelEdit: MutableState<Any?>,
    val serviceEdit: MutableState<Any?>,
    val walletState: MutableState<Any?>,
    val defaultText: String,
    val resultState: MutableState<Any?>,
    val versionEdit: MutableState<Any?>,
    val infoEdit: MutableState<Any?>,
    val enabled: Boolean,
    val visible: Boolean,
    val versionPick: MutableState<Any?>,
) : Function1<LazyListIntervalContent, Unit> {

    override fun invoke(p1: LazyListIntervalContent) {
        p1.item(content = ComposableLambdaImpl(222035867, AiScreenLambda52(settings, texts, target, selected, editing, colors, 0), true))
        p1.item(content = ComposableLambdaImpl(695563972, AiScreenLambda57(colors, 5), true))
        p1.item(content = ComposableLambdaImpl(1877796707, AiScreenLambda63(settings, target, texts, testing, message, editing, colors), true))
        // This is true only when a service whose id equals settings.service exists and its wallet
        // flag is true. If no service matches, the lookup gives null, which compares as not true.
        val walletService = settings.services.firstOrNull { it.id == settings.service }?.wallet == true
        if (walletService) {
            p1.item(content = ComposableLambdaImpl(1059218208, AiScreenLambda57(colors, 6), true))
            p1.item(content = ComposableLambdaImpl(1339276041, AiScreenLambda52(settings, texts, target, walletEdit, editing, colors, 3), true))
            val wallet = settings.wallet
            // The GuideLambda8 row appears only when both the selected service and settings itself
            // have wallet set.
            if (wallet) {
                p1.item(content = ComposableLambdaImpl(-1787173787, GuideLambda8(5, settings), true))
            }
        }
        // The two checks on settings.models are complementary, so exactly one row is added: the
        // model picker or the fallback service row.
        val hasModels = settings.models.isNotEmpty()
        if (hasModels) {
            p1.item(content = ComposableLambdaImpl(2068909321, AiScreenLambda59(settings, modelEdit, editing, colors, 1), true))
        }
        val noModels = settings.models.isEmpty()
        if (noModels) {
            p1.item(content = ComposableLambdaImpl(-1043825240, AiScreenLambda52(settings, target, texts, colors, serviceEdit, editing), true))
        }
        // This row depends only on settings.wallet being false and ignores the selected service's
        // wallet flag.
        val notWallet = !settings.wallet
        if (notWallet) {
            p1.item(content = ComposableLambdaImpl(138407495, AiScreenLambda69(settings, message, testing, walletState, colors, target, texts, editing), true))
        }
        p1.item(content = ComposableLambdaImpl(-1234937854, AiScreenLambda70(target, defaultText, texts, resultState, editing, colors), true))
        p1.item(content = ComposableLambdaImpl(-52705119, AiScreenLambda52(settings, texts, target, versionEdit, editing, colors, 1), true))
        // This repeats the walletService lookup. A matched service shows its details row, and
        // otherwise an editor row built with infoEdit takes its place.
        val info1 = settings.services.firstOrNull { it.id == settings.service }
        if (info1 != null) {
            p1.item(content = ComposableLambdaImpl(1553703293, ExportUiLambda0(6, info1, colors), true))
        } else {
            p1.item(content = ComposableLambdaImpl(1320640230, AiScreenLambda52(settings, texts, target, infoEdit, editing, colors, 2), true))
        }
        p1.item(content = ComposableLambdaImpl(1129527616, AiScreenLambda56(settings, enabled, visible, target, texts, editing, colors), true))
        p1.item(content = ComposableLambdaImpl(-1983206945, AiScreenLambda57(colors, 0), true))
        p1.item(content = ComposableLambdaImpl(-800974210, AiScreenLambda58(settings, target, texts, editing, colors, 0), true))
        val versions = settings.versions
        val recentTimes = recentVersions.map { it.time }
        // Merges the stored versions with the times of recentVersions, drops duplicates through
        // the set and sorts newest first. For example, versions [3, 1] and times [2, 3] give [3,
        // 2, 1].
        val allVersions = (versions + recentTimes).toMutableSet().toList().sortedDescending()
        val notEmpty = allVersions.isNotEmpty()
        // The version picker row is left out when neither source holds any version.
        if (notEmpty) {
            p1.item(content = ComposableLambdaImpl(-1792094331, AiScreenLambda59(allVersions, colors, versionPick, editing, 0), true))
        }
        p1.item(content = ComposableLambdaImpl(381258525, ExportUiLambda2(visible, settings, colors, 3), true))
        p1.item(content = ComposableLambdaImpl(1563491260, AppActivityLambda36(visible, colors, 4), true))
    }
}
