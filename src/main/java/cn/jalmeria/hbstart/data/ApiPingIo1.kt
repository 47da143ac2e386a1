package cn.jalmeria.hbstart.data

/**
 * Sends GET /ping with no request body and no token.
 */
suspend fun apiPingIo1(): PingResp =
        ApiClient.requestWith(
                PingResp.serializer(),
                "/ping",
                "GET",
                null,
                null,
                emptyMap()
        )
