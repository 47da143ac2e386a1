/*
 * Turns a per-item key function into an index-based one; an index outside items makes the lookup
 * throw.
 */
package cn.jalmeria.hbstart.ui.chat

import kotlin.jvm.internal.Lambda

class ItemKeyLambda(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
    /** 按下标取出列表元素，再交给 [key] 计算。 */
    override fun invoke(index: Int): Any? {
        return key.invoke(items[index])
    }
}
