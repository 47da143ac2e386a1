package cn.jalmeria.hbstart.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 支出申请列表响应
 */
@Serializable
data class ExpenseListResp(
    val items: List<ExpenseClaim> = emptyList(),
    @SerialName("is_super_admin") val isSuperAdmin: Boolean = false,
    @SerialName("is_subadmin") val isSubadmin: Boolean = false
)
