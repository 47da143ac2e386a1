/*
 * Encodes the verification request to JSON and posts it to /auth/verify without a token, decoding
 * the reply as AuthVerifyResp.
 */
package cn.jalmeria.hbstart.data

suspend fun apiVerifyIo(req: AuthVerifyReq): AuthVerifyResp =
        ApiClient.requestWith(
                AuthVerifyResp.serializer(),
                "/auth/verify",
                "POST",
                ApiClient.json.encodeToString(AuthVerifyReq.serializer(), req),
                null,
                emptyMap()
        )
