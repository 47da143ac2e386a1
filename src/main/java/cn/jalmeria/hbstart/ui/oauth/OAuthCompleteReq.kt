/*
 * Holds the OAuth client ID, redirect URI, optional state, scope and PKCE challenge fields as a
 * serializable request body.
 */
package cn.jalmeria.hbstart.ui.oauth

import kotlinx.serialization.Serializable

@Serializable
internal data class OAuthCompleteReq(
    val client_id: String,
    val redirect_uri: String,
    val state: String? = null,
    val scope: String = "openid profile",
    val code_challenge: String = "",
    val code_challenge_method: String = ""
)
