/*
 * What the AI screens share: the texts for the error codes that AI calls and settings changes
 * answer with, the form helpers that apply one AiChange and say how it went next to the row that
 * made it, the provider test, the recording folders, and two small cards (the wallet figures
 * and the empty-list card).
 */
package app.zenvavan.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zenvavan.android.ai.AiChange
import app.zenvavan.android.ai.AiError
import app.zenvavan.android.ai.AiProvider
import app.zenvavan.android.ai.AiWalletInfo
import app.zenvavan.android.client.GroupRow
import app.zenvavan.android.client.IosColors
import app.zenvavan.android.client.RowDivider
import app.zenvavan.android.client.ios
import app.zenvavan.android.global.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale

/**
 * Error code to text. The AI call codes are always there; [full] adds the codes a settings change
 * can answer with (a bad value, a missing consent).
 */
@Composable
fun aiErrorTexts(full: Boolean): Map<String, String> {
    val calls = mapOf(
        "key" to stringResource(R.string.ai_error_key),
        "quota" to stringResource(R.string.ai_error_quota),
        "region" to stringResource(R.string.ai_error_region),
        "balance" to stringResource(R.string.ai_error_balance),
        "daily" to stringResource(R.string.ai_error_daily),
        "wallet_off" to stringResource(R.string.ai_error_wallet_off),
        "network" to stringResource(R.string.ai_error_network),
        "limit" to stringResource(R.string.ai_error_limit),
        "provider" to stringResource(R.string.ai_error_provider),
        "relay" to stringResource(R.string.ai_error_relay),
        "empty" to stringResource(R.string.ai_error_empty),
        "off" to stringResource(R.string.ai_error_off),
        "missing" to stringResource(R.string.ai_error_missing),
        "failed" to stringResource(R.string.ai_error_failed),
    )
    if (!full) return calls
    return calls + mapOf(
        "bad" to stringResource(R.string.ai_error_bad),
        "consent" to stringResource(R.string.ai_error_consent),
        "consent_relay" to stringResource(R.string.ai_error_consent),
        "consent_classify" to stringResource(R.string.ai_error_consent),
        "consent_auto" to stringResource(R.string.ai_error_consent),
        "consent_nightly" to stringResource(R.string.ai_error_consent),
        "consent_secretary" to stringResource(R.string.ai_error_consent),
        "consent_record_all" to stringResource(R.string.ai_error_consent),
        "consent_wallet" to stringResource(R.string.ai_error_consent),
    )
}

/** The text for [error]: its own, or the generic failure, or the code itself. */
fun aiSettingsFormSaid(texts: Map<String, Any?>, error: String): String =
    texts[error] as? String ?: texts["failed"] as? String ?: error

/**
 * Applies [change] off the main thread through AiChangeHandler (the store then bumps
 * AiStore.changes, so the screens reload; on success the service is told). On failure [said] gets
 * the error text under [key], so it shows next to the row that made the change.
 */
fun aiSettingsFormChange(
    target: LocalAiSettingsTarget,
    said: MutableState<Pair<String, String>?>,
    texts: Map<String, Any?>,
    key: String,
    change: AiChange,
) {
    said.value = null
    target.scope.launch(Dispatchers.IO) {
        AiChangeHandler(target.store, 0)(change) { error -> said.value = error?.let { key to aiSettingsFormSaid(texts, it) } }
    }
}

/** The answer to the change made under [key], in red, when there is one. */
@Composable
fun AiSettingsFormSaid(said: MutableState<Pair<String, String>?>, colors: IosColors, key: String) {
    val value = said.value
    if (value != null && value.first == key) {
        Text(value.second, color = colors.red, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 4.dp))
    }
}

/** Sends the provider a trivial question: null when it answers, else the error code. */
suspend fun checkAiProvider(provider: AiProvider): String? = withContext(Dispatchers.IO) {
    try {
        provider.chat("Answer with the single word OK.", "Test")
        null
    } catch (e: AiError) {
        e.code
    } catch (e: Exception) {
        "provider"
    }
}

/** The folders recordings can be kept in (AiStore.selectRoom): this phone's own storage, or the app's folder on shared storage. */
@Composable
fun aiBuiltinFolders(): List<Pair<String, String>> = listOf(
    "internal" to stringResource(R.string.rec_folder_internal),
    "external" to stringResource(R.string.rec_folder_external),
)

/** The wallet's figures: balance, spent today against the daily limit. */
@Composable
fun WalletInfo(info: AiWalletInfo?) {
    val colors = ios()
    Group {
        if (info == null) {
            GroupRow(stringResource(R.string.ai_wallet_unknown), color = colors.secondary)
        } else {
            GroupRow(stringResource(R.string.ai_wallet_balance), String.format(Locale.getDefault(), "%.2f", info.balance))
            RowDivider()
            GroupRow(
                stringResource(R.string.ai_wallet_today),
                String.format(Locale.getDefault(), "%.2f / %.2f", info.spentToday, info.dailyLimit),
            )
        }
    }
}

/** The card an empty list shows. */
@Composable
fun EmptyCard() {
    val colors = ios()
    Group {
        Column(Modifier.fillMaxWidth().padding(24.dp), verticalArrangement = Arrangement.Center) {
            Text(
                stringResource(R.string.list_empty), color = colors.secondary, fontSize = 15.sp,
                textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}
