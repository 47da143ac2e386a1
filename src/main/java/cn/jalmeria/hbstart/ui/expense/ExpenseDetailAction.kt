/*
 * No-argument action that, when invoked, passes the captured claim's id to the detail-opening
 * callback.
 */
package cn.jalmeria.hbstart.ui.expense

import cn.jalmeria.hbstart.data.ExpenseClaim

internal class ExpenseDetailAction(
  private val onOpenDetail: (Long) -> Unit,
  private val claim: ExpenseClaim,
) : Function0<Unit> {
  public override fun invoke() {
    onOpenDetail(claim.id)
  }
}
