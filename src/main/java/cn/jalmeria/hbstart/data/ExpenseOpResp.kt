package cn.jalmeria.hbstart.data

import kotlinx.serialization.Serializable

/**
 * The answer of an expense write; a failure carries its text in error.
 */
@Serializable
data class ExpenseOpResp(
    val ok: Boolean = false,
    val id: Long? = null,
    val error: String? = null,
    val message: String? = null,
)
