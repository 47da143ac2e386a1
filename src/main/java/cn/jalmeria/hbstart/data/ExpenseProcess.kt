package cn.jalmeria.hbstart.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonPrimitive

/**
 * 报销 — 统一处理。
 *
 * POST /expense/<id>/process,body {"action": ..., "note": ...}。
 *
 * @param id 报销单ID
 * @param action 处理动作
 * @param note 备注(可空,为空时不带 note 字段)
 * @param token Bearer 认证令牌
 */
suspend fun expenseProcess(note: String?, action: String, id: Long, token: String): ExpenseOpResp =
    withContext(Dispatchers.IO) {
        // 手工拼 JSON body,字符串值经 JsonPrimitive 转义
        val noteJson = if (note != null) ",\"note\":${JsonPrimitive(note)}" else ""
        // JsonPrimitive renders a quoted, escaped string, so quotes or newlines cannot break the
        // body. An empty note still sends "note":"". Only null omits it.
        val body = "{\"action\":${JsonPrimitive(action)}$noteJson}"
        ApiClient.requestWith(
            ExpenseOpResp.serializer(),
            path = "/expense/$id/process",
            method = "POST",
            bodyJson = body,
            token = token,
            queryParams = emptyMap(),
        )
    }
