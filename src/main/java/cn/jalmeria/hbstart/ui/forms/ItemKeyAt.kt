/*
 * Turns a per-item key lambda into a lookup by list index.
 */
package cn.jalmeria.hbstart.ui.forms

internal class ItemKeyAt(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(idx: Int): Any? = key(items[idx])
}
