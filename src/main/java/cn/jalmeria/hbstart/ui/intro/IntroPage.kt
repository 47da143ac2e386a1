package cn.jalmeria.hbstart.ui.intro

/** 单页介绍：标题 + 正文 */
internal data class IntroPage(
    /** 大号年份；非年份页为 null */
    val year: String?,
    /** 标题上方的小字口号 */
    val eyebrow: String,
    /** 标题 */
    val title: String,
    /** 正文说明 */
    val body: String,
)
