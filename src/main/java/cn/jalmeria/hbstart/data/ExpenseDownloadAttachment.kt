package cn.jalmeria.hbstart.data

import android.content.Context
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 报销 — 下载附件到缓存。
 *
 * GET /expense/attachment/<id>,响应体写入缓存目录 expense_attachments 下的文件。
 *
 * @param attachmentId 附件 ID
 * @param token Bearer 认证令牌
 * @param originalName 原始文件名,经安全化后作为缓存文件名的一部分
 *
 * @throws IOException 下载失败或无响应体时抛出
 */
suspend fun expenseDownloadAttachment(
    attachmentId: Long,
    token: String,
    originalName: String,
    context: Context,
): File = withContext(Dispatchers.IO) {
    ApiClient.downloadAttachment(attachmentId, token, originalName, context)
}
