/*
 * Fetches /auth/me with the token on the IO dispatcher and decodes the reply as MeResp.
 */
package cn.jalmeria.hbstart.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun meBlock(token: String): MeResp = withContext(Dispatchers.IO) {
    ApiClient.requestWith(MeResp.serializer(), "/auth/me", "GET", null, token, emptyMap())
}
