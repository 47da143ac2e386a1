package cn.jalmeria.hbstart.ui.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.Logout
import androidx.compose.material.icons.outlined.Upload
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.jalmeria.hbstart.ui.theme.coral
import cn.jalmeria.hbstart.ui.theme.ink

// Screen title.
internal val ProfileTitle: @Composable () -> Unit = {
    Text("我的", color = ink, style = MaterialTheme.typography.headlineSmall)
}

// Content of the button that opens the AI assistant.
internal val AssistantButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Outlined.ChatBubbleOutline, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.size(8.dp))
    Text("AI 助手", color = ink)
}

// Content of the button that submits an entry.
internal val SubmitButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Outlined.Upload, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.size(8.dp))
    Text("提交收录", color = ink)
}

// Content of the button that opens the web version in a browser.
internal val OpenWebButtonContent: @Composable RowScope.() -> Unit = {
    Text("在浏览器打开 Web 版", color = ink)
}

// Content of the logout button.
internal val LogoutButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Outlined.Logout, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.size(8.dp))
    Text("退出登录", style = MaterialTheme.typography.labelLarge)
}

/**
 * Asks for confirmation before logging out. The dialog keeps no state of its own, so it stays on
 * screen until the caller stops composing it; both callbacks must do that.
 */
@Composable
private fun ConfirmLogoutDialog(
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // A back press or a tap outside the dialog calls onDismiss, the same as the cancel button, so
    // every way of leaving it other than the confirm button counts as cancelling. Only "退出" calls
    // onConfirm.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("退出登录") },
        text = { Text("退出后将不再接收通知。确定要退出吗?") },
        confirmButton = { TextButton(onClick = onConfirm) { Text("退出", color = coral) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}
