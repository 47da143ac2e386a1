/*
 * Deletes calendar event eid through a POST with no body to its delete path, expecting an ApiOk
 * reply.
 */
package cn.jalmeria.hbstart.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** POST /calendar/events/{id}/delete —— 删除日历事件 */
internal suspend fun calDeleteIo(eid: Long, token: String?): ApiOk = withContext(Dispatchers.IO) {
    ApiClient.requestWith(ApiOk.serializer(), "/calendar/events/$eid/delete", "POST", null, token, emptyMap())
}
