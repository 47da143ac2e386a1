/*
 * Single shared, stateless function that maps any item to null.
 */
package cn.jalmeria.hbstart.ui.chat

import kotlin.jvm.internal.Lambda

object ItemsDefaultKey : Lambda<Any?>(1), Function1<Any?, Any?> {
    /** 默认 lambda，对任何元素都返回 null。 */
    override fun invoke(item: Any?): Any? {
        return null
    }
}
