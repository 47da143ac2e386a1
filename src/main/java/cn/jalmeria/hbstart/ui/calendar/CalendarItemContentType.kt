package cn.jalmeria.hbstart.ui.calendar

private class CalendarItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Looks up the item's content type; an out-of-range position throws.
     */
    override fun invoke(position: Int): Any? {
        return contentType(items[position])
    }
}
