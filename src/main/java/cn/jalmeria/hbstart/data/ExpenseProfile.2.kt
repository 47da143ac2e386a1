package cn.jalmeria.hbstart.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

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
