/*
 * Draws the notification at an index as a NotifyCard inside SwipeToDeleteItem. The wrapper's
 * callback deletes that notification through vm, and the card's callback marks it read, each using
 * the notification's id.
 */
package cn.jalmeria.hbstart.ui.notify

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import cn.jalmeria.hbstart.data.AppNotification

class NotifyListItems(
    private val items: List<AppNotification>,
    private val vm: NotifyViewModel,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        SwipeToDeleteItem(
            { vm.delete(item.id) },
        ) {
            NotifyCard(item, { vm.markRead(item.id) })
        }
    }
}
