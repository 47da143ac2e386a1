package cn.jalmeria.hbstart.ui.expense

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cn.jalmeria.hbstart.ui.theme.body
import cn.jalmeria.hbstart.ui.theme.coral
import cn.jalmeria.hbstart.ui.theme.ink
import cn.jalmeria.hbstart.ui.theme.mutedSoft
import cn.jalmeria.hbstart.ui.theme.success

/**
 * Shows the optional purchase request fields; a field that is null or blank drops its whole row,
 * so with every field empty only the heading remains.
 */
@Composable
private fun PayForMeDetailSection(
    purchasePlatform: String?,
    purchasePayMethod: String?,
    purchaseValidityTime: String?,
    purchaseLink: String?,
    clipboard: ClipboardManager,
    platformLabels: Map<String, String>,
    payLabels: Map<String, String>,
    validityLabels: Map<String, String>,
    linkCopied: MutableState<Boolean>
) {
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Text("申请采购信息", color = ink, fontWeight = FontWeight.SemiBold)
        if (!purchasePlatform.isNullOrBlank()) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                // The fixed 80dp label width keeps the values of all rows lined up in one column.
                Text(
                    text = "购物平台",
                    modifier = Modifier.width(80.dp),
                    color = mutedSoft,
                    style = MaterialTheme.typography.labelSmall
                )
                // A code with no entry in the label map is shown raw rather than hidden.
                Text(
                    text = platformLabels[purchasePlatform] ?: purchasePlatform,
                    color = body,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
        if (!purchasePayMethod.isNullOrBlank()) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                Text(
                    text = "支付方式",
                    modifier = Modifier.width(80.dp),
                    color = mutedSoft,
                    style = MaterialTheme.typography.labelSmall
                )
                Text(
                    text = payLabels[purchasePayMethod] ?: purchasePayMethod,
                    color = body,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
        if (!purchaseValidityTime.isNullOrBlank()) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                Text(
                    text = "有效时间",
                    modifier = Modifier.width(80.dp),
                    color = mutedSoft,
                    style = MaterialTheme.typography.labelSmall
                )
                Text(
                    text = validityLabels[purchaseValidityTime] ?: purchaseValidityTime,
                    color = body,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
        // The link text and copy button appear only together; past this check the link is
        // smart-cast to non-null.
        if (!purchaseLink.isNullOrBlank()) {
            Text("申请采购链接", color = mutedSoft, style = MaterialTheme.typography.labelSmall)
            Text(
                text = purchaseLink,
                modifier = Modifier.fillMaxWidth(),
                color = ink,
                style = MaterialTheme.typography.bodySmall
            )
            // Reading the state here ties this scope to it, so the button colour recomposes when
            // the copied flag flips.
            val checked = linkCopied.value
            // The click lambda is rebuilt only when the clipboard or link changes, so other
            // recompositions reuse the same instance.
            val onClick = remember(clipboard, purchaseLink) {
                { onPayForMeLinkClick(clipboard, purchaseLink, linkCopied) }
            }
            // The content colour switches from coral to success once the copied flag is true.
            OutlinedButton(
                onClick = onClick,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(44.dp),
                colors = ButtonDefaults.outlinedButtonColors(
                    contentColor = if (checked) success else coral
                )
            ) {
                payForMeButtonContent(linkCopied)
            }
        }
    }
}
