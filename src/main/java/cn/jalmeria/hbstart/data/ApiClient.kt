package cn.jalmeria.hbstart.data

import android.content.Context
import android.net.Uri
import cn.jalmeria.hbstart.Const
import java.io.File
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * The HTTP client of every server call under [Const.API]. All calls block the calling thread:
 * Api wraps them in Dispatchers.IO.
 */
object ApiClient {
    val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /** Models read only part of each reply, so unknown keys are skipped. */
    val json = Json { ignoreUnknownKeys = true; coerceInputValues = true }

    private val JSON_TYPE = "application/json; charset=utf-8".toMediaType()

    /** A non-2xx reply: [error] is the server's error body, or ApiError() when it has none. */
    class ApiException(val code: Int, val error: ApiError, message: String) : Exception(message)

    /** Const.API + path; a path may already hold a ?query, further parameters follow with &. */
    fun buildUrl(path: String, queryParams: Map<String, String> = emptyMap()): String {
        val query = queryParams.entries.joinToString("&") {
            URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8")
        }
        if (query.isEmpty()) return Const.API + path
        return Const.API + path + (if ('?' in path) "&" else "?") + query
    }

    /** A call without a token; body is null or an @Serializable request object. */
    fun <T> request(serializer: KSerializer<T>, path: String, method: String, body: Any?): T {
        val bodyJson = body?.let { json.encodeToString(json.serializersModule.serializer(it::class.java), it) }
        return requestWith(serializer, path, method, bodyJson, null)
    }

    fun <T> requestWith(
        serializer: KSerializer<T>,
        path: String,
        method: String,
        bodyJson: String?,
        token: String?,
        queryParams: Map<String, String> = emptyMap(),
    ): T {
        // OkHttp refuses a POST or PUT without a body, so those send an empty one.
        val body = bodyJson?.toRequestBody(JSON_TYPE)
            ?: if (method == "POST" || method == "PUT" || method == "PATCH") ByteArray(0).toRequestBody(JSON_TYPE) else null
        val req = Request.Builder().url(buildUrl(path, queryParams)).method(method, body)
        if (token != null) req.header("Authorization", "Bearer $token")
        return http.newCall(req.build()).execute().use { decode(serializer, it, "请求失败") }
    }

    /** The server answers a list endpoint with a bare JSON array. */
    fun <T> listWith(serializer: KSerializer<T>, path: String, token: String): List<T> =
        requestWith(ListSerializer(serializer), path, "GET", null, token)

    /**
     * Multipart: a text part per field, and per file key one part for each Uri, named by the key,
     * with the file name at the same index (or "file").
     */
    fun <T> uploadMultipartWith(
        serializer: KSerializer<T>,
        endpoint: String,
        fields: Map<String, String>,
        fileParts: Map<String, List<Uri>>,
        fileNames: Map<String, List<String>>,
        token: String,
        context: Context,
        method: String = "POST",
    ): T {
        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
        for ((key, value) in fields) builder.addFormDataPart(key, value)
        for ((key, uris) in fileParts) {
            val names = fileNames[key] ?: emptyList()
            uris.forEachIndexed { idx, uri ->
                val mime = context.contentResolver.getType(uri) ?: "application/octet-stream"
                val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                    ?: throw IOException("无法读取文件")
                builder.addFormDataPart(key, names.getOrNull(idx) ?: "file", bytes.toRequestBody(mime.toMediaType()))
            }
        }
        val req = Request.Builder().url(buildUrl(endpoint))
            .header("Authorization", "Bearer $token")
            .method(method, builder.build())
            .build()
        return http.newCall(req).execute().use { decode(serializer, it, "上传失败") }
    }

    fun <T> postFileWith(
        serializer: KSerializer<T>,
        endpoint: String,
        token: String,
        partName: String,
        fileName: String,
        mime: String,
        bytes: ByteArray,
    ): T {
        val body = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(partName, fileName, bytes.toRequestBody(mime.toMediaType()))
                .build()
        val req = Request.Builder()
                .url(buildUrl(endpoint, emptyMap()))
                .header("Authorization", "Bearer $token")
                .post(body)
                .build()
        return http.newCall(req).execute().use { decode(serializer, it, "图片上传失败") }
    }

    /**
     * 流式聊天：POST [path]，body 为 `{"messages": bodyJson}`，逐行读取响应并回调。
     */
    fun sseLinesWith(path: String, bodyJson: String, token: String, onLine: (String) -> Unit) {
        // bodyJson is inserted verbatim without escaping or checks, so it must already be valid
        // JSON.
        val bodyStr = """{"messages":$bodyJson}"""
        // 流式读取，不设读超时
        val streamClient = http.newBuilder()
            .readTimeout(0, TimeUnit.SECONDS)
            .build()
        val reqBody = bodyStr.toRequestBody(JSON_TYPE)
        val url = buildUrl(path, emptyMap())
        val req = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $token")
            .post(reqBody)
            .build()
        // The blocking call runs on the caller's thread, and use closes the response even if onLine
        // throws.
        streamClient.newCall(req).execute().use { response ->
            if (!response.isSuccessful) throw failure(response, response.body?.string().orEmpty(), "请求失败")
            val buf = response.body?.source() ?: throw IOException("空响应体")
            while (true) {
                // Null marks the end of the stream. Each line reaches onLine in order, without its
                // terminator.
                val line = buf.readUtf8Line() ?: break
                onLine(line)
            }
        }
    }

    /**
     * 报销 — 下载附件到缓存。
     *
     * GET /expense/attachment/<id>,响应体写入缓存目录 expense_attachments 下的文件。
     *
     * @throws IOException 下载失败或无响应体时抛出
     */
    fun downloadAttachment(attachmentId: Long, token: String, originalName: String, context: Context): File {
        val url = buildUrl("/expense/attachment/$attachmentId", emptyMap())
        val request = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $token")
            .build()
        http.newCall(request).execute().use { resp ->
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
            return outFile
        }
    }

    /** Decodes a 2xx reply; anything else becomes an ApiException. */
    private fun <T> decode(serializer: KSerializer<T>, response: Response, fallback: String): T {
        val text = response.body?.string().orEmpty()
        // 413 或 HTML 响应体不做 JSON 解析,返回可读错误
        if (response.code == 413 || text.trimStart().startsWith("<")) {
            val msg = "文件过大或服务器异常(请压缩图片后重试)"
            throw ApiException(response.code, ApiError(error = msg), msg)
        }
        if (!response.isSuccessful) throw failure(response, text, fallback)
        return json.decodeFromString(serializer, text)
    }

    internal fun failure(response: Response, text: String, fallback: String): ApiException {
        // An error body that is not JSON falls back to an empty ApiError, so the default
        // message is used.
        val err = try {
            json.decodeFromString(ApiError.serializer(), text)
        } catch (_: Throwable) {
            ApiError()
        }
        return ApiException(response.code, err, err.message ?: err.error ?: fallback)
    }
}
