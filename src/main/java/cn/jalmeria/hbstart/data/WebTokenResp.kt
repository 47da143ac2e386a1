/*
 * Serializable token response whose fields take these defaults when absent from the input.
 */
package cn.jalmeria.hbstart.data

import kotlinx.serialization.Serializable

@Serializable
data class WebTokenResp(
    val ok: Boolean = false,
    val token: String = "",
    val ttl: Int = 30,
)
