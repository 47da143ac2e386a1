package cn.jalmeria.hbstart.ui.expense

/** Local page state of the expense module. */
internal sealed class ExpensePage {
    /**
     * Single shared instance, since the list page carries no data.
     */
    object List : ExpensePage()
    data class Detail(val id: Long) : ExpensePage()
    data class Submit(val category: String) : ExpensePage()
}
