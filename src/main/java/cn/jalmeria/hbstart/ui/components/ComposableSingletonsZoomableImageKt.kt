/*
 * Keeps a single composable lambda that draws a white outlined close icon with an accessibility
 * label, so every caller reuses that same instance.
 */
package cn.jalmeria.hbstart.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal object ComposableSingletonsZoomableImageKt {
  // White close icon shown on the zoomable image viewer
  val closeIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.Close, contentDescription = "关闭", tint = Color.White)
  }
}
