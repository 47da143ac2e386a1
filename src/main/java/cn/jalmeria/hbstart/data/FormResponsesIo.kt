package cn.jalmeria.hbstart.data

/** GET /responses:查看提交明细 */
fun formResponsesIo(id: Long, token: String): FormResponsesResp =
    ApiClient.requestWith(FormResponsesResp.serializer(), "/forms/$id/responses", "GET", null, token)
