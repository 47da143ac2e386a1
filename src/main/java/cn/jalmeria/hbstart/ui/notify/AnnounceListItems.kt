/*
 * Draws the announcement at an index as an AnnounceCardRow, whose callback passes that
 * announcement's id to onOpen.
 */
package cn.jalmeria.hbstart.ui.notify

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import cn.jalmeria.hbstart.data.Announcement

class AnnounceListItems(
    private val items: List<Announcement>,
    private val onOpen: (Long) -> Unit,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // The lambda captures this row's item, so the id it reports belongs to this position.
        AnnounceCardRow(item, { onOpen(item.id) })
    }
}
