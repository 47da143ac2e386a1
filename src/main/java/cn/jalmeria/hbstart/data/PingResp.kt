/*
 * Reply of GET /ping; missing keys give ok=false and an empty time.
 */
package cn.jalmeria.hbstart.data

import kotlinx.serialization.Serializable

@Serializable
data class PingResp(
    val ok: Boolean = false,
    val time: String = "",
)
