/*
 * Carries an operation's outcome: a success flag plus an optional id and error text.
 */
package cn.jalmeria.hbstart.data

import kotlinx.serialization.Serializable

@Serializable
data class FormOpResp(
    val ok: Boolean = false,
    val id: Long? = null,
    val error: String? = null,
)
