package cn.jalmeria.hbstart.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 报销 — 清单。
 *
 * GET /expense/list?scope=<scope>。
 *
 * @param token Bearer 认证令牌
 * @param scope 查询范围
 */
suspend fun expenseList(token: String, scope: String): ExpenseListResp = withContext(Dispatchers.IO) {
    // scope is sent unchecked as the only query parameter.
    ApiClient.requestWith(
        ExpenseListResp.serializer(),
        path = "/expense/list",
        method = "GET",
        bodyJson = null,
        token = token,
        queryParams = mapOf("scope" to scope),
    )
}
