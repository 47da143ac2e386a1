/*
 * Decoded reply with an ok flag, optional id and error; absent keys give false or null.
 */
package cn.jalmeria.hbstart.data

import kotlinx.serialization.Serializable

@Serializable
data class CommentCreateResp(
    val ok: Boolean = false,
    val id: Long? = null,
    val error: String? = null
)
