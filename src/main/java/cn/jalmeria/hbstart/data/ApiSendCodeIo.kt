/*
 * Encodes the request to JSON with ApiClient.json and posts it to /auth/send-code without a token,
 * decoding the reply as AuthSendCodeResp.
 */
package cn.jalmeria.hbstart.data

suspend fun apiSendCodeIo(req: AuthSendCodeReq): AuthSendCodeResp =
        ApiClient.requestWith(
                AuthSendCodeResp.serializer(),
                "/auth/send-code",
                "POST",
                ApiClient.json.encodeToString(AuthSendCodeReq.serializer(), req),
                null,
                emptyMap()
        )
