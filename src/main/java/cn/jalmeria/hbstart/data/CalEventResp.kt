/*
 * Serializable result for one calendar event; every field has a default, so absent keys still
 * decode.
 */
package cn.jalmeria.hbstart.data

import kotlinx.serialization.Serializable

@Serializable
data class CalEventResp(
    val ok: Boolean = false,
    val event: CalEvent? = null,
    val error: String? = null,
)
