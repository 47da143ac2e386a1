/*
 * Wraps each backend endpoint as a suspend function that switches to Dispatchers.IO and hands a
 * path, HTTP method, optional body and result serializer to ApiClient. Most calls use requestWith
 * with the caller's token; sendCode, verify, ping and appVersion use request and take no token.
 * Bodies are built in one of three ways: by kotlinx.serialization for calendar requests, with
 * JsonPrimitive for single strings, or by hand-escaped string concatenation. Multipart uploads
 * pass a map of text fields plus two maps keyed by form field, one of Uris and one of file names,
 * whose lists must line up position by position.
 */
package cn.jalmeria.hbstart.data

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

/**
 * Holds no fields of its own; every function builds its request from its arguments alone.
 */
object Api {
    // 手动拼接评论请求体；parentId 为空时省略 parent_id
    internal fun buildCommentJson(content: String, parentId: Long?): String {
        // A null parentId adds nothing, so the body has only "content"; parentId 42 appends
        // ,"parent_id":42 after it.
        val parent = parentId?.let { ",\"parent_id\":$it" } ?: ""
        // Backslashes must be doubled before quotes are escaped, otherwise the backslash added in
        // front of each quote would be doubled again; a"b becomes a\"b and a\b becomes a\\b.
        val escaped = content.replace("\\", "\\\\").replace("\"", "\\\"")
            .replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t")
        // content hi with parentId 7 yields {"content":"hi","parent_id":7}.
        return "{\"content\":\"" + escaped + "\"" + parent + "}"
    }

    // ---- 认证（免 token）----
    suspend fun sendCode(req: AuthSendCodeReq) = withContext(Dispatchers.IO) {
        // Sends the request object as the body with no token.
        ApiClient.request(AuthSendCodeResp.serializer(), "/auth/send-code", "POST", req)
    }

    suspend fun verify(req: AuthVerifyReq) = withContext(Dispatchers.IO) {
        ApiClient.request(AuthVerifyResp.serializer(), "/auth/verify", "POST", req)
    }

    /**
     * Sends no body; the token alone identifies the user.
     */
    suspend fun me(token: String) = withContext(Dispatchers.IO) {
        ApiClient.requestWith(MeResp.serializer(), "/me", "GET", null, token)
    }

    /**
     * The token is nullable here, unlike the other calls, and is passed through unchanged; the
     * parsed ApiOk is dropped and Unit is returned.
     */
    suspend fun logout(token: String?) = withContext(Dispatchers.IO) {
        ApiClient.requestWith(ApiOk.serializer(), "/auth/logout", "POST", null, token)
        Unit
    }

    /**
     * Escapes the email the same way as buildCommentJson, backslashes first and then quotes, and
     * escapes no other characters.
     */
    suspend fun bindEmailSend(token: String, email: String) = withContext(Dispatchers.IO) {
        ApiClient.requestWith(
            AuthSendCodeResp.serializer(), "/users/bind-email/send-code", "POST",
            "{\"email\":\"${email.replace("\\", "\\\\").replace("\"", "\\\"")}\"}", token,
        )
    }

    suspend fun bindEmailVerify(token: String, email: String, code: String) = withContext(Dispatchers.IO) {
        // The email gets the same escaping as in bindEmailSend; the response is parsed as MeResp,
        // the same type /me returns.
        val json = "{\"email\":\"${email.replace("\\", "\\\\").replace("\"", "\\\"")}\",\"code\":\"$code\"}"
        ApiClient.requestWith(MeResp.serializer(), "/users/bind-email/verify", "POST", json, token)
    }

    // ---- 通知 ----
    suspend fun notifyList(token: String, before: Long? = null, limit: Int = 30) = withContext(Dispatchers.IO) {
        // before is a paging cursor that is left out when null; before 120 with the default limit
        // gives /notifications?limit=30&before=120.
        val q = buildString {
            append("/notifications?limit=$limit")
            if (before != null) append("&before=$before")
        }
        ApiClient.requestWith(NotifyListResp.serializer(), q, "GET", null, token)
    }

    /**
     * Like the other Unit-returning calls, this discards the parsed ApiOk so callers get no value
     * back.
     */
    suspend fun markRead(token: String, id: Long) = withContext(Dispatchers.IO) {
        ApiClient.requestWith(ApiOk.serializer(), "/notifications/$id/read", "POST", null, token)
        Unit
    }

    suspend fun markAllRead(token: String) = withContext(Dispatchers.IO) {
        ApiClient.requestWith(ApiOk.serializer(), "/notifications/read-all", "POST", null, token)
        Unit
    }

    suspend fun deleteNotify(token: String, id: Long) = withContext(Dispatchers.IO) {
        ApiClient.requestWith(ApiOk.serializer(), "/notifications/$id", "DELETE", null, token)
        Unit
    }

    /**
     * Clearing posts to a fixed path, while deleteNotify removes a single id with DELETE.
     */
    suspend fun clearNotify(token: String) = withContext(Dispatchers.IO) {
        ApiClient.requestWith(ApiOk.serializer(), "/notifications/clear", "POST", null, token)
        Unit
    }

    suspend fun unreadCount(token: String) = withContext(Dispatchers.IO) {
        ApiClient.requestWith(UnreadCountResp.serializer(), "/notifications/unread-count", "GET", null, token)
    }

    // ---- 系统 ----
    suspend fun ping() = withContext(Dispatchers.IO) {
        // Needs no token, so it can run before login.
        ApiClient.request(PingResp.serializer(), "/system/ping", "GET", null)
    }

    suspend fun appVersion(clientVersion: String) = withContext(Dispatchers.IO) {
        // clientVersion is inserted into the query string unchanged.
        ApiClient.request(VersionResp.serializer(), "/app/version?version=$clientVersion", "GET", null)
    }

    // ---- Form 表单 ----
    suspend fun formList(token: String) = withContext(Dispatchers.IO) {
        ApiClient.requestWith(FormListResp.serializer(), "/v1/desktop/forms", "GET", null, token)
    }

    suspend fun formDetail(token: String, id: Long) = withContext(Dispatchers.IO) {
        ApiClient.requestWith(HbForm.serializer(), "/v1/desktop/forms/$id", "GET", null, token)
    }

    suspend fun formTargets(token: String) = withContext(Dispatchers.IO) {
        ApiClient.requestWith(FormTargetsResp.serializer(), "/v1/desktop/forms/targets", "GET", null, token)
    }

    suspend fun formSave(
        token: String, isNew: Boolean, id: Long, title: String, description: String,
        fieldsJson: String, targetType: String, targetUserIds: String,
        targetGroupIds: String, allowMultiple: Boolean,
    ) = withContext(Dispatchers.IO) {
        // title and description go through JsonPrimitive, whose text form is a quoted, escaped
        // JSON string. fieldsJson, targetUserIds and targetGroupIds are spliced in raw and must
        // already be valid JSON, for example [3,5] for the ids. targetType is quoted but not
        // escaped.
        val body = """{"title":${JsonPrimitive(title)},"description":${JsonPrimitive(description)},"fields":$fieldsJson,"settings":{"allow_multiple":$allowMultiple},"targets":{"type":"$targetType","user_ids":$targetUserIds,"group_ids":$targetGroupIds}}"""
        // A new form is POSTed to the collection and id is ignored; an existing one is PUT to its
        // own path.
        val url = if (isNew) "/v1/desktop/forms" else "/v1/desktop/forms/$id"
        // The method must stay paired with the URL chosen on the line above.
        val method = if (isNew) "POST" else "PUT"
        ApiClient.requestWith(FormOpResp.serializer(), url, method, body, token)
    }

    suspend fun formPublish(token: String, id: Long) = withContext(Dispatchers.IO) {
        ApiClient.requestWith(FormOpResp.serializer(), "/v1/desktop/forms/$id/publish", "POST", null, token)
    }

    suspend fun formClose(token: String, id: Long) = withContext(Dispatchers.IO) {
        ApiClient.requestWith(FormOpResp.serializer(), "/v1/desktop/forms/$id/close", "POST", null, token)
    }

    suspend fun formDelete(token: String, id: Long) = withContext(Dispatchers.IO) {
        ApiClient.requestWith(FormOpResp.serializer(), "/v1/desktop/forms/$id", "DELETE", null, token)
    }

    suspend fun formProgress(token: String, id: Long) = withContext(Dispatchers.IO) {
        ApiClient.requestWith(FormProgress.serializer(), "/v1/desktop/forms/$id/progress", "GET", null, token)
    }

    suspend fun formResponses(token: String, id: Long) = withContext(Dispatchers.IO) {
        ApiClient.requestWith(FormResponsesResp.serializer(), "/v1/desktop/forms/$id/responses", "GET", null, token)
    }

    /**
     * files and fileNames are keyed by form field, and their lists must have matching lengths and
     * order.
     */
    suspend fun formSubmit(token: String, formId: Long, answersJson: String, files: Map<String, List<Uri>>, fileNames: Map<String, List<String>>, context: Context) = withContext(Dispatchers.IO) {
        // Answers travel as a single text part named "answers"; the trailing "PUT" overrides the
        // method used by uploadMultipartWith.
        ApiClient.uploadMultipartWith(
            FormOpResp.serializer(),
            "/v1/desktop/forms/$formId/submit",
            mapOf("answers" to answersJson),
            files,
            fileNames,
            token,
            context,
            "PUT",
        )
    }

    // ---- 首页 ----
    suspend fun home(token: String) = withContext(Dispatchers.IO) {
        ApiClient.requestWith(HomeResp.serializer(), "/v1/desktop/home", "GET", null, token)
    }

    // ---- 文章 ----
    suspend fun articles(token: String) = withContext(Dispatchers.IO) { ApiClient.listWith(Article.serializer(), "/articles", token) }
    suspend fun articleDetail(token: String, id: Long) = withContext(Dispatchers.IO) { ApiClient.requestWith(Article.serializer(), "/articles/$id", "GET", null, token) }

    // ---- 资料 ----
    suspend fun resources(token: String) = withContext(Dispatchers.IO) { ApiClient.listWith(Resource.serializer(), "/resources", token) }
    suspend fun resourceDetail(token: String, id: Long) = withContext(Dispatchers.IO) { ApiClient.requestWith(Resource.serializer(), "/resources/$id", "GET", null, token) }

    // ---- 公示 ----
    suspend fun announcements(token: String) = withContext(Dispatchers.IO) { ApiClient.requestWith(ListSerializer(Announcement.serializer()), "/announcements", "GET", null, token, emptyMap()) }
    /**
     * Like the list call above, this passes an explicit empty map as requestWith's extra argument
     * instead of going through listWith.
     */
    suspend fun announcementDetail(token: String, id: Long) = withContext(Dispatchers.IO) { ApiClient.requestWith(Announcement.serializer(), "/announcements/$id", "GET", null, token, emptyMap()) }

    // ---- 短通知 ----
    suspend fun shortNotices(token: String) = withContext(Dispatchers.IO) { ApiClient.listWith(ShortNotice.serializer(), "/short-notices", token) }

    // ---- 资料评论 ----
    suspend fun comments(token: String, resourceId: Long) = withContext(Dispatchers.IO) {
        ApiClient.listWith(Comment.serializer(), "/resources/$resourceId/comments", token)
    }
    suspend fun createComment(token: String, resourceId: Long, content: String, parentId: Long? = null) = withContext(Dispatchers.IO) {
        // parentId null makes a top-level comment; a value makes a reply to that comment.
        val body = buildCommentJson(content, parentId)
        ApiClient.requestWith(CommentCreateResp.serializer(), "/resources/$resourceId/comments", "POST", body, token)
    }
    suspend fun deleteComment(token: String, resourceId: Long, cid: Long) = withContext(Dispatchers.IO) {
        // The comment id is nested under its resource in the path.
        ApiClient.requestWith(ApiOk.serializer(), "/resources/$resourceId/comments/$cid", "DELETE", null, token)
    }

    // ---- 日程 ----
    suspend fun calEvents(token: String, start: String, end: String, users: String? = null) = withContext(Dispatchers.IO) {
        // start and end are always sent verbatim; users is appended only when it is neither null
        // nor empty, so an empty string behaves like null.
        val q = buildString { append("/v1/desktop/cal/events?start=$start&end=$end"); if (!users.isNullOrEmpty()) append("&users=$users") }
        ApiClient.requestWith(CalEventsResp.serializer(), q, "GET", null, token)
    }
    suspend fun calUsers(token: String) = withContext(Dispatchers.IO) { ApiClient.listWith(CalUser.serializer(), "/v1/desktop/cal/options/users", token) }
    suspend fun calGroups(token: String) = withContext(Dispatchers.IO) { ApiClient.listWith(CalGroup.serializer(), "/v1/desktop/cal/options/groups", token) }
    suspend fun calGroupCreate(token: String, req: CalGroupReq) = withContext(Dispatchers.IO) {
        // Encodes with the default Json instance, so the request class's own defaults and field
        // names decide the body.
        ApiClient.requestWith(ApiOk.serializer(), "/v1/desktop/cal/groups", "POST", Json.encodeToString(CalGroupReq.serializer(), req), token)
    }
    suspend fun calGroupUpdate(token: String, gid: Long, req: CalGroupReq) = withContext(Dispatchers.IO) {
        // Same body encoding as calGroupCreate, but PUT to the group's own path.
        ApiClient.requestWith(ApiOk.serializer(), "/v1/desktop/cal/groups/$gid", "PUT", Json.encodeToString(CalGroupReq.serializer(), req), token)
    }
    suspend fun calGroupDelete(token: String, gid: Long) = withContext(Dispatchers.IO) {
        ApiClient.requestWith(ApiOk.serializer(), "/v1/desktop/cal/groups/$gid", "DELETE", null, token)
    }
    suspend fun calCreate(token: String, req: CalEventReq) = withContext(Dispatchers.IO) {
        // Unlike group calls, event create and update parse the reply as CalEventResp, not ApiOk.
        ApiClient.requestWith(CalEventResp.serializer(), "/v1/desktop/cal/events", "POST", Json.encodeToString(CalEventReq.serializer(), req), token)
    }
    suspend fun calUpdate(token: String, eid: Long, req: CalEventReq) = withContext(Dispatchers.IO) {
        ApiClient.requestWith(CalEventResp.serializer(), "/v1/desktop/cal/events/$eid", "PUT", Json.encodeToString(CalEventReq.serializer(), req), token)
    }
    suspend fun calDelete(token: String, eid: Long) = withContext(Dispatchers.IO) {
        ApiClient.requestWith(ApiOk.serializer(), "/v1/desktop/cal/events/$eid", "DELETE", null, token)
    }

    // ---- AI 对话（SSE 流式）----
    suspend fun chatStreamLines(token: String, messagesJson: String, onLine: (String) -> Unit) = withContext(Dispatchers.IO) {
        // messagesJson is sent as the body unchanged; each streamed line is passed to onLine.
        ApiClient.sseLinesWith("/v1/desktop/chat", messagesJson, token, onLine)
    }

    // ---- AI 对话：上传图片 ----
    suspend fun uploadChatImage(
        token: String, bytes: ByteArray, fileName: String, mime: String,
    ) = withContext(Dispatchers.IO) {
        // Uploads bytes already held in memory under part name "image", rather than reading Uris
        // as the multipart calls do.
        ApiClient.postFileWith(
            serializer = ChatImageUploadResp.serializer(),
            endpoint = "/v1/desktop/chat/upload-image",
            token = token,
            partName = "image",
            fileName = fileName,
            mime = mime,
            bytes = bytes,
        )
    }

    // ---- 资料投稿（multipart）----
    suspend fun submit(token: String, type: String, title: String, url: String, note: String, fileUri: Uri?, fileName: String, context: Context) = withContext(Dispatchers.IO) {
        // type and title are always sent; url and note are added only when non-empty, so blank
        // values never reach the server.
        val fields = buildMap {
            put("type", type)
            put("title", title)
            if (url.isNotEmpty()) put("url", url)
            if (note.isNotEmpty()) put("note", note)
        }
        // Without fileUri both file maps are empty and only text fields go; with one, key "file"
        // maps to one-element lists of the Uri and its name.
        ApiClient.uploadMultipartWith(
            serializer = ApiOk.serializer(),
            endpoint = "/submissions",
            fields = fields,
            fileParts = if (fileUri != null) mapOf("file" to listOf(fileUri)) else emptyMap(),
            fileNames = if (fileUri != null) mapOf("file" to listOf(fileName)) else emptyMap(),
            token = token, context = context,
        )
    }

    /**
     * Returns the reply parsed as WebTokenResp for the given token.
     */
    suspend fun webToken(token: String) = withContext(Dispatchers.IO) { ApiClient.requestWith(WebTokenResp.serializer(), "/desktop/web-token", "GET", null, token) }

    // ---- Expense 报销/发票 ----
    suspend fun expenseProfile(token: String) = withContext(Dispatchers.IO) { ApiClient.requestWith(ExpenseProfile.serializer(), "/v1/expense/profile", "GET", null, token) }
    /**
     * Only double quotes in the student id are escaped before it is placed in the hand-built body.
     */
    suspend fun expenseSetStudentId(token: String, studentId: String) = withContext(Dispatchers.IO) { ApiClient.requestWith(ExpenseOpResp.serializer(), "/v1/expense/profile/student-id", "PUT", "{\"student_id\":\"${studentId.replace("\"", "\\\"")}\"}", token) }
    /**
     * scope goes into the query; the limit is fixed at 50.
     */
    suspend fun expenseList(token: String, scope: String) = withContext(Dispatchers.IO) { ApiClient.requestWith(ExpenseListResp.serializer(), "/v1/expense/claims?scope=$scope&limit=50", "GET", null, token) }
    suspend fun expenseDetail(token: String, id: Long) = withContext(Dispatchers.IO) { ApiClient.requestWith(ExpenseClaim.serializer(), "/v1/expense/claims/$id", "GET", null, token) }
    /**
     * The schema is returned as a raw JsonElement, leaving its structure for the caller to read.
     */
    suspend fun expenseSchema(token: String, type: String) = withContext(Dispatchers.IO) { ApiClient.requestWith(JsonElement.serializer(), "/v1/expense/schemas/$type", "GET", null, token) }
    suspend fun expenseAssignees(token: String) = withContext(Dispatchers.IO) { ApiClient.requestWith(ExpenseAssigneesResp.serializer(), "/v1/expense/assignees", "GET", null, token) }

    suspend fun expenseCreate(token: String, category: String, fields: Map<String, String>, files: Map<String, List<Pair<Uri, String>>>, context: Context) = withContext(Dispatchers.IO) {
        // Splits each field's (Uri, name) pairs into two maps with the same keys and aligned
        // positions; {"invoice":[(u1,"a.pdf")]} gives names {"invoice":["a.pdf"]} and Uris
        // {"invoice":[u1]}.
        val fileNames = files.mapValues { e -> e.value.map { it.second } }
        val fileUris = files.mapValues { e -> e.value.map { it.first } }
        // "category" comes first and fields is added with +, so a "category" key inside fields
        // replaces it.
        ApiClient.uploadMultipartWith(ExpenseOpResp.serializer(), "/v1/expense/claims", mapOf("category" to category) + fields, fileUris, fileNames, token, context)
    }
    suspend fun expenseSupplement(token: String, id: Long, note: String?, files: Map<String, List<Pair<Uri, String>>>, context: Context) = withContext(Dispatchers.IO) {
        val fileNames = files.mapValues { e -> e.value.map { it.second } }
        val fileUris = files.mapValues { e -> e.value.map { it.first } }
        // A null note becomes an empty string, so student_note is always sent.
        ApiClient.uploadMultipartWith(ExpenseOpResp.serializer(), "/v1/expense/claims/$id/supplement", mapOf("student_note" to note.orEmpty()), fileUris, fileNames, token, context)
    }

    /**
     * JsonPrimitive turns a null note into JSON null, so the body reads "note":null rather than an
     * empty string.
     */
    suspend fun expenseProcess(token: String, id: Long, action: String, note: String?) = withContext(Dispatchers.IO) { ApiClient.requestWith(ExpenseOpResp.serializer(), "/v1/expense/claims/$id/process", "POST", "{\"action\":${JsonPrimitive(action)},\"note\":${JsonPrimitive(note)}}", token) }

    /**
     * Passes the attachment id, token, original file name and context to downloadAttachment and
     * returns whatever it returns.
     */
    suspend fun expenseDownloadAttachment(token: String, attachmentId: Long, originalName: String, context: Context) = withContext(Dispatchers.IO) { ApiClient.downloadAttachment(attachmentId, token, originalName, context) }
}
