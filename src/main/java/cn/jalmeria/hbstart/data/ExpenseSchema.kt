/*
 * Fetches one expense type's schema on the IO dispatcher as uninterpreted JSON.
 */
package cn.jalmeria.hbstart.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement

/**
 * 报销 — 类型 schema。
 *
 * GET /expense/schema?type=<type>,返回原始 JsonElement。
 */
suspend fun expenseSchema(token: String, type: String): JsonElement = withContext(Dispatchers.IO) {
    // JsonElement.serializer() accepts any JSON shape, so objects, arrays or primitives all
    // decode.
    ApiClient.requestWith(
        JsonElement.serializer(),
        path = "/expense/schema",
        method = "GET",
        bodyJson = null,
        token = token,
        queryParams = mapOf("type" to type),
    )
}
