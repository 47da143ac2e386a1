/*
 * Sends req, encoded with ApiClient.json, as a POST body to the path of event eid and decodes a
 * CalEventResp.
 */
package cn.jalmeria.hbstart.data

suspend fun apiCalUpdateIo(eid: Long, req: CalEventReq, token: String): CalEventResp = ApiClient.requestWith(
    CalEventResp.serializer(),
    "/calendar/events/$eid",
    "POST",
    ApiClient.json.encodeToString(CalEventReq.serializer(), req),
    token,
    emptyMap(),
)
