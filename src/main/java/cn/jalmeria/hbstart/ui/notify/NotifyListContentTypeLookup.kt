/*
 * Returns the content type that the supplied function gives for the notification at an index; an
 * out-of-range index throws.
 */
package cn.jalmeria.hbstart.ui.notify

import cn.jalmeria.hbstart.data.AppNotification

class NotifyListContentTypeLookup(
    private val contentType: (AppNotification) -> Any?,
    private val items: List<AppNotification>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = contentType(items[index])
}
