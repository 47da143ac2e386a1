package cn.jalmeria.hbstart.ui.calendar

// Default content type: every item reports a null type.
private val CalendarItemNullKey: (Any?) -> Any? = { null }
