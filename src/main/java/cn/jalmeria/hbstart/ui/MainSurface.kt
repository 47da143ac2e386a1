package cn.jalmeria.hbstart.ui

/** The current tab and destination as one unit. */
internal data class MainSurface(val tab: Tab, val dest: Dest)
