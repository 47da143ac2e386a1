/*
 * Holds two composable lambdas: the article title text in ink and a coral back-arrow icon with a
 * content description. As object fields, each is created once and the same instance is reused
 * wherever it is passed.
 */
package cn.jalmeria.hbstart.ui.article

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import cn.jalmeria.hbstart.ui.theme.coral
import cn.jalmeria.hbstart.ui.theme.ink

object ComposableSingletonsArticleDetailScreenKt {
  internal val title: @Composable () -> Unit = @Composable() {
    Text(text = "文章", color = ink, style = MaterialTheme.typography.titleMedium)
  }

  internal val backIcon: @Composable () -> Unit = @Composable() {
    Icon(imageVector = Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "返回",
        tint = coral)
  }
}
