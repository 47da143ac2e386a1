/*
 * Returns the key that the supplied function gives for the announcement at an index; an
 * out-of-range index throws.
 */
package cn.jalmeria.hbstart.ui.notify

import cn.jalmeria.hbstart.data.Announcement

class AnnounceListKeyLookup(
    private val key: (Announcement) -> Any,
    private val items: List<Announcement>,
) : (Int) -> Any {

    override fun invoke(index: Int): Any = key(items[index])
}
