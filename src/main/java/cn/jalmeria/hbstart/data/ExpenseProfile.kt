/*
 * Fetches the signed-in user's expense profile with a Bearer-authenticated GET on the IO
 * dispatcher, letting ApiClient.requestWith handle transport and decoding into the data class
 * below, whose fields all have defaults so absent keys become 0, empty or false.
 */
package cn.jalmeria.hbstart.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 报销 — 用户资料。
 *
 * GET /expense/profile,无 body,返回 ExpenseProfile。
 *
 * @param token Bearer 认证令牌
 */
suspend fun expenseProfile(token: String): ExpenseProfile = withContext(Dispatchers.IO) {
    // No body or query parameters are sent, so the token is the only per-call input.
    ApiClient.requestWith(
        ExpenseProfile.serializer(),
        path = "/expense/profile",
        method = "GET",
        bodyJson = null,
        token = token,
        queryParams = emptyMap(),
    )
}

/** Expense form user profile */
@Serializable
data class ExpenseProfile(
    val id: Long = 0,
    val name: String = "",
    val phone: String = "",
    @SerialName("student_id") val studentId: String = "",
    @SerialName("is_super_admin") val isSuperAdmin: Boolean = false,
    @SerialName("is_subadmin") val isSubadmin: Boolean = false
)
