/*
 * Uploads chat image bytes as one multipart part named "file" to /chat/upload-image.
 */
package cn.jalmeria.hbstart.data

suspend fun apiUploadChatImageIo(
        fileName: String,
        mime: String,
        bytes: ByteArray,
        token: String
): ChatImageUploadResp =
        ApiClient.postFileWith(ChatImageUploadResp.serializer(), "/chat/upload-image", token, "file", fileName, mime, bytes)
