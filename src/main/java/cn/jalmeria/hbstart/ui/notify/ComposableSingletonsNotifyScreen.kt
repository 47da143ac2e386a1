/*
 * Keeps notification-screen composable lambdas as fields of one object, created once on first
 * access and then reused. They are a dialog title and a rounded, error-colored swipe background
 * with a trailing delete icon. The rest are labels for the cancel, confirm-clear, mark-all-read
 * and clear-all buttons. All but the dialog title take RowScope as receiver.
 */
package cn.jalmeria.hbstart.ui.notify

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DeleteSweep
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import cn.jalmeria.hbstart.ui.theme.coral
import cn.jalmeria.hbstart.ui.theme.muted

@Suppress("unused")
object ComposableSingletonsNotifyScreen {
    internal val clearAllDialogTitle: @Composable (() -> Unit) = @Composable {
        Text(text = "清空全部通知", style = MaterialTheme.typography.titleMedium)
    }

    /**
     * The background is applied before the padding, so the error color fills the whole slot with
     * 12dp corners. The 20dp padding then only insets the icon, which sits centered at the end
     * edge.
     */
    internal val swipeDismissBackground: @Composable ((RowScope.() -> Unit)) = @Composable {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.error, RoundedCornerShape(12.dp))
                .padding(horizontal = 20.dp),
            contentAlignment = Alignment.CenterEnd,
        ) {
            // Fixed white rather than a theme color, so the icon stays visible on the
            // error-colored background.
            Icon(imageVector = Icons.Outlined.DeleteSweep, contentDescription = "删除", tint = Color.White)
        }
    }

    internal val cancelButtonLabel: @Composable (RowScope.() -> Unit) = @Composable {
        Text("取消")
    }

    /**
     * The error color marks this as the destructive choice, unlike the plain cancel label.
     */
    internal val confirmClearButtonLabel: @Composable (RowScope.() -> Unit) = @Composable {
        Text("清空", color = MaterialTheme.colorScheme.error)
    }

    internal val markAllReadButtonLabel: @Composable (RowScope.() -> Unit) = @Composable {
        Text(text = "全部已读", color = coral)
    }

    internal val clearAllButtonContent: @Composable (RowScope.() -> Unit) = @Composable {
        // The description is null because the Text after it already labels the button; the 18dp
        // icon and 4dp spacer come before it in the row.
        Icon(imageVector = Icons.Outlined.DeleteSweep, contentDescription = null, modifier = Modifier.size(18.dp), tint = muted)
        Spacer(Modifier.size(4.dp))
        Text("清空", color = muted)
    }
}
