/*
 * Fetches expense assignees with a bodiless GET and decodes one ExpenseAssigneesResp object, not a
 * list.
 */
package cn.jalmeria.hbstart.data

suspend fun apiExpenseAssigneesIo(token: String): ExpenseAssigneesResp = ApiClient.requestWith(
    ExpenseAssigneesResp.serializer(),
    "/expense/assignees",
    "GET",
    null,
    token,
    emptyMap(),
)
