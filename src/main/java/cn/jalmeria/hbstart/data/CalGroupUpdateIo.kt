/*
 * Edits group gid with the same CalGroupReq body used for creation, but posted to the group's own
 * path rather than the collection path.
 */
package cn.jalmeria.hbstart.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** POST /calendar/groups/{id} —— 编辑日历组 */
internal suspend fun calGroupUpdateIo(gid: Long, req: CalGroupReq, token: String?): ApiOk =
    withContext(Dispatchers.IO) {
        val body = ApiClient.json.encodeToString(CalGroupReq.serializer(), req)
        ApiClient.requestWith(ApiOk.serializer(), "/calendar/groups/$gid", "POST", body, token, emptyMap())
    }
