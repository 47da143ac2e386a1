package cn.jalmeria.hbstart.ui.calendar

private class CalendarItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * An out-of-range position throws, and key must never return null.
     */
    override fun invoke(position: Int) = key(items[position])
}
