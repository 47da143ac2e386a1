/*
 * Draws one row of a lazy list of expense claims. It looks up the claim by index, decides whether
 * to accent it, and gives ClaimCard a click action remembered per callback and claim.
 */
package cn.jalmeria.hbstart.ui.expense

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import cn.jalmeria.hbstart.data.ExpenseClaim

class ExpenseItemContent(
  private val items: List<ExpenseClaim>,
  private val isSubadmin: Boolean,
  private val onOpenDetail: (Long) -> Unit,
  private val selectedTab: MutableIntState,
) {
  @Composable
  public operator fun invoke(
    scope: LazyItemScope,
    index: Int,
  ): Unit {
    val claim = items[index]
    // The accent shows only for subadmins while the first tab (index 0) is selected.
    val accent = isSubadmin && selectedTab.intValue == 0
    val onClick = remember(onOpenDetail, claim) {
      ExpenseDetailAction(onOpenDetail, claim)
    }
    ClaimCard(claim, accent, onClick)
  }
}
