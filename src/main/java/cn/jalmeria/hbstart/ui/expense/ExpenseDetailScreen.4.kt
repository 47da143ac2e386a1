package cn.jalmeria.hbstart.ui.expense

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cn.jalmeria.hbstart.data.ExpenseAction
import cn.jalmeria.hbstart.data.ExpenseClaim
import cn.jalmeria.hbstart.ui.theme.bodyText
import cn.jalmeria.hbstart.ui.theme.canvas
import cn.jalmeria.hbstart.ui.theme.coral
import cn.jalmeria.hbstart.ui.theme.error
import cn.jalmeria.hbstart.ui.theme.ink
import cn.jalmeria.hbstart.ui.theme.stone
import cn.jalmeria.hbstart.ui.theme.surfaceCard

// Action buttons for a claim, plus the note dialog and the confirmation dialog they can open.
@Composable
private fun ProcessingActions(
    claim: ExpenseClaim,
    actions: List<ExpenseAction>,
    processing: Boolean,
    onAction: (action: String, note: String?) -> Unit,
) {
    // A click sets at most one of confirmAction and noteAction, so only one dialog is shown at a
    // time.
    var confirmAction by remember { mutableStateOf<ExpenseAction?>(null) }
    var noteAction by remember { mutableStateOf<ExpenseAction?>(null) }
    var note by remember { mutableStateOf("") }
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = surfaceCard,
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                "处理操作",
                color = ink,
                fontWeight = FontWeight.SemiBold,
            )
            // An empty list leaves only the heading.
            actions.forEach { action ->
                // Any non-"reject" action gets the coral fill;
                // only the reject button is drawn in error colour.
                val isPrimary = action.action != "reject"
                // One flag disables every button at once; nothing tracks which action is running.
                val enabled = !processing
                Button(
                    onClick =
                        remember(action, onAction) {
                            {
                                // requiresNote is checked before confirm.
                                if (action.requiresNote) {
                                    // The note is reset on open so text typed for an earlier
                                    // action does not carry over.
                                    noteAction = action
                                    note = ""
                                } else if (action.confirm) {
                                    confirmAction = action
                                } else {
                                    // Actions needing neither note nor confirmation run at once
                                    // with a null note.
                                    onAction(action.action, null)
                                }
                            }
                        },
                    enabled = enabled,
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .height(48.dp),
                    colors =
                        ButtonDefaults.buttonColors(
                            containerColor = if (isPrimary) coral else error.copy(alpha = 0.12f),
                            contentColor = if (isPrimary) canvas else error,
                        ),
                ) {
                    // While processing, every button shows the spinner in place of its label, not
                    // only the one tapped.
                    if (processing) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            color = canvas,
                            strokeWidth = 2.dp,
                        )
                    } else {
                        Text(action.label, fontWeight = FontWeight.Medium)
                    }
                }
            }
        }
    }

    // Copied to a local val so the smart cast to non-null works and the dialog lambdas capture a
    // fixed action instead of re-reading the delegated state.
    val currentNoteAction = noteAction
    if (currentNoteAction != null) {
        AlertDialog(
            onDismissRequest = {
                noteAction = null
                note = ""
            },
            confirmButton = {
                TextButton(
                    enabled = note.isNotBlank(),
                    onClick =
                        remember(onAction, currentNoteAction) {
                            {
                                // The button is enabled only when note is not blank, so the
                                // trimmed note sent here is never empty; note is read when
                                // clicked, not when remembered.
                                onAction(currentNoteAction.action, note.trim())
                                // Clearing after onAction closes the dialog and leaves an empty
                                // note for the next action that needs one.
                                noteAction = null
                                note = ""
                            }
                        },
                ) { Text("提交", color = coral) }
            },
            dismissButton = {
                TextButton(onClick = {
                    noteAction = null
                    note = ""
                }) { Text("取消", color = stone) }
            },
            title = { Text("填写意见", color = ink) },
            text = {
                OutlinedTextField(
                    value = note,
                    onValueChange = { note = it },
                    label = { Text("意见（必填）", color = bodyText) },
                    modifier = Modifier.fillMaxWidth(),
                    lines = 2,
                )
            },
        )
    }

    // Same local copy as the note dialog, for the same smart-cast reason.
    val currentConfirmAction = confirmAction
    if (currentConfirmAction != null) {
        AlertDialog(
            onDismissRequest = { confirmAction = null },
            confirmButton = {
                TextButton(
                    onClick =
                        remember(onAction, currentConfirmAction) {
                            {
                                // A confirmed action always sends a null note.
                                onAction(currentConfirmAction.action, null)
                                confirmAction = null
                            }
                        },
                ) { Text("确认", color = coral) }
            },
            dismissButton = {
                TextButton(onClick = { confirmAction = null }) { Text("取消", color = stone) }
            },
            title = { Text("确认提交", color = ink) },
            text = {
                Text(
                    "确定将报销单「${claim.title}」按「${currentConfirmAction.label}」提交？操作后单据将推进到下一节点。",
                    color = bodyText,
                )
            },
        )
    }
}
