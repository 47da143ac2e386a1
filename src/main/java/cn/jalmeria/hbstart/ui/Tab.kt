/*
 * Fixed set of tabs, each with a display label; declaration order sets each ordinal.
 */
package cn.jalmeria.hbstart.ui

enum class Tab(val label: String) { Content("内容"), Apps("应用"), Calendar("日程"), Notify("通知"), Profile("我的") }
