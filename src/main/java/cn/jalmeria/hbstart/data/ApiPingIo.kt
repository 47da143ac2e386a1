/*
 * Sends an unauthenticated GET to /ping, with no body, and decodes the reply as PingResp.
 */
package cn.jalmeria.hbstart.data

suspend fun apiPingIo(): PingResp =
        ApiClient.requestWith(
                PingResp.serializer(),
                "/ping",
                "GET",
                null,
                null,
                emptyMap()
        )
