/*
 * Shows the signed-in user's account card, built from a Session, above a column of full-width
 * buttons whose contents are the predefined composable lambdas declared here. Chat and submission
 * are handed off to the caller's callbacks. The web button fetches a token through Api in a
 * coroutine and then fires a VIEW intent. Logout takes two steps: the coral button only raises a
 * local flag that shows ConfirmLogoutDialog, and onLogout runs only from that dialog's confirm
 * action.
 */
package cn.jalmeria.hbstart.ui.profile

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import cn.jalmeria.hbstart.data.Api
import cn.jalmeria.hbstart.data.Session
import cn.jalmeria.hbstart.ui.components.portalWebUrl
import cn.jalmeria.hbstart.ui.theme.muted
import cn.jalmeria.hbstart.ui.theme.surfaceCard
import kotlinx.coroutines.launch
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
 * Stateless dialog whose visibility is owned by the caller. Both dismissal routes, the outside tap
 * or back press through onDismissRequest and the cancel button, end in the same onDismiss.
 */
@Composable
private fun ConfirmLogoutDialog(
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // The confirm label is coral to match the logout button, which marks it as the destructive
    // choice.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("退出登录") },
        text = { Text("退出后将不再接收通知。确定要退出吗?") },
        confirmButton = { TextButton(onClick = onConfirm) { Text("退出", color = coral) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}

/**
 * 「我的」：账号信息，AI 助手、提交收录、Web 版入口，以及确认后退出登录。
 */
@Composable
fun ProfileScreen(
    session: Session,
    onOpenChat: () -> Unit,
    onOpenSubmit: () -> Unit,
    onLogout: () -> Unit,
) {
    val context = LocalContext.current
    // This scope is cancelled when ProfileScreen leaves the composition, so a pending token
    // request stops if the user navigates away.
    val scope = rememberCoroutineScope()
    // Plain remember, not rememberSaveable, so the flag returns to false when the activity is
    // recreated, for example on rotation, and an open dialog closes.
    var confirmLogout by remember { mutableStateOf(false) }
    // verticalScroll comes before padding, so the 16dp inset sits inside the scrollable content
    // rather than around the viewport.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        ProfileTitle()
        Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), color = surfaceCard) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // The name is always shown, even when it is empty, unlike the two optional lines
                // below it.
                Text(session.userName, color = ink, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                // An empty phoneTail or email hides its line completely, so the card shrinks
                // instead of showing a blank row.
                if (session.phoneTail.isNotEmpty()) Text("手机尾号 ${session.phoneTail}", color = muted, style = MaterialTheme.typography.bodySmall)
                if (session.email.isNotEmpty()) Text(session.email, color = muted, style = MaterialTheme.typography.bodySmall)
            }
        }
        OutlinedButton(onClick = onOpenChat, modifier = Modifier.fillMaxWidth(), content = AssistantButtonContent)
        OutlinedButton(onClick = onOpenSubmit, modifier = Modifier.fillMaxWidth(), content = SubmitButtonContent)
        OutlinedButton(
            onClick = {
                // The browser gets the portal with a short-lived web token, so it opens signed in.
                scope.launch {
                    try {
                        // Runs inside the launched coroutine. A failure here, or from
                        // startActivity (for example when no app can handle the URL), falls into
                        // the catch below.
                        val web = Api.webToken(session.token)
                        // portalWebUrl is given the root path "/" together with the freshly issued
                        // token, not the session token itself.
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(portalWebUrl("/", web.token))))
                    } catch (e: Exception) {
                        // Every failure produces the same short toast asking the user to check the
                        // network. Nothing is retried, and the screen state does not change.
                        Toast.makeText(context, "打开失败,请检查网络", Toast.LENGTH_SHORT).show()
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            content = OpenWebButtonContent,
        )
        // Only sets the flag; the actual logout waits for confirmation in the dialog.
        Button(
            onClick = { confirmLogout = true },
            modifier = Modifier.fillMaxWidth().height(48.dp),
            colors = ButtonDefaults.buttonColors(containerColor = coral, contentColor = Color.White),
            content = LogoutButtonContent,
        )
    }
    // The dialog is declared after the Column, and AlertDialog draws in its own window, so it does
    // not affect the scrolling layout.
    if (confirmLogout) {
        ConfirmLogoutDialog(
            onDismiss = { confirmLogout = false },
            onConfirm = { confirmLogout = false; onLogout() },
        )
    }
}
