package cn.jalmeria.hbstart.ui.expense

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AttachFile
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import cn.jalmeria.hbstart.data.ExpenseAttachment
import cn.jalmeria.hbstart.data.ExpenseClaim
import cn.jalmeria.hbstart.ui.components.isImageFileName
import cn.jalmeria.hbstart.ui.theme.body
import cn.jalmeria.hbstart.ui.theme.coral
import cn.jalmeria.hbstart.ui.theme.muted
import cn.jalmeria.hbstart.ui.theme.mutedSoft
import coil.ImageLoader
import coil.compose.AsyncImage

internal fun clearThumbnailUrl(state: MutableState<String?>) {
  state.value = null
}

// One attachment row: tapping it downloads the file and opens it externally; image files also
// show a thumbnail that opens the full-size preview.
@Composable
private fun ExpenseAttachmentItem(
    downloading: Boolean,
    model: ExpenseViewModel,
    attachment: ExpenseAttachment,
    context: Context,
    loader: ImageLoader,
    previewUrl: MutableState<String?>,
) {
  Column(
      modifier = Modifier.fillMaxWidth().clickable(enabled = !downloading) {
        model.downloadAttachment(attachment.id, attachment.originalName, context) { f ->
          openFileExternally(context, f)
        }
      }.padding(10.dp),
      horizontalAlignment = Alignment.Start,
      verticalArrangement = Arrangement.Top,
  ) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
      if (downloading) {
        // Same 16dp size as the icon it replaces, so the row keeps its layout while downloading.
        CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp, color = coral)
      } else {
        Icon(Icons.Outlined.AttachFile, null, modifier = Modifier.size(16.dp), tint = coral)
      }
      // Weight 1 lets the name column take the leftover width, keeping the status label at the
      // right edge.
      Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
        Text(expenseAttachmentLabel(attachment.fieldKey), color = mutedSoft, style = MaterialTheme.typography.labelSmall)
        // Integer division truncates the size, so 1536 bytes shows as 1KB and anything under 1024
        // bytes shows as 0KB.
        Text("${attachment.originalName} (${attachment.sizeBytes / 1024}KB)",
            color = if (downloading) muted else body, style = MaterialTheme.typography.bodySmall)
      }
      Text(if (downloading) "下载中…" else "打开", color = if (downloading) muted else coral, style = MaterialTheme.typography.labelSmall)
    }
    // Only attachments whose file name passes isImageFileName get a thumbnail. Other files show
    // just the row.
    if (isImageFileName(attachment.originalName)) {
      // The thumbnail is requested with thumb=1, and tapping it puts this same URL into previewUrl
      // for the preview.
      val thumbUrl = "https://portal.example/api/app/expense/attachment/${attachment.id}?thumb=1"
      AsyncImage(model = thumbUrl, imageLoader = loader, contentDescription = attachment.originalName,
          modifier = Modifier.fillMaxWidth().padding(top = 8.dp).height(150.dp).clickable { previewUrl.value = thumbUrl },
          contentScale = ContentScale.Crop)
    }
  }
}

private fun ignoreText(text: String) {
}

private fun supplementClaim(claim: ExpenseClaim, model: ExpenseViewModel, attachText: SnapshotStateMap<String, String>, context: Context) {
  // Loan claims send an empty string here, other categories send null.
  model.supplement(claim.id, if (claim.category == "loan") "" else null, attachText, context) {
    // Reload the claim so the detail reflects the supplement.
    model.loadDetail(claim.id)
  }
}

private fun processClaimAction(claim: ExpenseClaim, model: ExpenseViewModel, action: String, note: String?) {
  model.process(claim.id, action, note) {
    // Reload the claim so the detail reflects the processed action.
    model.loadDetail(claim.id)
  }
}
