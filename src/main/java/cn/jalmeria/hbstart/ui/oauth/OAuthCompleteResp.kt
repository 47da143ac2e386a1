/*
 * Holds the /oauth/complete reply; every field has a default, so missing keys still decode.
 */
package cn.jalmeria.hbstart.ui.oauth

import kotlinx.serialization.Serializable

@Serializable
data class OAuthCompleteResp(
    val ok: Boolean = false,
    val code: String? = null,
    val callback: String? = null,
    val client_name: String? = null,
    val error: String? = null,
)
