/*
 * Serializable auth verification result; absent fields decode as ok false, null token and null
 * user.
 */
package cn.jalmeria.hbstart.data

import kotlinx.serialization.Serializable

@Serializable
data class AuthVerifyResp(
    val ok: Boolean = false,
    val token: String? = null,
    val user: AppUser? = null
)
