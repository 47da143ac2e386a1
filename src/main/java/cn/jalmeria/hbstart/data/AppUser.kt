/*
 * Describes a user record that kotlinx.serialization maps to and from JSON, using snake_case keys
 * for several fields.
 */
package cn.jalmeria.hbstart.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding requires only id and name, and any other missing key takes its default value.
 */
@Serializable
data class AppUser(
    val id: Long,
    val name: String,
    @SerialName("phone_tail") val phoneTail: String? = null,
    @SerialName("needs_email") val needsEmail: Boolean = false,
    val email: String = "",
    @SerialName("email_verified") val emailVerified: Boolean = false,
    val token: String? = null,
)
