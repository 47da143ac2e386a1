/*
 * Groups title, summary and meta strings into one value-compared data class.
 */
package cn.jalmeria.hbstart.ui.home

internal data class Display(val title: String, val summary: String, val meta: String)
