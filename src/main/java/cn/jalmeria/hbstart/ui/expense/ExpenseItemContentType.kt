/*
 * Looks up the claim at an index and returns the supplied content-type function's result for it.
 */
package cn.jalmeria.hbstart.ui.expense

import cn.jalmeria.hbstart.data.ExpenseClaim

class ExpenseItemContentType(
  private val contentType: Function1<ExpenseClaim?, Any?>,
  private val items: List<ExpenseClaim>,
) : Function1<Int, Any?> {
  public override fun invoke(index: Int): Any? = contentType(items[index])
}
