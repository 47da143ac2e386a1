package cn.jalmeria.hbstart.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 报销 — 详情。
 *
 * GET /expense/<id>,返回 ExpenseClaim。
 *
 * @param id 报销单ID
 * @param token Bearer 认证令牌
 */
suspend fun expenseDetail(id: Long, token: String): ExpenseClaim = withContext(Dispatchers.IO) {
    // Decoding and HTTP failures from requestWith reach the caller; nothing is caught here.
    ApiClient.requestWith(
        ExpenseClaim.serializer(),
        path = "/expense/$id",
        method = "GET",
        bodyJson = null,
        token = token,
        queryParams = emptyMap(),
    )
}
