/*
 * Creates a calendar group by posting the JSON-encoded CalGroupReq with the token; only an ApiOk
 * acknowledgement comes back.
 */
package cn.jalmeria.hbstart.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** POST /calendar/groups —— 创建日历组 */
internal suspend fun calGroupCreateIo(req: CalGroupReq, token: String?): ApiOk = withContext(Dispatchers.IO) {
    val body = ApiClient.json.encodeToString(CalGroupReq.serializer(), req)
    ApiClient.requestWith(ApiOk.serializer(), "/calendar/groups", "POST", body, token, emptyMap())
}
