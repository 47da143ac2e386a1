/*
 * Fetches the unread notification count with the caller's token via GET, decoded as
 * UnreadCountResp.
 */
package cn.jalmeria.hbstart.data

suspend fun apiUnreadCountIo(token: String): UnreadCountResp =
        ApiClient.requestWith(
                UnreadCountResp.serializer(),
                "/notify/unread-count",
                "GET",
                null,
                token,
                emptyMap()
        )
