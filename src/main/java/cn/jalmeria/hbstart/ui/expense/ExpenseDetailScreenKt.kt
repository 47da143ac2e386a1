package cn.jalmeria.hbstart.ui.expense

import android.content.Context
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cn.jalmeria.hbstart.data.ExpenseClaim
import cn.jalmeria.hbstart.ui.theme.body
import cn.jalmeria.hbstart.ui.theme.coral
import cn.jalmeria.hbstart.ui.theme.error
import cn.jalmeria.hbstart.ui.theme.ink
import cn.jalmeria.hbstart.ui.theme.muted
import cn.jalmeria.hbstart.ui.theme.mutedSoft
import cn.jalmeria.hbstart.ui.theme.success
import cn.jalmeria.hbstart.ui.theme.surfaceCard
import cn.jalmeria.hbstart.ui.theme.warning
import coil.ImageLoader

// Lays out the expense claim detail: a scrollable column holding the claim
// summary, attachments, audit trail, processing actions and the supplement or
// status messages. Shows a spinner while the claim is still loading.
@Composable
private fun ExpenseDetailContent(
    claim: ExpenseClaim?,
    model: ExpenseViewModel,
    supplementFiles: SnapshotStateMap<Long, Boolean>,
    context: Context,
    loader: ImageLoader,
    previewState: MutableState<Boolean>,
    processingState: State<Boolean>,
    messageState: State<String?>,
    padding: PaddingValues,
) {
    Box(modifier = Modifier.fillMaxSize().padding(padding)) {
        // A null claim means the detail has not loaded yet, so only the spinner is shown.
        if (claim == null) {
            CircularProgressIndicator(modifier = Modifier.align(Alignment.Center), color = coral)
        } else {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    color = surfaceCard,
                ) {
                    ClaimSummaryCard(claim)
                }
                // Travel and pay_for_me claims each add one extra detail section under the
                // summary; other categories show only the summary card.
                if (claim.category == "travel") {
                    SelfDriveDetail(claim)
                }
                if (claim.category == "pay_for_me") {
                    PayForMeDetail(claim)
                }
                // The attachment heading and list are skipped entirely when there are no
                // attachments.
                if (claim.attachments.isNotEmpty()) {
                    val downloadingIds = model.downloadingIds
                    Text(
                        "附件材料 (" + claim.attachments.size + ")",
                        color = ink,
                        fontWeight = FontWeight.SemiBold,
                    )
                    for (attachment in claim.attachments) {
                        // An attachment id missing from the map counts as not downloading, because
                        // only an explicit true shows the busy state.
                        val downloading = downloadingIds[attachment.id] == true
                        Surface(
                            modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp),
                            shape = RoundedCornerShape(8.dp),
                            color = surfaceCard,
                        ) {
                            AttachmentItem(downloading, model, attachment, context, loader, previewState)
                        }
                    }
                }
                if (claim.audit.isNotEmpty()) {
                    Text("处理记录", color = ink, fontWeight = FontWeight.SemiBold)
                    for (audit in claim.audit) {
                        Row(modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
                            Text("·", color = coral)
                            Spacer(Modifier.size(6.dp))
                            Column {
                                // An action code with no entry in ACTION_LABELS is shown as the
                                // raw code rather than dropped.
                                val actionLabel = ACTION_LABELS[audit.action] ?: audit.action
                                // A null note adds no separator, so the line ends at the action
                                // label.
                                val noteSuffix = audit.note?.let { " · $it" } ?: ""
                                Text(
                                    audit.actorName + " · " + actionLabel + noteSuffix,
                                    color = body,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                                Text(
                                    fmtTime(audit.createdAt),
                                    color = mutedSoft,
                                    style = MaterialTheme.typography.labelSmall,
                                )
                            }
                        }
                    }
                }
                // Processing buttons need both the permission flag and at least one action; an
                // empty action list hides the block even when canProcess is true.
                if (claim.canProcess && claim.availableActions.isNotEmpty()) {
                    ProcessingActions(
                        claim,
                        claim.availableActions,
                        processingState.value,
                    ) { action, comment -> handleProcessAction(model, claim, action, comment) }
                }
                // The supplement area is only for the applicant, and only pay_for_me and loan
                // claims have one; the status then picks the upload form, a waiting notice, a
                // completed notice or a pending hint.
                if (claim.isApplicant && (claim.category == "pay_for_me" || claim.category == "loan")) {
                    // && binds tighter than ||, so the upload form shows for a paid pay_for_me
                    // claim or a loan claim in loan_applied, never for a mixed pair.
                    if (claim.category == "pay_for_me" && claim.status == "paid" ||
                        claim.category == "loan" && claim.status == "loan_applied"
                    ) {
                        Text(
                            text = if (claim.category == "pay_for_me") "补充申请采购报销材料" else "上传冲账材料",
                            color = ink,
                            fontWeight = FontWeight.SemiBold,
                        )
                        if (claim.category == "loan") {
                            OutlinedTextField(
                                value = "",
                                onValueChange = { onLoanFieldChange(it) },
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text("本次冲账金额 ¥") },
                                minLines = 2,
                            )
                        }
                        SupplementFields(claim, supplementFiles) {
                            submitSupplement(model, claim, supplementFiles, context)
                        }
                    } else if (claim.status == "material_uploaded" ||
                        claim.status == "loan_material_uploaded" ||
                        claim.status == "loan_reimbursed"
                    ) {
                        // A null or blank assignee name adds nothing; otherwise the name is
                        // wrapped in full-width parentheses after the waiting text.
                        val assignee = claim.assigneeName?.takeIf { it.isNotBlank() }?.let { "（$it）" } ?: ""
                        Text(
                            "材料已提交，等待子管理员处理$assignee",
                            color = warning,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    } else if (claim.status == "completed") {
                        Text(
                            "材料已处理完成，单据已归档",
                            color = success,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    } else {
                        // Any other status means the claim has not yet reached the stage where
                        // materials can be added.
                        Text(
                            if (claim.category == "pay_for_me") "待财务老师申请采购后可补充材料" else "待借款到账后可上传冲账材料",
                            color = muted,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                // Any message containing "失败" takes the error colour; every other message,
                // including a success notice, is shown in coral.
                messageState.value?.let { message ->
                    Text(message, color = if (message.contains("失败")) error else coral)
                }
                // Trailing space keeps the last message clear of the bottom edge when scrolled to
                // the end.
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}
