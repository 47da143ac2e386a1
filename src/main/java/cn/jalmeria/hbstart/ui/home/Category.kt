/*
 * Enumerates content categories, each paired with a user-facing label string.
 */
package cn.jalmeria.hbstart.ui.home

internal enum class Category(val label: String) {
    All("全部"),
    Article("文章"),
    Pdf("PDF"),
    Video("视频"),
    Link("链接"),
}
