/*
 * Gives a lazy item's key by applying the key function to the claim at that index.
 */
package cn.jalmeria.hbstart.ui.expense

import cn.jalmeria.hbstart.data.ExpenseClaim

class ExpenseItemKey(
  private val key: Function1<ExpenseClaim?, Any?>,
  private val items: List<ExpenseClaim>,
) : Function1<Int, Any?> {
  public override fun invoke(index: Int): Any? = key(items[index])
}
