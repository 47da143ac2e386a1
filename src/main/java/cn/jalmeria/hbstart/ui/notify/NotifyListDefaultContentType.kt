/*
 * Content-type function that returns null for every notification and ignores its argument.
 */
package cn.jalmeria.hbstart.ui.notify

import cn.jalmeria.hbstart.data.AppNotification

object NotifyListDefaultContentType : (AppNotification) -> Any? {

    override fun invoke(item: AppNotification): Any? = null
}
