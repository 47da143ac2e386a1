/*
 * Turns a per-item content-type lambda into a lookup by list index.
 */
package cn.jalmeria.hbstart.ui.forms

internal class ItemContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(idx: Int): Any? = contentType(items[idx])
}
