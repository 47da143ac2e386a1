/*
 * Reply of /auth/send-code; missing keys give ok=false and message=null.
 */
package cn.jalmeria.hbstart.data

import kotlinx.serialization.Serializable

@Serializable
data class AuthSendCodeResp(
    val ok: Boolean = false,
    val message: String? = null,
)
