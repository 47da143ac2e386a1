/*
 * Loads the /home data with a GET that passes the token, running on the IO dispatcher and decoding
 * the reply as HomeResp.
 */
package cn.jalmeria.hbstart.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// ─── Home ───

suspend fun homeBlock(token: String): HomeResp = withContext(Dispatchers.IO) {
    ApiClient.requestWith(HomeResp.serializer(), "/home", "GET", null, token, emptyMap())
}
