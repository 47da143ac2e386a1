package cn.jalmeria.hbstart.data

import android.content.Context
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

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
    val url = ApiClient.buildUrl("/expense/attachment/$attachmentId", emptyMap())
    val request = Request.Builder()
        .url(url)
        .header("Authorization", "Bearer $token")
        .build()
    ApiClient.http.newCall(request).execute().use { resp ->
        if (!resp.isSuccessful) {
            // Non-2xx responses throw before any file is created.
            throw IOException("附件下载失败: HTTP ${resp.code}")
        }
        // 文件名安全化(去掉路径分隔/非法字符)
        val safe = originalName.replace(Regex("[^a-zA-Z0-9._\\-\u4e00-\u9fa5]"), "_").take(120).ifBlank {
            "attachment_$attachmentId"
        }
        // The result of mkdirs is not checked. If the directory is missing, outputStream throws.
        val dir = File(context.cacheDir, "expense_attachments").apply { mkdirs() }
        // The id prefix keeps same-named attachments apart. Downloading the same id again
        // overwrites its earlier file.
        val outFile = File(dir, "${attachmentId}_$safe")
        resp.body?.byteStream()?.use { input ->
            outFile.outputStream().use { output -> input.copyTo(output) }
        } ?: throw IOException("附件响应体为空")
        outFile
    }
}
