package cn.jalmeria.hbstart.data

/**
 * The nullable parentId is passed with content to Api.buildJsonObject, which builds the body.
 */
suspend fun apiCreateCommentIo(content: String, parentId: Long?, resourceId: Long, token: String): CommentCreateResp = ApiClient.requestWith(
    CommentCreateResp.serializer(),
    "/resources/$resourceId/comments",
    "POST",
    Api.buildJsonObject(content, parentId),
    token,
    emptyMap(),
)
