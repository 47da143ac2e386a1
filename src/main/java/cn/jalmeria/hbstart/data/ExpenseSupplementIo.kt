/*
 * Uploads extra files and an optional note for one expense as a multipart POST, reading each Uri's
 * whole content into memory before the request is built. A 413 status or an HTML reply becomes a
 * failed ExpenseOpResp instead of a JSON parse.
 */
package cn.jalmeria.hbstart.data

import android.content.Context
import android.net.Uri
import java.io.IOException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** 补交(multipart):追加文件+备注 */
fun expenseSupplementIo(
    id: Long, note: String?, files: Map<String, List<Pair<Uri, String>>>,
    token: String, ctx: Context
): ExpenseOpResp {
    val mb = MultipartBody.Builder().setType(MultipartBody.FORM)
    // An empty note is left out, the same as a null note.
    if (!note.isNullOrEmpty()) mb.addFormDataPart("note", note)
    // Each file is sent under its map key as the field name, so one key can carry several parts.
    for ((key, list) in files) for ((uri, name) in list) {
        val mime = ctx.contentResolver.getType(uri) ?: "application/octet-stream"
        // A null stream ends the whole upload before any request is sent.
        val bytes = ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            ?: throw IOException("无法读取文件")
        mb.addFormDataPart(key, name, bytes.toRequestBody(mime.toMediaType()))
    }
    val req = Request.Builder().url(ApiClient.buildUrl("/expense/$id/supplement"))
        .header("Authorization", "Bearer $token").post(mb.build()).build()
    ApiClient.http.newCall(req).execute().use { resp ->
        val text = resp.body?.string().orEmpty()
        // 413 或返回 HTML 页面时不按 JSON 解析
        if (resp.code == 413 || text.trimStart().startsWith("<"))
            return ExpenseOpResp(ok = false, error = "文件过大或服务器异常(请压缩图片后重试)")
        return ApiClient.json.decodeFromString(ExpenseOpResp.serializer(), text)
    }
}
