/*
 * Holds fixed Compose content lambdas (icons and text labels) for the expense submit screen. Each
 * is created once as a property of the object, so every caller gets the same lambda instance on
 * every recomposition. Lambdas with a RowScope receiver fit row-scoped content slots such as
 * button content. The others fit plain icon, label or title slots.
 */
package cn.jalmeria.hbstart.ui.expense

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.jalmeria.hbstart.ui.theme.canvas
import cn.jalmeria.hbstart.ui.theme.coral
import cn.jalmeria.hbstart.ui.theme.error

/**
 * Stateless composable lambdas shared by the expense submit screen.
 */
internal object ComposableSingletonsExpenseSubmitScreenKt {
  /**
   * The content description gives screen readers a label for this icon-only control.
   */
  internal val backIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.AutoMirrored.Outlined.ArrowBack,
      contentDescription = "返回",
      tint = coral
    )
  }

  /**
   * Same text as addItemLabel, but a separate instance, so editing one label leaves the
   * other unchanged.
   */
  internal val addFirstItemLabel: @Composable RowScope.() -> Unit = {
    Text(text = "+ 添加物项")
  }

  internal val submitButtonLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "提交报销",
      color = canvas
    )
  }

  internal val decreaseQuantityLabel: @Composable () -> Unit = {
    Text(text = "\u2212")
  }

  /**
   * The icon is fixed at 18dp regardless of the slot it fills.
   */
  internal val deleteItemIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Outlined.Delete,
      contentDescription = "删除",
      modifier = Modifier.size(18.dp),
      tint = error
    )
  }

  internal val increaseQuantityLabel: @Composable () -> Unit = {
    Text(text = "+")
  }

  internal val studentIdFieldLabel: @Composable () -> Unit = {
    Text(text = "接收借款同学学号 *")
  }

  /**
   * The typography is read from MaterialTheme while composing, so this text follows the active
   * theme.
   */
  internal val selfDriveWarning: @Composable () -> Unit = {
    Text(
      text = "如果选择自驾类,则去返程都必须是自驾类。如果你去程或返程是非自驾,只是某一程蹭了自驾的车,那么请把你的出差报销材料给自驾的人合并到一起去报销。",
      modifier = Modifier.padding(10.dp),
      color = error,
      style = MaterialTheme.typography.bodySmall
    )
  }

  internal val deleteButtonLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "删除",
      color = error
    )
  }

  internal val confirmButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = "确定")
  }

  internal val submitFailedTitle: @Composable () -> Unit = {
    Text(text = "提交失败")
  }

  /**
   * Has the same text as addFirstItemLabel but is a separate instance.
   */
  internal val addItemLabel: @Composable RowScope.() -> Unit = {
    Text(text = "+ 添加物项")
  }
}
