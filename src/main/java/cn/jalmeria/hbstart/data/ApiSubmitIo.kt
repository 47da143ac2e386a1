/*
 * Uploads a submission as a multipart form to /submissions and decodes the reply as ApiOk. The
 * type and title parts are always sent, url and note only when non-empty, and an optional file
 * part is read from a content URI. The request is built here and run on ApiClient.http, so status
 * checking happens in this function.
 */
package cn.jalmeria.hbstart.data

import android.content.Context
import android.net.Uri
import java.io.IOException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody

suspend fun apiSubmitIo(
        type: String,
        title: String,
        url: String?,
        note: String?,
        fileUri: Uri?,
        fileName: String?,
        context: Context,
        token: String
): ApiOk {
    val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("type", type)
            .addFormDataPart("title", title)

    // Null and empty strings are both left out of the form.
    if (!url.isNullOrEmpty()) {
        builder.addFormDataPart("url", url)
    }
    if (!note.isNullOrEmpty()) {
        builder.addFormDataPart("note", note)
    }

    // The file part is only attached when both a URI and a file name are given
    if (fileUri != null && !fileName.isNullOrEmpty()) {
        // An unknown content type falls back to application/octet-stream, so the part always
        // carries a media type.
        val mime = context.contentResolver.getType(fileUri) ?: "application/octet-stream"
        // The whole file is read into memory, and a null stream from the resolver aborts the
        // upload with IOException.
        val bytes = context.contentResolver.openInputStream(fileUri)?.use { it.readBytes() }
                ?: throw IOException("无法读取文件")
        builder.addFormDataPart(
                "file",
                fileName,
                RequestBody.create(
                        mime.toMediaType(),
                        bytes
                )
        )
    }

    val req = Request.Builder()
            .url(ApiClient.buildUrl("/submissions", emptyMap()))
            .header("Authorization", "Bearer $token")
            .post(builder.build())
            .build()

    ApiClient.http.newCall(req).execute().use { response ->
        val txt = response.body?.string().orEmpty()
        // A non-2xx reply becomes an ApiException carrying the server's error.
        if (!response.isSuccessful) throw ApiClient.failure(response, txt, "上传失败")
        // On success the body text is parsed as ApiOk, and a parse failure propagates to the
        // caller.
        return ApiClient.json.decodeFromString(ApiOk.serializer(), txt)
    }
}
