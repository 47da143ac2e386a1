/*
 * Posts to /auth/logout with no body argument on the IO dispatcher. The ApiOk reply is decoded,
 * but the caller gets nothing back.
 */
package cn.jalmeria.hbstart.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// ─── Auth ───

suspend fun logoutBlock(token: String) {
    withContext(Dispatchers.IO) {
        ApiClient.requestWith(ApiOk.serializer(), "/auth/logout", "POST", null, token, emptyMap<String, String>())
    }
}
