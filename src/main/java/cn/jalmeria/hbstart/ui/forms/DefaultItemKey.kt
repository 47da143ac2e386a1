package cn.jalmeria.hbstart.ui.forms

/** LazyList items 默认参数用的 lambda：恒回 null。 */
internal object DefaultItemKey : (Any?) -> Any? {
    /**
     * Every item gets a null key, whatever the item is.
     */
    override fun invoke(item: Any?): Any? = null
}
