/*
 * Content-type function that returns null for every announcement and ignores its argument.
 */
package cn.jalmeria.hbstart.ui.notify

import cn.jalmeria.hbstart.data.Announcement

object AnnounceListDefaultContentType : (Announcement) -> Any? {

    override fun invoke(item: Announcement): Any? = null
}
