/*
 * The account tab: what AppState.account holds about this phone's account and licence. Signed in or
 * not, the phone number, the referral code, whether the licence is active with its days left and
 * end date, whether it must be checked again, and the market notice when the global edition has
 * ended here. It only shows; signing in and renewing happen elsewhere.
 */
package app.zenvavan.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.zenvavan.android.client.GroupRow
import app.zenvavan.android.client.RowDivider
import app.zenvavan.android.client.ios
import app.zenvavan.android.global.R
import java.text.DateFormat
import java.util.Date

@Composable
fun AccountScreen(state: AppState, padding: PaddingValues) {
    val colors = ios()
    val account = state.account
    LazyColumn(
        contentPadding = PaddingValues(16.dp, padding.calculateTopPadding() + 8.dp, 16.dp, padding.calculateBottomPadding() + 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { Header(stringResource(R.string.account_title)) }
        item {
            Group {
                if (!account.signedIn) {
                    GroupRow(stringResource(R.string.account_signed_out), color = colors.secondary)
                } else {
                    GroupRow(stringResource(R.string.account_tel), account.tel.orEmpty())
                    account.referralCode?.let {
                        RowDivider()
                        GroupRow(stringResource(R.string.account_referral), it)
                    }
                }
            }
        }
        item {
            Group {
                GroupRow(
                    stringResource(R.string.account_license),
                    if (account.active) stringResource(R.string.account_days_left, account.daysLeft)
                    else stringResource(R.string.account_inactive),
                    color = if (account.active) colors.label else colors.red,
                )
                if (account.expiresAt > 0) {
                    RowDivider()
                    GroupRow(
                        stringResource(R.string.account_expires),
                        DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(account.expiresAt)),
                    )
                }
            }
        }
        if (account.needsCheck) item { Note(stringResource(R.string.account_needs_check), colors.orange) }
        if (state.globalEnded) item { Note(stringResource(R.string.account_ended), colors.red) }
    }
}
