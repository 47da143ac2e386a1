/*
 * Serializable request to bind an email; the code is optional and defaults to null.
 */
package cn.jalmeria.hbstart.data

import kotlinx.serialization.Serializable

@Serializable
data class BindEmailReq(val email: String, val code: String? = null)
