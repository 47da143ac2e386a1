/*
 * Returns the content type that the supplied function gives for the announcement at an index; an
 * out-of-range index throws.
 */
package cn.jalmeria.hbstart.ui.notify

import cn.jalmeria.hbstart.data.Announcement

class AnnounceListContentTypeLookup(
    private val contentType: (Announcement) -> Any?,
    private val items: List<Announcement>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = contentType(items[index])
}
