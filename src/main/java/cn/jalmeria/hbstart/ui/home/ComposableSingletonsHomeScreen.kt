package cn.jalmeria.hbstart.ui.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.jalmeria.hbstart.ui.theme.coral
import cn.jalmeria.hbstart.ui.theme.muted

/**
 * These lambdas capture no outside state, so each stored instance can be shared by every caller.
 * RowScope and LazyItemScope receivers limit use to a button's row content and a lazy list item.
 */
public object ComposableSingletonsHomeScreenKt {
  // Placeholder text of the search field
  internal val searchPlaceholder: @Composable () -> Unit = {
    Text("搜索标题或摘要", color = muted)
  }

  // Label of the retry text button
  internal val retryLabel: @Composable RowScope.() -> Unit = {
    Text("重试", color = coral)
  }

  // Spacing item of the lazy list
  internal val listSpacer: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.size(8.dp))
  }
}
