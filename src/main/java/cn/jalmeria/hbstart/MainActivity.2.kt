package cn.jalmeria.hbstart

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cn.jalmeria.hbstart.data.VersionResp
import cn.jalmeria.hbstart.ui.theme.coral
import cn.jalmeria.hbstart.ui.theme.ink
import cn.jalmeria.hbstart.ui.theme.muted

/** 可选更新:弹一个提示框。 */
@Composable
fun UpdateDialog(resp: VersionResp, onDismiss: () -> Unit) {
    val context = LocalContext.current
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                if (resp.downloadUrl.isNotEmpty()) {
                    // This click never calls onDismiss, so the dialog stays shown after the link
                    // opens. With an empty downloadUrl the button does nothing.
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(resp.downloadUrl)))
                }
            }) { Text("立即更新") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("稍后再说") } },
        title = { Text("发现新版本") },
        text = {
            Column {
                Text("最新版本:${resp.latestVersion}", style = MaterialTheme.typography.bodyMedium)
                // A blank notice also drops the 8dp spacer, so no empty gap is left under the
                // version line.
                if (resp.notice.isNotBlank()) {
                    Spacer(Modifier.size(8.dp))
                    Text(resp.notice, color = muted, style = MaterialTheme.typography.bodySmall)
                }
            }
        },
    )
}

/** 强制更新:不可关闭,只能去下载更新。 */
@Composable
fun ForceUpdateScreen(resp: VersionResp) {
    val context = LocalContext.current
    // Fills the whole screen, so nothing behind it stays visible.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(32.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("⬆", style = MaterialTheme.typography.displayLarge, color = coral)
            Text(
                "需要更新到新版本",
                style = MaterialTheme.typography.titleLarge,
                color = ink,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                "当前版本已不可用,请下载最新版本 ${resp.latestVersion} 后继续使用。",
                style = MaterialTheme.typography.bodyMedium,
                color = muted,
            )
            // Blank notices are skipped, so no extra 14dp gap appears.
            if (resp.notice.isNotBlank())
                Text(resp.notice, style = MaterialTheme.typography.bodySmall, color = muted)
            // With the column's 14dp spacing on each side, this spacer leaves 36dp (14 + 8 + 14)
            // between the text above and the button.
            Spacer(Modifier.size(8.dp))
            Button(
                onClick = {
                    if (resp.downloadUrl.isNotEmpty()) {
                        // This screen takes no dismiss callback. With an empty downloadUrl the
                        // button does nothing and the user stays here.
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(resp.downloadUrl)))
                    }
                },
                colors = ButtonDefaults.buttonColors(containerColor = coral),
            ) { Text("前往下载更新") }
            Text(
                "更新完成后请重新打开 APP",
                style = MaterialTheme.typography.bodySmall,
                color = muted,
            )
        }
    }
}
