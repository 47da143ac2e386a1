/*
 * Serializable assignee record; defaults, including id 0, fill absent JSON fields.
 */
package cn.jalmeria.hbstart.data

import kotlinx.serialization.Serializable

@Serializable
data class ExpenseAssignee(
    val id: Long = 0,
    val name: String = "",
    val phone: String = "",
)
