/*
 * Sends a bodiless POST to the path of comment cid under the resource and returns the decoded
 * ApiOk.
 */
package cn.jalmeria.hbstart.data

suspend fun apiDeleteCommentIo(resourceId: Long, cid: Long, token: String): ApiOk = ApiClient.requestWith(
    ApiOk.serializer(),
    "/resources/$resourceId/comments/$cid",
    "POST",
    null,
    token,
    emptyMap(),
)
