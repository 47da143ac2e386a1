/*
 * Creates a calendar event by JSON-encoding the caller's CalEventReq as it stands and posting it;
 * the reply decodes as CalEventResp.
 */
package cn.jalmeria.hbstart.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** POST /calendar/events —— 创建日历事件 */
internal suspend fun calCreateIo(req: CalEventReq, token: String?): CalEventResp = withContext(Dispatchers.IO) {
    val body = ApiClient.json.encodeToString(CalEventReq.serializer(), req)
    ApiClient.requestWith(CalEventResp.serializer(), "/calendar/events", "POST", body, token, emptyMap())
}
