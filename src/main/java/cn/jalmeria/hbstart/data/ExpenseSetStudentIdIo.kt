/*
 * Sends one student ID as a multipart form field in a bearer-token POST to /expense/profile, then
 * decodes the reply as ExpenseOpResp, blocking the calling thread.
 */
package cn.jalmeria.hbstart.data

import okhttp3.MultipartBody
import okhttp3.Request

/** 设置学号(multipart 提交到 /expense/profile) */
fun expenseSetStudentIdIo(studentId: String, token: String): ExpenseOpResp {
    val body = MultipartBody.Builder().setType(MultipartBody.FORM)
        .addFormDataPart("student_id", studentId).build()
    val req = Request.Builder().url(ApiClient.buildUrl("/expense/profile"))
        .header("Authorization", "Bearer $token").post(body).build()
    // The reply is parsed whatever its HTTP status, and a missing body is parsed as empty text.
    ApiClient.http.newCall(req).execute().use { resp ->
        return ApiClient.json.decodeFromString(ExpenseOpResp.serializer(), resp.body?.string().orEmpty())
    }
}
