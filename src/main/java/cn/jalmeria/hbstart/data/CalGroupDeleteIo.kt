/*
 * Deletes calendar group gid through a POST with no body to its delete path, returning the ApiOk
 * reply.
 */
package cn.jalmeria.hbstart.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** POST /calendar/groups/{id}/delete —— 删除日历组 */
internal suspend fun calGroupDeleteIo(gid: Long, token: String?): ApiOk = withContext(Dispatchers.IO) {
    ApiClient.requestWith(ApiOk.serializer(), "/calendar/groups/$gid/delete", "POST", null, token, emptyMap())
}
