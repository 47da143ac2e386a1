/*
 * Returns the key that the supplied function gives for the notification at an index; an
 * out-of-range index throws.
 */
package cn.jalmeria.hbstart.ui.notify

import cn.jalmeria.hbstart.data.AppNotification

class NotifyListKeyLookup(
    private val key: (AppNotification) -> Any,
    private val items: List<AppNotification>,
) : (Int) -> Any {

    override fun invoke(index: Int): Any = key(items[index])
}
