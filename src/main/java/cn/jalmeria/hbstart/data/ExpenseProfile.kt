package cn.jalmeria.hbstart.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 报销 — 用户资料。
 *
 * GET /expense/profile,无 body,返回 ExpenseProfile。
 *
 * @param token Bearer 认证令牌
 */
suspend fun expenseProfile(token: String): ExpenseProfile = withContext(Dispatchers.IO) {
    // Any failure from requestWith propagates to the caller uncaught.
    ApiClient.requestWith(
        ExpenseProfile.serializer(),
        path = "/expense/profile",
        method = "GET",
        bodyJson = null,
        token = token,
        queryParams = emptyMap(),
    )
}
