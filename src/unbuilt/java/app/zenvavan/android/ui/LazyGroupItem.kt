/*
 * Turns one grouped list entry into a LazyItemScope extension lambda for use as lazy-list item
 * content. invoke ignores the scope and renders LazyGroupContent inside Group with the captured
 * values.
 */
package app.zenvavan.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import app.zenvavan.android.client.IosColors

internal class LazyGroupItem(
    private val index: Int,
    private val colors: IosColors,
    private val onOpenDetail: (Long) -> Unit,
    private val voicemail: Long,
    private val selectMode: Boolean,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        Group {
            LazyGroupContent(index, colors, onOpenDetail, voicemail, selectMode)
        }
    }
}
