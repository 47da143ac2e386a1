/*
 * Fetches calendar events between start and end, which are sent as given without parsing,
 * optionally narrowed by a users string.
 */
package cn.jalmeria.hbstart.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** GET /calendar/events —— 日历事件 */
internal suspend fun calEventsIo(start: String, end: String, users: String?, token: String?): CalEventsResp =
    withContext(Dispatchers.IO) {
        val q = buildMap {
            put("start", start)
            put("end", end)
            // A null or empty users value leaves the key out, so the map then holds only start and
            // end.
            if (!users.isNullOrEmpty()) put("users", users)
        }
        ApiClient.requestWith(CalEventsResp.serializer(), "/calendar/events", "GET", null, token, q)
    }
