package cn.jalmeria.hbstart.ui.expense

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.AttachFile
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import cn.jalmeria.hbstart.data.ExpenseClaim
import cn.jalmeria.hbstart.ui.theme.body
import cn.jalmeria.hbstart.ui.theme.coral

/** 垫付采购：将申请链接写入剪贴板，并标记为已复制。 */
private fun copyPayForMeLink(
    clipboardManager: ClipboardManager,
    link: String,
    copied: MutableState<Boolean>,
) {
    clipboardManager.setText(AnnotatedString(link))
    // Nothing here resets the flag, so the label stays "已复制 ✓".
    copied.value = true
}

/**
 * 垫付采购：「复制申请采购链接」按钮文案，复制后展示已复制。
 */
@Composable
private fun RowScope.copyPayForMeLabel(copied: MutableState<Boolean>) {
    Text(if (copied.value) "已复制 ✓" else "复制申请采购链接")
}

/**
 * 补充资料：按报销类别展示补充项，支持多选文件。
 * - 垫付采购：发票、商品订单页（必填），支付截图（选填）
 * - 备用金借款：报销材料压缩包（必填）
 */
@Composable
private fun SupplementFields(
    claim: ExpenseClaim,
    supplementFiles: SnapshotStateMap<String, List<Pair<Uri, String>>>,
    onFilesSelected: () -> Unit,
) {
    val context = LocalContext.current
    // Any other category gets no fields, only the submit button.
    val items: List<Pair<String, String>> = when (claim.category) {
        "pay_for_me" -> listOf(
            "invoice" to "发票 *",
            "order_page" to "商品订单页 *",
            "pay_screenshot" to "支付截图(选填)",
        )
        "loan" -> listOf(
            "reimburse_archive" to "报销材料压缩包(zip/rar/7z) *",
        )
        else -> emptyList()
    }
    items.forEach { (key, label) ->
        val current = supplementFiles[key] ?: emptyList()
        // One launcher per key, so each picker's result lands in its own entry.
        val launcher = rememberLauncherForActivityResult(
            ActivityResultContracts.GetMultipleContents()
        ) { uris ->
            if (uris.isNotEmpty()) {
                // Re-read the map here, not `current`, so new picks append to the latest selection
                // for this key; a fresh list is assigned so the map records a write. A cancelled
                // picker returns no URIs and changes nothing.
                val list = (supplementFiles[key]?.toMutableList() ?: mutableListOf())
                uris.forEach { uri ->
                    list += uri to context.resolveExpenseUploadName(uri)
                }
                supplementFiles[key] = list
            }
        }
        OutlinedButton(
            onClick = { launcher.launch("*/*") },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Icon(
                Icons.Outlined.AttachFile,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = coral,
            )
            Spacer(Modifier.size(6.dp))
            // The count shows once files exist, e.g. two invoices give "发票 * (2)".
            Text(if (current.isEmpty()) label else "$label (${current.size})")
        }
        current.forEachIndexed { idx, (_, name) ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 8.dp, top = 4.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight lets long names take the free space without pushing the remove button
                // out.
                Text(
                    name,
                    style = MaterialTheme.typography.bodySmall,
                    color = body,
                    modifier = Modifier.weight(1f),
                )
                // `idx` is the row's position in `current` from this composition; the copy with
                // that entry removed replaces the key's list.
                IconButton(
                    onClick = {
                        val updated = current.toMutableList().apply { removeAt(idx) }
                        supplementFiles[key] = updated
                    },
                ) {
                    Icon(Icons.Default.Close, contentDescription = "移除文件", modifier = Modifier.size(16.dp))
                }
            }
        }
    }
    // Shown whether or not the starred items have files; the caller reads `supplementFiles`
    // itself.
    Button(
        onClick = onFilesSelected,
        modifier = Modifier.fillMaxWidth(),
        colors = ButtonDefaults.buttonColors(containerColor = coral),
    ) { Text("提交补充资料") }
}
