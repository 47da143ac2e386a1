package cn.jalmeria.hbstart.data

// ── 表单:发布/截止/删除/进度/列表/详情 = JSON GET/POST ──
fun formPublishIo(id: Long, token: String): FormOpResp =
    ApiClient.requestWith(FormOpResp.serializer(), "/forms/$id/publish", "POST", null, token)
