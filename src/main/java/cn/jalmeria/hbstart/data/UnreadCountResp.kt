/*
 * Reply of /notify/unread-count; a missing unread key decodes as 0.
 */
package cn.jalmeria.hbstart.data

import kotlinx.serialization.Serializable

@Serializable
data class UnreadCountResp(
    val ok: Boolean = false,
    val unread: Int = 0,
)
