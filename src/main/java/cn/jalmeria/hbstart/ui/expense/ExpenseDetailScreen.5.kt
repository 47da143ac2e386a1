package cn.jalmeria.hbstart.ui.expense

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import cn.jalmeria.hbstart.data.ExpenseAction
import cn.jalmeria.hbstart.data.ExpenseClaim
import cn.jalmeria.hbstart.ui.theme.Body
import cn.jalmeria.hbstart.ui.theme.Coral
import cn.jalmeria.hbstart.ui.theme.EmeraldDeep
import cn.jalmeria.hbstart.ui.theme.SurfaceCard
import cn.jalmeria.hbstart.ui.theme.WarmSilver
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter

@Composable
private fun ProcessingActions(
    claim: ExpenseClaim,
    actions: List<ExpenseAction>,
    onAction: (String, String?) -> Unit
) {
    var confirmAction by remember { mutableStateOf<ExpenseAction?>(null) }
    var inputAction by remember { mutableStateOf<ExpenseAction?>(null) }
    var inputText by remember { mutableStateOf("") }

    // Every way out of this dialog clears inputText, so the next action opened here starts with an
    // empty note.
    inputAction?.let { action ->
        AlertDialog(
            onDismissRequest = {
                inputAction = null
                inputText = ""
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (inputText.isNotBlank()) {
                            // The note is sent untrimmed and only when it has non-blank text. A
                            // blank note leaves the dialog open with the field still in its error
                            // state.
                            onAction(action.action, inputText)
                            inputAction = null
                            inputText = ""
                        }
                    }
                ) {
                    Text("提交", color = Coral)
                }
            },
            dismissButton = {
                TextButton(onClick = {
                    inputAction = null
                    inputText = ""
                }) { Text("取消") }
            },
            title = {
                Text(action.label)
            },
            text = {
                OutlinedTextField(
                    value = inputText,
                    onValueChange = { inputText = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("备注") },
                    isError = inputText.isBlank(),
                    minLines = 3
                )
            }
        )
    }

    confirmAction?.let { action ->
        AlertDialog(
            onDismissRequest = { confirmAction = null },
            confirmButton = {
                TextButton(onClick = {
                    onAction(action.action, null)
                    confirmAction = null
                }) {
                    Text("确认" + action.label, color = Coral)
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmAction = null }) { Text("取消") }
            },
            text = {
                Text(
                    "单号「" + claim.claimNo + "」\n将标记为「" + action.label + "」,此操作无法撤回。",
                    color = Body
                )
            }
        )
    }

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        actions.forEachIndexed { index, action ->
            if (index > 0) Spacer(modifier = Modifier.width(8.dp))

            // Unrecognised action codes fall back to the default filled button colours rather than
            // failing.
            val btnColor = when (action.action) {
                "open_cutoff" -> ButtonDefaults.buttonColors(containerColor = Coral)
                "approve" -> ButtonDefaults.buttonColors(containerColor = EmeraldDeep)
                "reject" -> ButtonDefaults.buttonColors(containerColor = Color(0xFFD60000))
                "process" -> ButtonDefaults.buttonColors(containerColor = WarmSilver)
                "defer" -> ButtonDefaults.textButtonColors()
                "close" -> ButtonDefaults.textButtonColors()
                "archive" -> ButtonDefaults.textButtonColors()
                else -> ButtonDefaults.buttonColors()
            }

            // Text-button actions ask for a note; the others only ask for confirmation
            if (action.action == "defer" || action.action == "close" || action.action == "archive") {
                TextButton(onClick = { inputAction = action }) {
                    Text(action.label, style = MaterialTheme.typography.labelMedium)
                }
            } else {
                // Any action not routed to the note dialog lands here, including unknown action
                // codes. It is always sent with a null note after the user confirms.
                Button(onClick = { confirmAction = action }, colors = btnColor) {
                    Text(action.label, maxLines = 1)
                }
            }
        }
    }
}

@Composable
private fun SelfDriveDetail(claim: ExpenseClaim) {
    // The section is skipped entirely when the payload is missing or is not a JSON object;
    // runCatching absorbs the exception jsonObject throws on a non-object.
    val payloadObj = runCatching { claim.payload?.jsonObject }.getOrNull() ?: return
    val goType = payloadObj["go_type"]?.jsonPrimitive?.contentOrNull
    if (goType != "self_drive") return
    // The section is skipped when go_materials is absent, so a self-drive claim without materials
    // shows nothing.
    val materials = payloadObj["go_materials"]?.jsonObject ?: return

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        color = SurfaceCard
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(
                "用户参考资料包",
                style = MaterialTheme.typography.labelLarge,
                modifier = Modifier.padding(bottom = 8.dp)
            )

            // Only primitive values are listed, in this fixed order, and absent keys are skipped.
            // Nested objects or arrays under these keys are left out.
            val materialText = buildList {
                materials["breed"]?.let { if (it is JsonPrimitive) add("品种: ${it.content}") }
                materials["feed_coefficient"]?.let { if (it is JsonPrimitive) add("料肉比: ${it.content}") }
                // The value is printed as-is with "%" appended, so the payload must already hold a
                // percentage: 3.5 renders as "死亡率: 3.5%".
                materials["health_mortality_rate"]?.let { if (it is JsonPrimitive) add("死亡率: ${it.content}%") }
                materials["feed_cost_per_kg"]?.let { if (it is JsonPrimitive) add("饲料价格: ${it.content}元/kg") }
                materials["total_revenue"]?.let { if (it is JsonPrimitive) add("总收入: ${it.content}元") }
                materials["total_feed_cost"]?.let { if (it is JsonPrimitive) add("总饲料成本: ${it.content}元") }
                materials["total_expenses"]?.let { if (it is JsonPrimitive) add("总支出: ${it.content}元") }
                materials["profit"]?.let { if (it is JsonPrimitive) add("利润: ${it.content}元") }
            }

            materialText.forEach { item ->
                Text(item, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

// ── Helpers ───────────────────────────────────────────────────────

private fun formatTime(timeStr: String?): String {
    if (timeStr.isNullOrEmpty()) return "—"
    return try {
        // The input must carry an offset. Text that fails to parse is shown unchanged instead of
        // throwing.
        val odt = OffsetDateTime.parse(timeStr, DateTimeFormatter.ISO_OFFSET_DATE_TIME)
        // The year and offset are dropped. The time is shown in the timestamp's own offset, not
        // converted to the device zone.
        val dtf = DateTimeFormatter.ofPattern("MM-dd HH:mm")
        odt.format(dtf)
    } catch (e: Exception) {
        timeStr
    }
}

/**
 * An unknown status code is shown raw rather than hidden.
 */
private fun statusLabel(status: String): String = when (status) {
    "pending" -> "待处理"
    "processing" -> "处理中"
    "closed" -> "已关闭"
    "archived" -> "归档"
    "pending_approval" -> "待审批"
    "approved" -> "已通过"
    "rejected" -> "已拒绝"
    "waiting_reply" -> "等待回复"
    "user_replied" -> "用户已回复"
    "completed" -> "已完成"
    "error" -> "出错"
    "deferred" -> "已推迟"
    "open" -> "进行中"
    else -> status
}

@Composable
private fun StatusBadge(status: String) {
    // Statuses with a label but no colour entry here (waiting_reply, user_replied, error,
    // deferred) get the grey fallback.
    val color = when (status) {
        "pending" -> Color(0xFFFFFBE6)
        "processing" -> Color(0xFFE6F7FF)
        "open" -> Color(0xFFFFF1B8)
        "closed", "archived" -> Color(0xFFF6FFED)
        "pending_approval" -> Color(0xFFFFF2E8)
        "approved" -> Color(0xFFF6FFED)
        "rejected" -> Color(0xFFFFF2F0)
        "completed" -> Color(0xFFF0F0F0)
        else -> Color(0xFFE8E8E8)
    }
    val textColor = when (status) {
        "pending" -> Color(0xFFC08C00)
        "processing" -> Color(0xFF0050B3)
        "open" -> Color(0xFFCF9500)
        "closed", "archived" -> Color(0xFF135200)
        "pending_approval" -> Color(0xFFCF7600)
        "approved" -> Color(0xFF389E0D)
        "rejected" -> Color(0xFFCF1322)
        "completed" -> Color(0xFF262626)
        else -> Color(0xFF595959)
    }

    Text(
        text = statusLabel(status),
        modifier = Modifier
            .background(color, RoundedCornerShape(4.dp))
            .padding(horizontal = 8.dp, vertical = 2.dp),
        style = MaterialTheme.typography.labelSmall,
        color = textColor
    )
}
