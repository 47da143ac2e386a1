/*
 * Posts to /notify/read-all with the token on the IO dispatcher. The ApiOk reply is decoded but
 * not returned.
 */
package cn.jalmeria.hbstart.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun markAllReadBlock(token: String) {
    withContext(Dispatchers.IO) {
        ApiClient.requestWith(ApiOk.serializer(), "/notify/read-all", "POST", null, token, emptyMap<String, String>())
    }
}
