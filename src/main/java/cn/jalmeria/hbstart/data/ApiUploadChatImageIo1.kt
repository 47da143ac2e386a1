package cn.jalmeria.hbstart.data

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody

suspend fun apiUploadChatImageIo1(
        fileName: String,
        mime: String,
        bytes: ByteArray,
        token: String
): ChatImageUploadResp {
    val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart(
                    "file",
                    fileName,
                    RequestBody.create(mime.toMediaType(), bytes)
            )
            .build()
    val req = Request.Builder()
            .url(ApiClient.buildUrl("/chat/upload-image", emptyMap()))
            .header("Authorization", "Bearer $token")
            .post(body)
            .build()
    // The body is read once here because both the error and success paths parse it.
    ApiClient.http.newCall(req).execute().use { response ->
        val txt = response.body?.string().orEmpty()
        // Any non-2xx status ends in ApiException; the success type is decoded only on 2xx.
        if (!response.isSuccessful) {
            // Fall back to an empty error when the body is not a valid ApiError
            val e = runCatching {
                ApiClient.json.decodeFromString(ApiError.serializer(), txt)
            }.getOrElse { ApiError() }
            // The message prefers ApiError.message, then error, then the fixed upload-failed text.
            throw ApiClient.ApiException(
                    response.code,
                    e,
                    e.message ?: e.error ?: "图片上传失败"
            )
        }
        return ApiClient.json.decodeFromString(ChatImageUploadResp.serializer(), txt)
    }
}
