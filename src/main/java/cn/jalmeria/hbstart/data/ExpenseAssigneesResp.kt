/*
 * Holds decoded expense assignees; a missing items key yields an empty list.
 */
package cn.jalmeria.hbstart.data

import kotlinx.serialization.Serializable

@Serializable
data class ExpenseAssigneesResp(
    val items: List<ExpenseAssignee> = emptyList(),
)
