/*
 * Builds a multipart form from a form's definition and posts it on the IO dispatcher, decoding the
 * reply as FormOpResp. One function both creates and updates a form, and isNew picks the endpoint.
 */
package cn.jalmeria.hbstart.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MultipartBody
import okhttp3.Request

// ─── Forms ───

suspend fun formSaveBlock(title: String, description: String, fieldsJson: String, targetType: String, targetUserIds: String, targetGroupIds: String, allowMultiple: Boolean, isNew: Boolean, id: Long, token: String): FormOpResp = withContext(Dispatchers.IO) {
    // allow_multiple is always present: it is "1" when true and an empty string when false.
    val body = MultipartBody.Builder().setType(MultipartBody.FORM)
        .addFormDataPart("title", title)
        .addFormDataPart("description", description)
        .addFormDataPart("fields", fieldsJson)
        .addFormDataPart("target_type", targetType)
        .addFormDataPart("target_user_ids", targetUserIds)
        .addFormDataPart("target_group_ids", targetGroupIds)
        .addFormDataPart("allow_multiple", if (allowMultiple) "1" else "")
        .build()
    // For example, isNew false with id 42 posts to /forms/42/update. When isNew is true, id is
    // ignored.
    val path = if (isNew) "/forms/create" else "/forms/$id/update"
    val req = Request.Builder().url(ApiClient.buildUrl(path, emptyMap()))
        .header("Authorization", "Bearer $token").post(body).build()
    ApiClient.http.newCall(req).execute().use { resp -> ApiClient.json.decodeFromString(FormOpResp.serializer(), resp.body?.string() ?: "") }
}
