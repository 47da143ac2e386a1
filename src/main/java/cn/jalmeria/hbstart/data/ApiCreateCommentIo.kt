package cn.jalmeria.hbstart.data

/**
 * The nullable parentId is passed with content to Api.buildCommentJson, which builds the body.
 */
suspend fun apiCreateCommentIo(content: String, parentId: Long?, resourceId: Long, token: String): CommentCreateResp = ApiClient.requestWith(
    CommentCreateResp.serializer(),
    "/resources/$resourceId/comments",
    "POST",
    Api.buildCommentJson(content, parentId),
    token,
    emptyMap(),
)
