/*
 * Shows one form's submissions and fill progress, driven by state flows collected from
 * FormViewModel. On entry it loads the form detail unless the held detail already belongs to
 * formId. The screen then renders a progress card, the response list and a delete button, and
 * stacks a confirmation dialog on top. Top-bar actions depend on the detail's canManage flag and
 * status. Publish reloads the detail when it completes, while close and delete leave the screen
 * through onBack.
 */
package cn.jalmeria.hbstart.ui.forms

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import cn.jalmeria.hbstart.data.FormField
import cn.jalmeria.hbstart.data.FormResponseItem
import cn.jalmeria.hbstart.ui.theme.body
import cn.jalmeria.hbstart.ui.theme.canvas
import cn.jalmeria.hbstart.ui.theme.coral
import cn.jalmeria.hbstart.ui.theme.ink
import cn.jalmeria.hbstart.ui.theme.muted
import cn.jalmeria.hbstart.ui.theme.surfaceCard

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

@Composable
fun FormResponsesScreen(vm: FormViewModel, formId: Long, onBack: () -> Unit, onEdit: () -> Unit) {
    val progress by vm.progress.collectAsState()
    val detail by vm.detail.collectAsState()
    val responses by vm.responses.collectAsState()
    val toast by vm.toast.collectAsState()

    var showDeleteDialog by remember { mutableStateOf(false) }

    // Keyed on Unit, so this runs once when the screen enters composition; a later change of
    // formId alone does not re-run it. The check reads whatever detail holds at that moment.
    LaunchedEffect(Unit) {
        if (detail == null || detail!!.id != formId) vm.loadDetail(formId)
    }

    Scaffold(
        containerColor = canvas,
        topBar = {
            TopAppBar(
                title = { Text(detail?.title ?: "回复", color = ink, maxLines = 1, style = MaterialTheme.typography.titleMedium) },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") } },
                actions = {
                    detail?.let { d ->
                        // The creator can change the form, and publish it while it is a draft.
                        if (d.canManage) TextButton(onClick = onEdit) { Text("编辑") }
                        // Drafts are publishable only by a manager. The completion callback
                        // reloads the detail, so the new status re-evaluates which of these
                        // buttons appear.
                        if (d.canManage && d.status == "draft") {
                            TextButton(onClick = { vm.publish(formId) { vm.loadDetail(formId) } }) { Text("发布") }
                        }
                        // Unlike edit and publish, close is offered for any open form without
                        // checking canManage. Its completion callback navigates back rather than
                        // refreshing.
                        if (d.status == "open") {
                            TextButton(onClick = { vm.close(formId) { onBack() } }) { Text("关闭") }
                        }
                    }
                },
            )
        },
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            // Progress bar
            progress?.let { p ->
                Card(Modifier.fillMaxWidth().padding(16.dp), colors = CardDefaults.cardColors(containerColor = surfaceCard)) {
                    Column(modifier = Modifier.padding(14.dp)) {
                        if (p.targetTotal != null) {
                            // A zero target yields 0f instead of dividing by zero. For example,
                            // respCount 3 with targetTotal 4 gives 0.75.
                            val frac = if (p.targetTotal > 0) p.respCount.toFloat() / p.targetTotal else 0f
                            LinearProgressIndicator(progress = { frac }, modifier = Modifier.fillMaxWidth(), color = coral)
                            Spacer(Modifier.height(6.dp))
                            Text("已填 ${p.respCount} / ${p.targetTotal}", style = MaterialTheme.typography.bodyMedium, color = ink)
                        } else {
                            // Without a target there is no fraction to draw, so only the raw count
                            // is shown.
                            Text("已收到 ${p.respCount} 份回复", style = MaterialTheme.typography.bodyMedium, color = ink)
                        }
                        if (p.missingNames.isNotEmpty()) {
                            Spacer(Modifier.height(6.dp))
                            // The line is only added when someone is missing, and names are joined
                            // with the Chinese enumeration comma.
                            Text("未填:${p.missingNames.joinToString("、")}", style = MaterialTheme.typography.bodySmall, color = muted)
                        }
                    }
                }
            }

            // Responses list
            if (responses == null) {
                // A null responses value means nothing has loaded yet. weight(1f) makes each of
                // the three branches take the leftover height, which keeps the delete button at
                // the bottom.
                Box(modifier = Modifier.fillMaxSize().weight(1f), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = coral) }
            } else if (responses!!.responses.isEmpty()) {
                // A loaded but empty list shows a placeholder instead of an empty LazyColumn.
                Box(modifier = Modifier.fillMaxSize().weight(1f), contentAlignment = Alignment.Center) {
                    Text("暂无回复", color = muted)
                }
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize().weight(1f),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Keying by id keeps each card's identity across list updates. Ids must be
                    // unique here, because LazyColumn rejects duplicate keys at runtime.
                    items(responses!!.responses, key = { it.id }) { item ->
                        ResponseCard(item, responses!!.fields)
                    }
                }
            }

            // Delete button
            OutlinedButton(
                onClick = { showDeleteDialog = true },
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                shape = RoundedCornerShape(12.dp),
            ) {
                Text("删除表单", color = Color.Red)
            }
        }
    }

    // Delete confirmation
    if (showDeleteDialog) {
        // Confirm hides the dialog before calling delete, so it cannot be pressed twice while the
        // request runs. onBack fires from delete's completion callback.
        AlertDialog(
            onDismissRequest = { showDeleteDialog = false },
            title = { Text("删除表单") },
            text = { Text("确定删除表单及所有回复?此操作不可恢复。") },
            confirmButton = { TextButton(onClick = { showDeleteDialog = false; vm.delete(formId) { onBack() } }) { Text("删除", color = Color.Red) } },
            dismissButton = { TextButton(onClick = { showDeleteDialog = false }) { Text("取消") } },
        )
    }
}

/**
 * Renders one submission: a header row with the user name and submittedAt string as received, then
 * one line for each field the submitter answered, then an attachment count.
 */
@Composable
private fun ResponseCard(item: FormResponseItem, fields: List<FormField>) {
    Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = surfaceCard)) {
        Column(modifier = Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(item.userName, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Medium, color = ink)
                Spacer(Modifier.weight(1f))
                Text(item.submittedAt, style = MaterialTheme.typography.bodySmall, color = muted)
            }
            Spacer(Modifier.height(8.dp))
            // Show each answer with its field label, flattening condition groups
            val allFields = mutableListOf<FormField>()
            // Recurses depth-first in list order. A "condition" field contributes only its
            // children and never appears itself, so nested groups at any depth flatten into their
            // original order. The list is rebuilt on every recomposition.
            fun collectFields(list: List<FormField>) {
                list.forEach { f ->
                    if (f.type == "condition") collectFields(f.children)
                    else allFields.add(f)
                }
            }
            collectFields(fields)
            allFields.forEach { f ->
                val v = item.answers[f.key] ?: return@forEach
                Text("${f.label}: ${formatAnswer(v)}", style = MaterialTheme.typography.bodySmall, color = body)
            }
            if (item.attachments.isNotEmpty()) {
                Spacer(Modifier.height(6.dp))
                // Only the count is displayed; the attachments themselves are not listed here.
                Text("附件 ${item.attachments.size} 个(导出可下载)", style = MaterialTheme.typography.bodySmall, color = muted)
            }
        }
    }
}

/**
 * Primitives print their content without JSON quotes, and arrays join their elements with ", ".
 * For example, ["A","B"] becomes "A, B" and "x" becomes x. Non-primitive array elements and
 * objects fall back to their JSON text. JsonNull is a primitive, so it prints as null.
 */
private fun formatAnswer(v: JsonElement): String = when {
    v is JsonArray -> v.joinToString(", ") { (it as? JsonPrimitive)?.content ?: it.toString() }
    v is JsonPrimitive -> v.content
    else -> v.toString()
}
