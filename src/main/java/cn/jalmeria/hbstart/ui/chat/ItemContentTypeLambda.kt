/*
 * Turns a per-item content-type function into the index-based form, reading each item from items
 * by position before applying it.
 */
package cn.jalmeria.hbstart.ui.chat

import kotlin.jvm.internal.Lambda

class ItemContentTypeLambda(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
    /** 按下标取出列表元素，再交给 [contentType] 计算。 */
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
