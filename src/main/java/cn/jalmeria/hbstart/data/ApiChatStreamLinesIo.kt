package cn.jalmeria.hbstart.data

import java.io.IOException
import java.util.concurrent.TimeUnit

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 流式聊天：POST `/chat`，body 为 `{"messages": messagesJson}`，逐行读取响应并回调。
 */
suspend fun apiChatStreamLinesIo(
    messagesJson: String,
    token: String,
    onLine: (String) -> Unit,
) {
    // messagesJson is inserted verbatim without escaping or checks, so it must already be valid
    // JSON.
    val bodyStr = """{"messages":$messagesJson}"""
    // 流式读取，不设读超时
    val streamClient = ApiClient.http.newBuilder()
        .readTimeout(0, TimeUnit.SECONDS)
        .build()
    val reqBody = bodyStr.toRequestBody("application/json; charset=utf-8".toMediaType())
    val url = ApiClient.buildUrl("/chat", emptyMap())
    val req = Request.Builder()
        .url(url)
        .header("Authorization", "Bearer $token")
        .post(reqBody)
        .build()
    // The blocking call runs on the caller's thread, and use closes the response even if onLine
    // throws.
    streamClient.newCall(req).execute().use { response ->
        if (!response.isSuccessful) {
            val s = response.body?.string().orEmpty()
            // An error body that is not JSON falls back to an empty ApiError, so the default
            // message is used.
            val err = try {
                ApiClient.json.decodeFromString(ApiError.serializer(), s)
            } catch (_: Throwable) {
                ApiError()
            }
            throw ApiClient.ApiException(response.code, err, err.message ?: err.error ?: "请求失败")
        }
        val buf = response.body?.source() ?: throw IOException("空响应体")
        while (true) {
            // Null marks the end of the stream. Each line reaches onLine in order, without its
            // terminator.
            val line = buf.readUtf8Line() ?: break
            onLine(line)
        }
    }
}
