package cn.jalmeria.hbstart.data

import android.content.Context
import android.net.Uri
import android.util.Log
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.MediaType.Companion.toMediaType

/**
 * 报销 — 提交。
 *
 * multipart 提交报销单 + 附件文件,在 IO 线程执行。
 *
 * @param category 报销类型,作为表单字段 category 提交
 * @param fields   表单字段 key→value
 * @param files    分组文件集:key = 表单字段名;每项 (Uri, 文件名),同组多文件=多次添加
 * @param token Bearer 认证令牌
 *
 * 响应码为 413 或响应体为 HTML 时不做 JSON 解析,返回带可读错误信息的失败结果。
 */
suspend fun expenseCreate(
    category: String,
    fields: Map<String, String>,
    files: Map<String, List<Pair<Uri, String>>>,  // 分组:字段名 -> [(uri, 文件名), ...]
    token: String,
    context: Context,
): ExpenseOpResp = withContext(Dispatchers.IO) {
    // 组装 multipart:表单字段 + 各文件项
    val multipart = MultipartBody.Builder()
        .setType(MultipartBody.FORM)
        .addFormDataPart("category", category)

    // These parts follow "category". If fields also holds a "category" key, the request carries
    // two parts with that name.
    for ((key, value) in fields) {
        multipart.addFormDataPart(key, value)
    }
    // 同组多文件 = 同一 key 多次添加,MIME 取自 ContentResolver,未知时按二进制流处理
    for ((key, list) in files) {
        for ((fileUri, fileName) in list) {
            val resolver = context.contentResolver
            val mimeType = resolver.getType(fileUri) ?: "application/octet-stream"
            // Each file is read fully into memory before upload. A Uri the resolver cannot open
            // aborts the whole submission with IOException instead of skipping that file.
            val fileBytes = resolver.openInputStream(fileUri)?.use { it.readBytes() }
                ?: throw IOException("无法读取文件")
            val body = fileBytes.toRequestBody(
                mimeType.toMediaType()
            )
            multipart.addFormDataPart(key, fileName, body)
        }
    }

    val url = ApiClient.buildUrl("/expense/create", emptyMap())

    val request = Request.Builder()
        .url(url)
        .header("Authorization", "Bearer $token")
        .post(multipart.build())
        .build()

    Log.i("ExpenseAPI", "expenseCreate -> ${request.url} | fields=${fields.keys} files=${files.keys}")
    ApiClient.http.newCall(request).execute().use { resp ->
        val text = resp.body?.string().orEmpty()
        // Only the first 200 characters of the body are logged.
        Log.i("ExpenseAPI", "expenseCreate 响应: code=${resp.code} len=${text.length} body=${text.take(200)}")
        // 413 或 HTML 响应体不做 JSON 解析,返回可读错误
        if (resp.code == 413 || text.trimStart().startsWith("<")) {
            ExpenseOpResp(ok = false, error = "文件过大或服务器异常(请压缩图片后重试)")
        } else {
            // Only 413 and HTML bodies are caught above. Any other status with a JSON body is
            // still decoded, and an empty or non-JSON body makes decodeFromString throw.
            ApiClient.json.decodeFromString(ExpenseOpResp.serializer(), text)
        }
    }
}
