/*
 * Loads the comments of one resource with a GET, placing resourceId in the path and decoding a
 * Comment list.
 */
package cn.jalmeria.hbstart.data

import kotlinx.serialization.builtins.ListSerializer

suspend fun apiCommentsIo(resourceId: Long, token: String): List<Comment> = ApiClient.requestWith(
    ListSerializer(Comment.serializer()),
    "/resources/$resourceId/comments",
    "GET",
    null,
    token,
    emptyMap(),
)
