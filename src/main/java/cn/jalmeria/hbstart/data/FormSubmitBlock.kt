/*
 * Submits a form's answers as multipart data on the IO dispatcher, decoding the reply as
 * FormOpResp. Each picked file is read from the content resolver and attached under its field
 * identifier.
 */
package cn.jalmeria.hbstart.data

import android.content.Context
import android.net.Uri
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

suspend fun formSubmitBlock(answersJson: String, files: Map<String, List<Uri>>, formId: Long, token: String, fileNames: Map<String, List<String>>, context: Context): FormOpResp = withContext(Dispatchers.IO) {
    val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
        .addFormDataPart("answers_json", answersJson)
    for ((identifier, uris) in files) {
        val names = fileNames[identifier] ?: emptyList()
        var idx = 0
        for (uri in uris) {
            // Names pair with URIs by position. With three URIs and one name, the second and third
            // files upload as "file".
            val name = names.getOrNull(idx) ?: "file"; idx++
            val mime = context.contentResolver.getType(uri) ?: "application/octet-stream"
            // One unreadable URI aborts the whole submission with an IOException. Each file is
            // read fully into memory first.
            val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: throw IOException("无法读取文件")
            // All files for one identifier share the part name file_<identifier>, so repeated part
            // names are expected.
            builder.addFormDataPart("file_$identifier", name, bytes.toRequestBody(mime.toMediaType()))
        }
    }
    val req = Request.Builder().url(ApiClient.buildUrl("/forms/$formId/submit", emptyMap()))
        .header("Authorization", "Bearer $token").post(builder.build()).build()
    ApiClient.http.newCall(req).execute().use { r -> ApiClient.json.decodeFromString(FormOpResp.serializer(), r.body?.string() ?: "") }
}
