/*
 * Marks one notification as read by posting a JSON body such as {"id":7} to /notify/read. The
 * ApiOk result is dropped.
 */
package cn.jalmeria.hbstart.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun markReadBlock(id: Long, token: String) {
    withContext(Dispatchers.IO) {
        ApiClient.requestWith(ApiOk.serializer(), "/notify/read", "POST", """{"id":$id}""", token, emptyMap<String, String>())
    }
}
