/*
 * Holds one expense action as decoded by kotlinx.serialization, with defaults for absent keys.
 */
package cn.jalmeria.hbstart.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ExpenseAction(
    val action: String = "",
    val label: String = "",
    @SerialName("requires_note") val requiresNote: Boolean = false,
    val confirm: Boolean = false,
)
